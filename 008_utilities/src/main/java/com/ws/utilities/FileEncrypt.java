package com.ws.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.wbem.WBEMException;

/**
 * A class that encrypts a file block by block with an RSA public key.
  */

public class FileEncrypt {
    private final String mPublicKeyName;
    /**
     * 245 = 256 − 11, the PKCS#1 v1.5 padding overhead for a 2048-bit key. For example, a 500-byte
     * file is split into blocks of 245, 245 and 10 bytes, giving 3 × 256 = 768 output bytes.
     */
    final int ENCRYPT_BUFFER_LENGTH = 245;

    /* Key size for AES symmetric encryption */
    public static final int AES_Key_Size = 128;


    private static final String TRANSFORMATION = "RSA";

    /**
     * Path to an X.509 DER-encoded RSA public key file. It is read again on every encryptFile
     * call.
     */
    public FileEncrypt(String publicKeyName)
    {
        mPublicKeyName = publicKeyName;
    }

    /**
     * encrypts the contents of the unencrypted file.
     * @param unencryptedFileName The name of the file that contains unencrypted data.
     * @param encryptedFileName The name of the file that will contail the encrypted data.
     * @throws WBEMException Whenver an error occurs.
     */
    public void encryptFile(String unencryptedFileName, String encryptedFileName) throws WBEMException
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            try
            {
                fis = new FileInputStream( unencryptedFileName);
            }
            catch( FileNotFoundException exc)
            {
                Object o[] = { unencryptedFileName};
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, WSIStandardMessages.getMessage( "ERROR_FILE_NOT_FOUND", o));
            }
            try
            {
                fos = new FileOutputStream( encryptedFileName);
            }
            catch( FileNotFoundException exc)
            {
                Object o[] = { encryptedFileName};
                throw new WBEMException(WBEMException.CIM_ERR_FAILED, WSIStandardMessages.getMessage( "ERROR_FILE_NOT_FOUND", o));
            }

            // Get the public key.
            PublicKey publicKey = getPublicKey( mPublicKeyName);

            byte[] buffer = new byte[ ENCRYPT_BUFFER_LENGTH]; 
            int read = 0;
            // Ends when read returns -1. An empty input file yields an empty output file.
            while( read >= 0)
            {
                read = fis.read( buffer, 0, ENCRYPT_BUFFER_LENGTH);
                if( read > 0) // only encrypt if length is greater than 0.
                {
                    // Only the bytes actually read are encrypted, so the last block may be shorter
                    // than 245.
                    byte[] newArray = Arrays.copyOf(buffer, read);
                    byte[] encryptedData = encrypt( newArray, publicKey);
                    fos.write( encryptedData);               
                
                    // reset the buffer for the next read
                    buffer = new byte[ ENCRYPT_BUFFER_LENGTH]; 
                }
            }
        }
        catch( WBEMException we)
        {
            // Rethrown as is, so errors already wrapped here are not wrapped a second time.
            throw we;
        }
        catch( Exception exp)
        {
            Object o[] = { exp.getMessage()};
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, WSIStandardMessages.getMessage( "ERROR_ENCRYPT_FILE", o));
        }
        finally
        {
            // Close errors are ignored.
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

    private PublicKey getPublicKey(String publicKeyName) throws WBEMException
    {
        PublicKey ret = null;

        FileInputStream isPublicKey = null;
        try
        {
            File publicKeyFile = new File( publicKeyName);
            // The buffer is sized from the file length. A missing file gives length 0, and the
            // open below then fails and is wrapped.
            byte[] encodedKey = new byte[(int) publicKeyFile.length()];
            isPublicKey = new FileInputStream( publicKeyFile);
            isPublicKey.read(encodedKey);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(encodedKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            ret = kf.generatePublic(publicKeySpec);
        }
        catch( Exception exp)
        {
            // The message carries both the key path and the cause.
            Object o[] = { publicKeyName, exp.getMessage()};
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, WSIStandardMessages.getMessage( "ERROR_PUBLIC_KEY_LOADING", o));
        }
        finally
        {
            if( null != isPublicKey)
            {
               try{ isPublicKey.close();} catch( IOException ioExp) {}
            }
        }
        return ret;
    }


    /**
     * Encrypt passed in byte array using public key
     * @param  inpBytes Byte array to be encrypted
     * @param  key PublicKey to encrypt the input bytes
     * @return byte array with encrypted input bytes
     * @throws WBEMException When an error occurs.
     */
    private static byte[] encrypt( byte[] inpBytes, PublicKey key) throws WBEMException 
    {
        try
        {
            // The bare "RSA" transformation must match FileDecrypt's, or blocks will not decrypt.
            Cipher cipher = Cipher.getInstance( TRANSFORMATION);
            cipher.init( Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal( inpBytes);
        }
        catch( Exception exp)
        {
            Object o[] = { exp.getMessage()};
            throw new WBEMException(WBEMException.CIM_ERR_FAILED, WSIStandardMessages.getMessage( "ERROR_ENCRYPT_FILE", o));
        }
    }

    public static void main( String[] args)
    {
        // Expects exactly three arguments: public key path, input file, output file.
        if( args.length != 3)
        {
            System.out.println( WSIStandardMessages.getMessage( "USAGE_FILEENCRYPT", null));
        }
        else
        {
            try
            {
                FileEncrypt fileEncrypt = new FileEncrypt( args[ 0]);
                fileEncrypt.encryptFile( args[ 1], args[ 2]);
            }
            catch (WBEMException we)
            {
                System.out.println( we.toString());
            }
        }
   }
}
