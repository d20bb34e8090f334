package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-02-05.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_02_05 extends SanRmiClassID {
}
