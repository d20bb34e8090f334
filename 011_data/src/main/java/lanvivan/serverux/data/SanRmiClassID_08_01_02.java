package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-01-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_01_02 extends SanRmiClassID {
}
