/*
 * Forwards each loggable record to RJCom.putLog with the data control given at construction; the
 * pane and title come from a DataControlRecord and are empty for any other record.
 */
package lanvivan.client.openldevguard.gui.logging;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import lanvivan.client.com.RJCom;
import lanvivan.client.data.RJDataControl;

/**
 * Hands the LDEV guard screens' log records to the web console's log of a data control.
 */
public class DataControlHandler extends Handler {

	private final RJDataControl dataControl;

	/**
	 * Creates the handler.
	 *
	 * @param dataControl the data control
	 */
	public DataControlHandler(RJDataControl dataControl) {
		this.dataControl = dataControl;
	}

	/** {@inheritDoc} */
	public void publish(LogRecord record) {
		if (isLoggable(record)) {
			String pane = "";
			String title = "";
			if (record instanceof DataControlRecord) {
				pane = ((DataControlRecord) record).getPaneName();
				// String.valueOf turns a null class key into the text "null".
				title = String.valueOf(((DataControlRecord) record).getClassKeyName());
			}
			// Levels at or above INFO map to 0 and lower ones to 1; for example, WARNING (900) is
			// at least INFO (800), so it maps to 0.
			RJCom.putLog(dataControl, pane, title, record.getMessage(),
					record.getLevel().intValue() >= Level.INFO.intValue() ? 0 : 1);
		}
	}

	/** {@inheritDoc} */
	public void flush() {
		// the console's log writes at once
	}

	/** {@inheritDoc} */
	public void close() {
		// nothing held
	}
}
