package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-02-04.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_02_04 extends SanRmiClassID {
}
