package talvator.DMRTAK;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CotCodesTest {
    @Test
    public void routeFlagsReadBackAsChunkAssemblerReadsThem() {
        int flags = CotCodes.routeFlags("Exfil", "Walking", "Secondary", "Infil", "CP",
                "Descending Check Points");
        assertEquals("Exfil", CotPayloadEncoder.getMarkerName(flags));
        assertEquals("Walking", CotPayloadEncoder.getRoleName(flags));
        assertEquals("Secondary", CotPayloadEncoder.getPriorityName(flags));
        assertEquals("Infil", CotPayloadEncoder.getTeamName(flags));
        assertEquals("CP", CotPayloadEncoder.getCategoryName(flags));
        assertEquals("Descending Check Points", CotPayloadEncoder.getStatusName(flags));
        assertEquals("dashed", CotPayloadEncoder.getPermissionName(CotCodes.strokeStyleCode("dashed")));
    }

    @Test
    public void unknownValuesReadBackAsTheFirstOfTheirTable() {
        int flags = CotCodes.routeFlags("Walking", "", null, "up", "WP", "random");
        assertEquals("Infil", CotPayloadEncoder.getMarkerName(flags));
        assertEquals("Driving", CotPayloadEncoder.getRoleName(flags));
        assertEquals("Primary", CotPayloadEncoder.getPriorityName(flags));
        assertEquals("solid", CotPayloadEncoder.getPermissionName(CotCodes.strokeStyleCode("wavy")));
    }
}
