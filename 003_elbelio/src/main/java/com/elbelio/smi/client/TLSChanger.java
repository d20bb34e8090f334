package com.elbelio.smi.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Rewrites the -Dhttps.protocols setting in the J_Server start script
 * with the TLS versions given on the command line.
 *
 */
public class TLSChanger
{
    private static final String PROGRAM_FILES_X86 = "ProgramFiles(x86)";
    private static final String SYSWOW64 = "sysWOW64";
    private static final String SYSTEM32 = "system32";
    private static final String SPACE = " ";
    private static final String COMMA = ",";

    /**
     * Add system path to file names that need the system path added.
     * We assume paths that start with * require system path prepended
     * Add it, and return the updated name.
     * @param fileName - file that we need to update
     * @return the file name with the system directory prepended if needed
     */
    private static String addSystemDirectory(String fileName)
    {
        String ret;
        // A leading '*' is replaced by the Windows system directory: sysWOW64 when
        // ProgramFiles(x86) is set, else system32. E.g. "*a.bat" becomes
        // "<windir>\sysWOW64\a.bat". Other names are used as given, relative to the working
        // directory.
        if ( fileName.charAt(0) == '*' )
        {
            String windir = System.getenv("windir");
            String dir;
            if ( null != System.getenv(PROGRAM_FILES_X86) )
                dir = SYSWOW64;
            else
                dir = SYSTEM32;
            ret = String.format("%s\\%s\\%s", windir,dir,fileName.substring(1));
        }
        else
          ret = fileName;
        return ret;
    }

    private static String[] fileNames = {"J_Server_start.bat"};
    private static String searchText = "-Dhttps.protocols=";

    /**
     *  Base name of the TLS protocol versions written to the protocols option.
     */
    private static String TLSvString = "TLSv1";
    private static boolean TLS1 = false;
    private static boolean TLS11 = false;
    private static boolean TLS12 = false;

    /**
     * Rebuilds the line as the text before idx, then the option with the chosen versions highest
     * first, then everything from the first space after idx. The old value up to that space is
     * dropped, or the rest of the line if there is no space. E.g. args 1.0 and 1.2 give
     * -Dhttps.protocols=TLSv1.2,TLSv1.
     */
    private static String createProtocolLine(int idx, String line2Parse)
    {
        boolean needComma = false;
        int endIdx = line2Parse.indexOf(SPACE, idx);
        String afterProtocols;
        if ( -1 != endIdx ) // Protocols string isn't the last thing on the line
          afterProtocols = line2Parse.substring(endIdx);
        else
          afterProtocols = null;

        StringBuilder temp = new StringBuilder(line2Parse.subSequence(0, idx));
        temp = temp.append(searchText);

        if ( TLS12 )
        {
            temp = temp.append(TLSvString + ".2");
            needComma = true;   // Set the flag that we need a comma before the next string
        }

        if ( TLS11 )
        {
            if ( needComma )
              temp = temp.append(COMMA);
            else
              needComma = true;

            temp = temp.append(TLSvString + ".1");
        }

        // Last entry, so needComma needs no update.
        if ( TLS1 )
        {
            if ( needComma )
              temp = temp.append(COMMA);

            temp = temp.append(TLSvString);
        }

        if ( null != afterProtocols )
          temp = temp.append(afterProtocols);
        return temp.toString();
    }

    /**
     * Returns null when the path is missing, is a directory or is not writable, after printing a
     * message. readFile then returns 2.
     */
    private static File getFileHandle(String fileName)
    {
        File ret = new File(fileName);
        if ( ret.exists() && (!ret.isDirectory()) )
        {
            if ( !ret.canWrite() )
            {
                String msg = "Can not open " + fileName + " for writing.";
                System.err.println(msg);
                ret = null;
            }
        }
        else
        {
            System.err.println(ret.toString());
            ret = null;
        }
        return ret;
    }

    public static void main(String[] args)
    {
        if ( args.length < 1 )
        {
            System.err.println("Please pass TLS version info on command line");
            System.exit(1);
        }

        // Unrecognized arguments are ignored, and repeats just set the same flag again.
        for ( String arg : args )
        {
            if ( arg.equalsIgnoreCase("1.0") )
              TLS1 = true;
            else if ( arg.equalsIgnoreCase("1.1") )
              TLS11 = true;
            else if ( arg.equalsIgnoreCase("1.2") )
              TLS12 = true;
        }

        if ( (!TLS1) && (!TLS11) && (!TLS12) )
        {
            System.err.println("Must specify at least 1 TLS version");
            System.exit(2);
        }

        int ret = 0;
        int x = 0;
        try
        {
            // Loop over files until all are processed or an error is hit.
            for ( ; (x < fileNames.length) && (0 == ret) ; x++ )
            {
                String fileName = addSystemDirectory(fileNames[x]);
                File file = getFileHandle(fileName);
                StringBuilder fileText = new StringBuilder();
                // The whole file is read into memory first, because opening the FileWriter
                // truncates it. Writing happens only if reading succeeded.
                ret = readFile(file, fileText);
                if ( 0 == ret )
                  ret = writeFile(file, fileText.toString());
            }

            // x has already been advanced past the failing file, so it is the 1-based file number.
            // A read error (4) on the first file exits with 14.
            ret = 0 == ret ? 0 : ret + x*10;
        }
        catch (Throwable t)
        {
            // Catch any errors.
            t.printStackTrace();
            // A throw before x advanced gives -3 unless a code was already set. Later throws give
            // 10.
            if (0 == x)
              ret = 0 == ret ? -3 : ret;
            else
              ret = 10;
        }
        finally
        {
            // Always exit with 0 or an error code.
            System.exit(ret);
        }
    }

    private static int readFile(File file, StringBuilder contents)
    {
        int ret = 0;
        if ( null != file )
        {
            // Read the contents of the file in and change any
            // TLS protocol lines.
            try (
                 BufferedReader br = new BufferedReader(new FileReader(file)); )
            {
                String line;
                while ( null != (line = br.readLine()) )
                {
                    int idx = line.indexOf(searchText);
                    if ( -1 != idx )
                    {
                        line = createProtocolLine(idx, line);
                    }
                    // Every line, changed or not, is written back with the platform line
                    // separator.
                    contents.append(line);
                    contents.append(System.lineSeparator());
                }

            }
            catch (FileNotFoundException e)
            {
                System.err.println(e.toString());
                ret = 3;
            }
            catch (IOException e)
            {
                String msg = "Error reading from  " + file.getName()
                             + System.lineSeparator() + e;
                System.err.println(msg);
                ret = 4;
            }
        }
        else
        {
            System.err.println("File parameter is null!");
            ret = 2;
        }
        return ret;
    }

    private static int writeFile(File file, String contents)
    {
        int ret = 0;
        // Write the changes out to the file.
        try (
            FileWriter  fw = new FileWriter(file)   )
        {
            fw.write(contents);
        }
        catch (IOException e)
        {
            System.err.println(e.toString());
            ret = 5;
        }
        return ret;
    }

}
