package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-08-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_08_01 extends SanRmiClassID {
}
