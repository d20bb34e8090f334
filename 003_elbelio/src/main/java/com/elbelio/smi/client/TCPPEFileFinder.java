/*
 * Is handed to a file tree walk that calls visitFile once per file; each matching name is ranked
 * by its suffix and the best is kept, so getTcppeFile is read after the walk ends.
 */
package com.elbelio.smi.client;

import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the server's tcppe file in a walked tree. The server renames tcppe.properties, once read,
 * to tcppe.properties.N (the first free N), so the file with the highest N holds the endpoints in
 * use; tcppe.properties itself is taken only when no renamed one exists.
 */
public class TCPPEFileFinder extends SimpleFileVisitor<Path> {

    /**
     * Group 1 holds a suffix of one to three digits and is absent for the plain name; a longer
     * suffix or any other text means no match.
     */
    private static final Pattern TCPPE_NAME = Pattern.compile("tcppe\\.properties(?:\\.(\\d{1,3}))?");
    private String tcppeFile;
    /**
     * Starts below the plain name's rank of -1, so the first match of any kind is always taken.
     */
    private int tcppeSuffix = -2;

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        Matcher matcher = TCPPE_NAME.matcher(file.getFileName().toString());
        if (matcher.matches()) {
            int suffix = null == matcher.group(1) ? -1 : Integer.parseInt(matcher.group(1));
            // Strictly greater, so when two directories hold the same name the one visited first
            // is kept.
            if (suffix > tcppeSuffix) {
                tcppeSuffix = suffix;
                tcppeFile = file.toString();
            }
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * @return the path of the tcppe file found, or null when the tree holds none
     */
    public String getTcppeFile() {
        return tcppeFile;
    }
}
