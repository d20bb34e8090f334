/*
 * Hashes the user ID followed by the password with MD5 and returns the 16 digest bytes as 32
 * lower-case hex digits, appended one byte at a time.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	public String encode( String userId, String password ) {
	
		String encPasswd = new String();
		int bfLen;

        try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			md.update(userId.concat(password).getBytes());
			byte[] digest = md.digest();

			String digStr;
			String zeros = new String("0");

			for ( int i = 0; i < digest.length; i++ ) {
				Byte b = new Byte(digest[i]);
				int bUint = b.intValue();

				// Maps signed bytes to 0..255, so -1 becomes 255 and prints as ff rather than
				// ffffffff.
				bUint = (bUint + 256) % 256;
				Integer ui = new Integer(bUint);
				digStr = Integer.toHexString(bUint);

				bfLen = digStr.length();

				// left-pad each byte to two hex digits
				if ( bfLen < 2 )
					for ( int j = 2; j > bfLen; j-- )
						digStr = zeros.concat(digStr);

				encPasswd = encPasswd.concat(digStr);
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// If MD5 is unavailable, the stack trace is printed and an empty string is returned.
		return encPasswd;
	}
}
