package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-07-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_07_02 extends SanRmiClassID {
}
