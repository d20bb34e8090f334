package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-02-03.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_02_03 extends SanRmiClassID {
}
