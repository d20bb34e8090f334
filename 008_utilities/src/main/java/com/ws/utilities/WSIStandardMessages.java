/*
 * Formats the utilities' messages by reading a pattern by key and filling in its arguments with
 * MessageFormat.
 */
package com.ws.utilities;

import java.text.MessageFormat;

/**
 * The messages of the utilities, read from WSIStandardMessages.properties beside this class.
 */
public class WSIStandardMessages
{
    /**
     * This lookup runs during class initialization, so a missing bundle makes the class unusable
     * from its first use.
     */
    private static final Resources RESOURCES = new Resources(WSIStandardMessages.class.getName());

    /**
     * @param key the key of the message.
     * @param args the values put in place of {0}, {1}, ...; may be null.
     * @return the formatted message.
     */
    public static String getMessage(String key, Object[] args)
    {
        // MessageFormat's rules apply: the pattern "File {0} not found." with {"a"} gives "File a
        // not found.", and single quotes in a pattern quote text.
        return MessageFormat.format(RESOURCES.loadString(key), args);
    }
}
