package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 06-02-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_06_02_01 extends SanRmiClassID {
}
