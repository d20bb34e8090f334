package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-02-11.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_02_11 extends SanRmiClassID {
}
