package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 06-01-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_06_01_01 extends SanRmiClassID {
}
