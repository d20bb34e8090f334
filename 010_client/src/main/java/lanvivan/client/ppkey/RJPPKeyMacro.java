package lanvivan.client.ppkey;

/**
 * Values of the licence key screens.
 */
public interface RJPPKeyMacro {
}
