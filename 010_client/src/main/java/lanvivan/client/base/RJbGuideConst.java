package lanvivan.client.base;

/**
 * Guide keys of the main window.
 */
public interface RJbGuideConst {
}
