package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-05-05.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_05_05 extends SanRmiClassID {
}
