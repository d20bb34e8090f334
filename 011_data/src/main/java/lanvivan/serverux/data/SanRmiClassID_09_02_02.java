package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 09-02-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_09_02_02 extends SanRmiClassID {
}
