/*
 * Recovers a plain file from a zip that holds an RSA-encrypted entry. main calls unzipFile to pull
 * the results.submit entry out next to the zip. decryptFile then reads that extracted file in
 * fixed 256-byte blocks, decrypts each with a private key that getPrivateKey loads from the
 * classpath, and appends the plain bytes to the output file. unzipFile must run first, because
 * decryptFile expects the extracted file on disk, and main marks that copy for deletion when the
 * JVM exits.
 */
package com.ws.utilities;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

/**
 * A class that decrypts a file that was encrypted block by block with an RSA public key.
  */

public class FileDecrypt {
    /**
     * Each read must cover exactly one RSA ciphertext block, so this has to equal the key's
     * modulus length in bytes.
     */
    final int DECRYPT_BUFFER_LENGTH = 256;

    /* Key size for AES symmetric encryption */
    public static final int AES_Key_Size = 128;


    private static final String TRANSFORMATION = "RSA";
    /**
     * The leading slash makes getResourceAsStream resolve the name from the classpath root rather
     * than from this class's package.
     */
    private static final String PRIVATE_KEY = "/private.der";
    private static final String ZIP_FILE = "c:\\del\\decryptTest\\results.zip";
    private static final String DECRYPTED_FILE = "c:\\del\\decryptTest\\index.html";
    /**
     * Base name of the zip entry that unzipFile looks for; the entry's directory part is ignored
     * when matching.
     */
    private static final String ENCRYPTED_FILE = "results.submit";

    /**
     * decrypts the contents of the encrypted file.
     * @param encryptedFileName The name of the file that contains the encrypted data.
     * @param decryptedFile The name of the file that will contain the decrypted data.
     * @throws Exception Whenver an error occurs.
     */
    public void decryptFile(String encryptedFileName, String decryptedFile ) throws Exception
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            try
            {
                fis = new FileInputStream( encryptedFileName);
            }
            catch( FileNotFoundException exc)
            {
                Object o[] = { encryptedFileName};
                // A missing or unopenable input is reported as IllegalArgumentException so that
                // the first catch below rethrows it without wrapping.
                throw new IllegalArgumentException(WSIStandardMessages.getMessage( "ERROR_FILE_NOT_FOUND", o));
            }
            try
            {
                fos = new FileOutputStream( decryptedFile);
            }
            catch( FileNotFoundException exc)
            {
                Object o[] = { decryptedFile};
                throw new IllegalArgumentException(WSIStandardMessages.getMessage( "ERROR_FILE_NOT_FOUND", o));
            }

            // Get the private key.
            PrivateKey privateKey = getPrivateKey( PRIVATE_KEY);

            byte[] buffer = new byte[ DECRYPT_BUFFER_LENGTH]; 
            int read = 0;
            // read starts at 0 and becomes -1 at end of stream, which ends the loop; a zero-length
            // read simply repeats.
            while( read >= 0)
            {
                read = fis.read( buffer, 0, DECRYPT_BUFFER_LENGTH);
                if( read > 0) // only decrypt if length is greater than 0.
                {
                    // Trims the last, possibly short block so the cipher sees only the bytes
                    // actually read; e.g. a 300-byte input gives blocks of 256 and 44, and a
                    // 44-byte block is not a valid ciphertext, so its failure is reported through
                    // the generic catch.
                    byte[] newArray = Arrays.copyOf(buffer, read);
                    byte[] decryptedData = decrypt( newArray, privateKey);
                    fos.write( decryptedData);               
                
                    // reset the buffer for the next read
                    buffer = new byte[ DECRYPT_BUFFER_LENGTH]; 
                }
            }
        }
        catch( IllegalArgumentException e)
        {
            // File-not-found errors keep their own message; every other failure is wrapped below.
            throw e;
        }
        catch( Exception exp)
        {
            Object o[] = { exp.getMessage()};
            // Cipher, key-format and I/O failures all end here, and only the original message text
            // is carried into the new exception.
            throw new Exception( WSIStandardMessages.getMessage( "ERROR_DECRYPT_FILE", o));
        }
        finally
        {
            try
            {
                if( null != fis)
                {
                    fis.close();
                }
                if( null != fos)
                {
                    fos.close();
                }
            }
            catch( IOException ioExc) { }
        }
    }


 
    /**
     * Extracts the first entry whose base name is results.submit into the zip's own directory and
     * returns that path, or null if no entry matches. E.g. zip c:\del\decryptTest\results.zip with
     * entry out/results.submit yields c:\del\decryptTest\results.submit. An I/O error prints a
     * message and ends the JVM with status -1 instead of returning.
     */
    private String unzipFile( String zipFilename) 
    {
        FileInputStream fis = null;
        ZipInputStream zipIs = null;
        ZipEntry zEntry = null;
        String extractedFile = null;
        try 
        {
            File file = new File( zipFilename);
            fis = new FileInputStream( zipFilename);
            zipIs = new ZipInputStream(new BufferedInputStream( fis));
            while( ( zEntry = zipIs.getNextEntry()) != null) 
            {
                try 
                {
                    File zipEntryPath = new File( zEntry.getName());
                    String zipEntryFileName = zipEntryPath.getName();
                    if( !zipEntryFileName.equals( ENCRYPTED_FILE))
                    {
                        continue;
                    }
                    byte[] tmp = new byte[4*1024];
                    FileOutputStream fos = null;
                    extractedFile = zipEntryFileName;
                    // A zip path with no parent directory leaves the extracted file in the working
                    // directory.
                    if( null != file.getParent())
                    {
                        extractedFile = file.getParent() + File.separator + zipEntryFileName;
                    }
                    System.out.println("Extracting file to "+ extractedFile);
                    fos = new FileOutputStream( extractedFile);
                    int size = 0;
                    while((size = zipIs.read( tmp)) != -1)
                    {
                        fos.write(tmp, 0 , size);
                    }
                    fos.flush();
                    fos.close();
                    // Stops after the first match, so later entries with the same base name are
                    // never extracted.
                    break;
                } 
                catch( Exception ex) 
                {
                    System.out.println("Caught exception when unzipping " + zipFilename + ": " + ex.getMessage());
                    System.exit(-1);
                }
            }
            zipIs.close();
        } 
        catch (FileNotFoundException e1) 
        {
            System.out.println("Could not find file: " + zipFilename);
            System.exit(-1);
        } 
        catch (IOException e) 
        {
            System.out.println("Caught exception opening " + zipFilename + ": " + e.getMessage());
            System.exit(-1);
        } 
        return extractedFile;
   }

    /**
     * Reads the whole classpath resource into memory byte by byte and parses it as a PKCS#8
     * DER-encoded RSA private key. A missing resource throws IllegalArgumentException, while
     * key-format errors propagate from KeyFactory.
     */
    private PrivateKey getPrivateKey(String privateKeyName) throws Exception
    {
        PrivateKey ret = null;
        InputStream inputStreamPrivateKey = null;
        try
        {
            inputStreamPrivateKey = getClass().getResourceAsStream( privateKeyName);
            if( null == inputStreamPrivateKey)
            {
                Object o[] = { privateKeyName};
                throw new IllegalArgumentException(WSIStandardMessages.getMessage( "ERROR_FILE_NOT_FOUND", o));
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int next = inputStreamPrivateKey.read();
            while( next > -1) 
            {
               bos.write( next);
               next = inputStreamPrivateKey.read();
            }
            bos.flush();
            byte[] encodedKey = bos.toByteArray();


            inputStreamPrivateKey.read(encodedKey);
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(encodedKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            ret = kf.generatePrivate(privateKeySpec);
        }
        finally
        {
            if( null != inputStreamPrivateKey)
            {
               try{ inputStreamPrivateKey.close();} catch( IOException ioExp) {}
            }
        }
        return ret;
    }


    /**
     * Decrypt passed in byte array using private key
     * @param  inpBytes Byte array to be decrypted
     * @param  key PrivateKey to decrypt the input bytes
     * @return byte array with decrypted input bytes
     * @throws Exception When an error occurs.
     */
    private static byte[] decrypt( byte[] inpBytes, PrivateKey key) throws Exception 
    {
        // A fresh Cipher is built for every block; "RSA" names no mode or padding, so the provider
        // defaults apply and must match those used when encrypting.
        Cipher cipher = Cipher.getInstance( TRANSFORMATION);
        cipher.init( Cipher.DECRYPT_MODE, key);
        return cipher.doFinal( inpBytes);
    }
    
    public static void main( String[] args)
    {
        String unzippedFile = null;
        try
        {

            FileDecrypt fileDecrypt = new FileDecrypt();
            // Extraction comes first because decryptFile reads the extracted file from disk.
            unzippedFile = fileDecrypt.unzipFile( ZIP_FILE);
            if( null == unzippedFile)
            {
                System.out.println("Could not find file results.submit in zip file " + ZIP_FILE);
            }
            else
            {
                fileDecrypt.decryptFile( unzippedFile, DECRYPTED_FILE);
            }
        }
        catch (Exception we)
        {
            System.out.println( we.getMessage());
        }
        finally
        {
            if( null != unzippedFile)
            {
                File file = new File( unzippedFile);
                // Removes the extracted intermediate when the JVM exits, whether or not decryption
                // succeeded.
                file.deleteOnExit();
            }
        }
   }
}
