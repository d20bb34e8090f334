package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-02-06.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_02_06 extends SanRmiClassID {
}
