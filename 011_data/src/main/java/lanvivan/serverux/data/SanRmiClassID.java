package lanvivan.serverux.data;

import java.util.HashMap;

/**
 * Class ids of the objects that {@link RmiObj_09_00_00#createObj(int)} makes, mapped to the name
 * of the class it makes for each. A class id holds the interface version that brought it in
 * its upper two bytes (0x0601.... is 06-01), and each version's table lists its own ids.
 */
@SuppressWarnings("serial")
public class SanRmiClassID extends HashMap<Integer, String> {
}
