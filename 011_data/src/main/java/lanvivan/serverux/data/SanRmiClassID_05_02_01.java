package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 05-02-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_05_02_01 extends SanRmiClassID {
}
