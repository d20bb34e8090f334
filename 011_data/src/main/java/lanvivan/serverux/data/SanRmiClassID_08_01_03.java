package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-01-03.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_01_03 extends SanRmiClassID {
}
