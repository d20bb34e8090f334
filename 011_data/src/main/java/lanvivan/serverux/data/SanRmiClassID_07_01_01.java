package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-01-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_01_01 extends SanRmiClassID {
}
