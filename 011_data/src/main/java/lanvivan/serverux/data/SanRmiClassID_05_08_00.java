package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 05-08-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_05_08_00 extends SanRmiClassID {
}
