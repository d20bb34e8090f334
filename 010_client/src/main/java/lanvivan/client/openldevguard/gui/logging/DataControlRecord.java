/*
 * A LogRecord that also carries a pane name and an optional class key. DataControlHandler reads
 * the two names, and SystemConsoleHandler prints the record through toLine.
 */
package lanvivan.client.openldevguard.gui.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A log record of the LDEV guard screens: the pane and the class that log, and the text.
 */
public class DataControlRecord extends LogRecord {

	private static final long serialVersionUID = 1L;

	private final String paneName;
	private final String classKeyName;

	/**
	 * Creates the record.
	 *
	 * @param level the level
	 * @param paneName the pane's name
	 * @param classKeyName the class's name, may be null
	 * @param description the text
	 */
	public DataControlRecord(Level level, String paneName, String classKeyName, String description) {
		super(level, description);
		this.paneName = paneName;
		this.classKeyName = classKeyName;
	}

	/**
	 * Returns the pane's name.
	 *
	 * @return the name
	 */
	public String getPaneName() {
		return paneName;
	}

	/**
	 * Returns the class's name.
	 *
	 * @return the name, may be null
	 */
	public String getClassKeyName() {
		return classKeyName;
	}

	/**
	 * Returns "pane class text", the line the handlers write.
	 *
	 * @return the line
	 */
	public String toLine() {
		// The class key and its space are dropped when null: pane "P", key null and message "m"
		// give "P m", while key "C" gives "P C m"; the raw message is used, with no parameters
		// filled in.
		return paneName + " " + (classKeyName == null ? "" : classKeyName + " ") + getMessage();
	}
}
