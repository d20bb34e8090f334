package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-03-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_03_00 extends SanRmiClassID {
}
