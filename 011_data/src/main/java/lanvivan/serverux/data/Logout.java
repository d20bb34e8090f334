package lanvivan.serverux.data;

/**
 * The log of the array's management server programs.
 */
public class Logout {
}
