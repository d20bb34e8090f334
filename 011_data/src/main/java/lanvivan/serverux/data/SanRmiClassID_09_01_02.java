package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 09-01-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_09_01_02 extends SanRmiClassID {
}
