package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-01-03.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_01_03 extends SanRmiClassID {
}
