/*
 * Wraps one shared java.util.logging logger behind static methods. When the class loads, it first
 * turns off every logger already registered. It then sets up the shared logger, named after the
 * openldevguard Logger class, with a console handler, no parent handlers and level INFO. The put
 * overloads fill in default pane and class key names, build a DataControlRecord and log it, while
 * the other methods change the filter, level and handlers of the shared logger.
 */
package lanvivan.client.ldevguard.gui.logging;

import java.util.Enumeration;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import lanvivan.client.data.RJDataControl;
import lanvivan.client.openldevguard.gui.logging.DataControlHandler;
import lanvivan.client.openldevguard.gui.logging.DataControlRecord;
import lanvivan.client.openldevguard.gui.logging.ErrorConsoleHandler;
import lanvivan.client.openldevguard.gui.logging.SystemConsoleHandler;

public final class Logger {

    public static final String DEFAULT_PPNAME = "[NewDGD]";           // Common Pane Name

    public static final String DEFAULT_KEYNAME = "[Logger]";          // Common Class Name
    
    private final static java.util.logging.Logger SINGLETON_INSTANCE;
    
    static {
    	
    	// silence every logger registered so far
    	Enumeration e = LogManager.getLogManager().getLoggerNames();
    	// Setting each one to Level.OFF and cutting it off from its parent's handlers mutes the
    	// loggers that were registered before this class loads.
    	while(e.hasMoreElements()) {
    		java.util.logging.Logger temp = java.util.logging.Logger.getLogger(
    				(String)e.nextElement());
    		temp.setUseParentHandlers(false);
    		temp.setLevel(Level.OFF);
    	}
    	
    	// the shared logger is named after the openldevguard Logger class
    	if (Logger.loggerClass == null) {
    		Logger.loggerClass = classForName("lanvivan.client.openldevguard.gui.logging.Logger");
    	}
        final String loggerClassName = Logger.loggerClass.getName();
        final Handler globalHandler = Logger.createHandler();
        // getLogger returns the same instance for the same name, so any code that asks
        // java.util.logging for this class name shares this logger and its handler.
        SINGLETON_INSTANCE = java.util.logging.Logger.getLogger(loggerClassName);
        SINGLETON_INSTANCE.addHandler(globalHandler);
        SINGLETON_INSTANCE.setUseParentHandlers(false);
        // Records below INFO, such as FINE, are dropped until setLevel lowers this.
        SINGLETON_INSTANCE.setLevel(Level.INFO);		// Logger Level
    }

    private Logger() {
    }

    /**
     * Creates the default console handler.
     */
    public static Handler createHandler() {
        return new SystemConsoleHandler();
    }
    
    /**
     * Only builds the handler, which takes effect once it is passed to addHandler.
     */
    public static Handler createHandler(final RJDataControl dataControl) {
    		return new DataControlHandler(dataControl);
    }
    
    public static Handler createErrorHandler() {
    		return new ErrorConsoleHandler();
    }

    /** 
     * Logger Filter
     */
    public static void setFilter(final Filter newFilter) {
        // A SecurityException is printed to standard error instead of being thrown, so a refused
        // change keeps the old setting and the caller carries on.
        try {
            SINGLETON_INSTANCE.setFilter(newFilter);
        } catch (final SecurityException ex) {
            ex.printStackTrace(System.err);
        }
    }

    public static Filter getFilter() {
        return SINGLETON_INSTANCE.getFilter();
    }
    
    /** 
     * Logger Level
     */
    public static void setLevel(final java.util.logging.Level newLevel) {
        try {
            SINGLETON_INSTANCE.setLevel(newLevel);
            System.out.println("[Logger] setLevel : " + newLevel);
        } catch (final SecurityException ex) {
            ex.printStackTrace(System.err);
        }
    }

    public static java.util.logging.Level getLevel() {
        return SINGLETON_INSTANCE.getLevel();
    }
    
    /** 
     * Logger addHandler
     */
    public static void addHandler(final Handler handler) {
        try {
            SINGLETON_INSTANCE.addHandler(handler);
            System.out.println("[Logger] addHandler : " + handler);
        } catch (final SecurityException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /** 
     * Logger removeHandler
     */
    public static void removeHandler(final Handler handler) {
        try {
            SINGLETON_INSTANCE.removeHandler(handler);
        } catch (final SecurityException ex) {
            ex.printStackTrace(System.err);
        }
    }

    /** 
     * Logger getHandlers
     */
    public static Handler[] getHandlers() {
        return SINGLETON_INSTANCE.getHandlers();
    }


    /**
     * A call such as put(Level.WARNING, "text") logs a record with the pane "[NewDGD]", a null
     * class key and the description "text".
     */
    public static void put(final Level logLevel, final String logDescription) {
        Logger.put(logLevel, null, logDescription);
    }

    public static void put(final Level logLevel, final String paneKeyName, final String logDescription) {
        Logger.put(logLevel, DEFAULT_PPNAME, paneKeyName, logDescription);
    }
    public static void put(final Level logLevel, final String paneName,
                                 final String classKeyName, final String logDescription) {
        Logger.put(Logger.createLogRecord(logLevel, paneName, classKeyName, logDescription));
    }
    
    public static void put(final LogRecord logRecord) {
        // The logger's level and filter are applied here, so a record below the current level
        // never reaches the handlers.
        SINGLETON_INSTANCE.log(logRecord);
    }

    private static LogRecord createLogRecord(final Level logLevel, final String paneName,
                                             final String classKeyName, final String logDescription) {
        return new DataControlRecord(logLevel, paneName, classKeyName, logDescription);
    }

    /**
     * Static initializers run in textual order, so an initializer on this field would run after
     * the static block above and replace the class stored there.
     */
    static Class loggerClass;
    static Class classForName( String className ) {
        try {
            return Class.forName(className);
        }
        catch( ClassNotFoundException e ) {
            // A missing class becomes NoClassDefFoundError. Raised in the static block, it makes
            // this Logger class fail to initialize.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }	
}
