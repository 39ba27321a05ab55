/*
 * Checks that the route flags and stroke codes that CotCodes builds read back through
 * CotPayloadEncoder's getters as the same names, and that unknown, empty or null names read back
 * as the first name of their table.
 */
package talvator.DMRTAK;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CotCodesTest {
    @Test
    public void routeFlagsReadBackAsChunkAssemblerReadsThem() {
        // Six names are packed into one int, and each getter recovers its own name from that same
        // int.
        int flags = CotCodes.routeFlags("Exfil", "Walking", "Secondary", "Infil", "CP",
                "Descending Check Points");
        assertEquals("Exfil", CotPayloadEncoder.getPlanningMethodName(flags));
        assertEquals("Walking", CotPayloadEncoder.getRouteMethodName(flags));
        assertEquals("Secondary", CotPayloadEncoder.getRouteTypeName(flags));
        assertEquals("Infil", CotPayloadEncoder.getDirectionName(flags));
        assertEquals("CP", CotPayloadEncoder.getPrefixName(flags));
        assertEquals("Descending Check Points", CotPayloadEncoder.getOrderName(flags));
        assertEquals("dashed", CotPayloadEncoder.getStrokeStyleName(CotCodes.strokeStyleCode("dashed")));
    }

    @Test
    public void unknownValuesReadBackAsTheFirstOfTheirTable() {
        // "Walking" is not a planning method, "" is not a route method and null is not a route
        // type, so each reads back as its table's first entry.
        int flags = CotCodes.routeFlags("Walking", "", null, "up", "WP", "random");
        assertEquals("Infil", CotPayloadEncoder.getPlanningMethodName(flags));
        assertEquals("Driving", CotPayloadEncoder.getRouteMethodName(flags));
        assertEquals("Primary", CotPayloadEncoder.getRouteTypeName(flags));
        // An unknown stroke style, "wavy", reads back as solid.
        assertEquals("solid", CotPayloadEncoder.getStrokeStyleName(CotCodes.strokeStyleCode("wavy")));
    }
}
