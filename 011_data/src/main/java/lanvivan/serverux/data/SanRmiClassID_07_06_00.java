package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-06-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_06_00 extends SanRmiClassID {
}
