package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 09-00-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_09_00_01 extends SanRmiClassID {
}
