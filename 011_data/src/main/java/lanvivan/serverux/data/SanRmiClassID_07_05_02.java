package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 07-05-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_07_05_02 extends SanRmiClassID {
}
