package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-03-03.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_03_03 extends SanRmiClassID {
}
