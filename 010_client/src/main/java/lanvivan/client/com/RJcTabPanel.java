package lanvivan.client.com;

/**
 * Panel of a function tab.
 */
public abstract class RJcTabPanel extends RJcFuncPanel {
}
