/*
 * A Properties subclass that can be loaded straight from a file and copied key by key into another
 * instance.
 */
package com.elbelio.lanvivan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties of the RMI server.
 */
public class SanProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /**
     * Creates empty properties.
     */
    public SanProperties() {
    }

    /**
     * Reads a properties file.
     *
     * @param file properties file
     * @throws IOException when it cannot be read
     */
    public SanProperties(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Properties.load(InputStream) reads the file as ISO 8859-1; the try closes the stream
            // even when loading fails.
            load(in);
        }
    }

    /**
     * Copies all properties.
     *
     * @param target properties to copy to
     */
    public void copyTo(SanProperties target) {
        // stringPropertyNames also yields keys from defaults and skips non-String entries;
        // matching keys in target are overwritten, and its other keys are kept.
        for (String name : stringPropertyNames()) {
            target.setProperty(name, getProperty(name));
        }
    }
}
