package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-08-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_08_00 extends SanRmiClassID {
}
