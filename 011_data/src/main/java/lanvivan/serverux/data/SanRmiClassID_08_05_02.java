package lanvivan.serverux.data;

/**
 * Class ids brought in by interface version 08-05-02.
 */
@SuppressWarnings("serial")
public class SanRmiClassID_08_05_02 extends SanRmiClassID {
}
