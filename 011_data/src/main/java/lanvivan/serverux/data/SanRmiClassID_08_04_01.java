package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-04-01.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_04_01 extends SanRmiClassID {
}
