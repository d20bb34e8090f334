package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-07-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_07_00 extends SanRmiClassID {
}
