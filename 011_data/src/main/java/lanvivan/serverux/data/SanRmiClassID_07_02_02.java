package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-02-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_02_02 extends SanRmiClassID {
}
