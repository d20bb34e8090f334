package lanvivan.client.com;

/**
 * Definitions shared by the dialogs.
 */
public interface RJComDef {

	/** Title of the message dialogs. */
	String DlgTitle = String.valueOf(RJcGuide.text("Base/DlgTitle"));
}
