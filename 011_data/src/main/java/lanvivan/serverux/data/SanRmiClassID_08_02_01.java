package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-02-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_02_01 extends SanRmiClassID {
}
