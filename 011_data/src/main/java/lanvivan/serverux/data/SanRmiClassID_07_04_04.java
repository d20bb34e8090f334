package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-04-04.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_04_04 extends SanRmiClassID {
}
