package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-03-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_03_01 extends SanRmiClassID {
}
