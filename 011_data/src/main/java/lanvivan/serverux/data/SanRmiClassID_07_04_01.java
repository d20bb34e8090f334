package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-04-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_04_01 extends SanRmiClassID {
}
