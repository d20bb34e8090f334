/*
 * Wraps one ResourceBundle that is looked up once and then read by key.
 */
package com.ws.utilities;

import java.util.ResourceBundle;

/**
 * Reads the texts of one resource bundle, named as a class is (for example
 * "com.ws.utilities.WSIStandardMessages" for com/ws/utilities/WSIStandardMessages.properties).
 */
public class Resources
{
    private final ResourceBundle mBundle;

    /**
     * @param bundleName the base name of the bundle.
     * @throws java.util.MissingResourceException when no such bundle exists.
     */
    public Resources(String bundleName)
    {
        // The bundle is looked up once, here, with the default locale, so a missing bundle fails
        // the constructor rather than later reads.
        mBundle = ResourceBundle.getBundle(bundleName);
    }

    /**
     * @param key the key of the text.
     * @return the text of that key.
     * @throws java.util.MissingResourceException when the bundle lacks the key.
     */
    public String loadString(String key)
    {
        // Each call reads the bundle built in the constructor; there is no reload.
        return mBundle.getString(key);
    }
}
