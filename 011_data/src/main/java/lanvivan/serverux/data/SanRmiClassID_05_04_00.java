package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 05-04-00.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_05_04_00 extends SanRmiClassID {
}
