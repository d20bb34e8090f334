package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 05-03-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_05_03_00 extends SanRmiClassID {
}
