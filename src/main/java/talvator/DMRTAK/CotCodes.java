package talvator.DMRTAK;

/**
 * Number codes for a route's link_attr values and stroke style, as sent in Route.RouteInfo.
 * routeFlags keeps one table index per attribute, four bits each, in its argument order
 * (planningmethod in the lowest bits). ChunkAssembler hands the whole flags to each *Name method,
 * which reads its own four bits back: planningMethodName is planningmethod, routeMethodName
 * method, routeTypeName routetype, directionName direction, prefixName prefix and orderName order.
 * A value not in its table is sent as index 0 and so reads back as the table's first name.
 */
final class CotCodes {
    private static final String[][] ROUTE_TABLES = {
            {"Infil", "Exfil"},                                          // planningmethod
            {"Driving", "Walking", "Flying", "Swimming", "Watercraft"},  // method
            {"Primary", "Secondary"},                                    // routetype
            {"Infil", "Exfil"},                                          // direction
            {"CP"},                                                      // prefix
            {"Ascending Check Points", "Descending Check Points"}        // order
    };
    private static final String[] STROKE_STYLES = {"solid", "dashed", "dotted"};

    private CotCodes() {}

    static int routeFlags(String planningmethod, String method, String routetype,
                          String direction, String prefix, String order) {
        String[] values = {planningmethod, method, routetype, direction, prefix, order};
        int flags = 0;
        for (int i = 0; i < values.length; i++) {
            flags |= indexOf(ROUTE_TABLES[i], values[i]) << (4 * i);
        }
        return flags;
    }

    static int strokeStyleCode(String strokeStyle) {
        return indexOf(STROKE_STYLES, strokeStyle);
    }

    static String planningMethodName(int flags) {
        return routeName(flags, 0);
    }

    static String routeMethodName(int flags) {
        return routeName(flags, 1);
    }

    static String routeTypeName(int flags) {
        return routeName(flags, 2);
    }

    static String directionName(int flags) {
        return routeName(flags, 3);
    }

    static String prefixName(int flags) {
        return routeName(flags, 4);
    }

    static String orderName(int flags) {
        return routeName(flags, 5);
    }

    static String strokeStyleName(int strokeStyleCode) {
        return name(STROKE_STYLES, strokeStyleCode);
    }

    private static String routeName(int flags, int field) {
        return name(ROUTE_TABLES[field], (flags >>> (4 * field)) & 0x0F);
    }

    private static String name(String[] table, int index) {
        return index >= 0 && index < table.length ? table[index] : table[0];
    }

    private static int indexOf(String[] table, String value) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }
}
