// Stand-in for the TAK host's CoT <point>: latitude, longitude, height above ellipsoid and the
// circular / linear errors.
package com.atakmap.coremap.cot.event;

public class CotPoint {
    public static final CotPoint ZERO = new CotPoint(0, 0, 0, 0, 0);

    private final double lat;
    private final double lon;
    private final double hae;
    private final double ce;
    private final double le;

    public CotPoint(double lat, double lon, double hae, double ce, double le) {
        this.lat = lat;
        this.lon = lon;
        this.hae = hae;
        this.ce = ce;
        this.le = le;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double getHae() {
        return hae;
    }

    void buildXml(StringBuilder sb) {
        sb.append("<point lat=\"").append(lat).append("\" lon=\"").append(lon)
                .append("\" hae=\"").append(hae).append("\" ce=\"").append(ce)
                .append("\" le=\"").append(le).append("\"/>");
    }
}
