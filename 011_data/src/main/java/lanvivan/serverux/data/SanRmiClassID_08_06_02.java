package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-06-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_06_02 extends SanRmiClassID {
}
