// Stand-in for the TAK host's CoT event: toString() writes the CoT XML
// (<event ...><point .../><detail>...</detail></event>) and parse(xml) reads it back.
package com.atakmap.coremap.cot.event;

import com.atakmap.coremap.maps.time.CoordinatedTime;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;

public class CotEvent {
    private String version;
    private String uid;
    private String type;
    private String how;
    private CoordinatedTime time;
    private CoordinatedTime start;
    private CoordinatedTime stale;
    private String access;
    private CotPoint point;
    private CotDetail detail = new CotDetail("detail");

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHow() {
        return how;
    }

    public void setHow(String how) {
        this.how = how;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public CoordinatedTime getTime() {
        return time;
    }

    public void setTime(CoordinatedTime time) {
        this.time = time;
    }

    public void setStart(CoordinatedTime start) {
        this.start = start;
    }

    public CoordinatedTime getStale() {
        return stale;
    }

    public void setStale(CoordinatedTime stale) {
        this.stale = stale;
    }

    public CotPoint getCotPoint() {
        return point;
    }

    public void setPoint(CotPoint point) {
        this.point = point;
    }

    public CotDetail getDetail() {
        return detail;
    }

    public void setDetail(CotDetail detail) {
        this.detail = detail;
    }

    /** A CoT event needs a uid, a type, its three times and a point. */
    public boolean isValid() {
        return uid != null && !uid.isEmpty() && type != null && !type.isEmpty()
                && time != null && start != null && stale != null && point != null;
    }

    public void buildXml(StringBuilder sb) {
        sb.append("<event");
        attr(sb, "version", version);
        attr(sb, "uid", uid);
        attr(sb, "type", type);
        attr(sb, "how", how);
        attr(sb, "time", time == null ? null : time.toString());
        attr(sb, "start", start == null ? null : start.toString());
        attr(sb, "stale", stale == null ? null : stale.toString());
        attr(sb, "access", access);
        sb.append('>');
        if (point != null) {
            point.buildXml(sb);
        }
        if (detail != null) {
            detail.buildXml(sb);
        }
        sb.append("</event>");
    }

    private static void attr(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(CotDetail.escape(value)).append('"');
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        buildXml(sb);
        return sb.toString();
    }

    /** Reads CoT XML; null when it is not well-formed or not an <event>. */
    public static CotEvent parse(String xml) {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (!root.getTagName().equals("event")) {
                return null;
            }
            CotEvent event = new CotEvent();
            event.version = value(root, "version");
            event.uid = value(root, "uid");
            event.type = value(root, "type");
            event.how = value(root, "how");
            event.time = time(root, "time");
            event.start = time(root, "start");
            event.stale = time(root, "stale");
            event.access = value(root, "access");
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element e = (Element) n;
                if (e.getTagName().equals("point")) {
                    event.point = new CotPoint(number(e, "lat"), number(e, "lon"), number(e, "hae"),
                            number(e, "ce"), number(e, "le"));
                } else if (e.getTagName().equals("detail")) {
                    event.detail = CotDetail.fromElement(e);
                }
            }
            return event;
        } catch (Exception e) {
            return null;
        }
    }

    private static String value(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static CoordinatedTime time(Element e, String name) {
        String s = value(e, name);
        return s == null ? null : new CoordinatedTime(Instant.parse(s).toEpochMilli());
    }

    private static double number(Element e, String name) {
        return Double.parseDouble(e.getAttribute(name));
    }
}
