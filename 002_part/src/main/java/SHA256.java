/*
 * Hashes the user ID followed by the password with SHA-256, then btos turns each digest byte into
 * two hex characters and encode lower-cases the 64-character result.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256 {

	public String encode( String userId, String password ) {
	
		String encPasswd = new String();

        try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(userId.concat(password).getBytes());
			byte[] digest = md.digest();

			encPasswd = btos(digest);
			encPasswd = encPasswd.toLowerCase(); 
		} 
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return encPasswd;
	}

	// converts bytes to an upper-case hex string
	public static String  btos( byte[]  bs ) {
		String str = "";
		String ch;
		int[] bi = new int[2];
		byte[] bb = new byte[2];
		for (int i = 0; i < bs.length ; i++)
		{
			// Masks to 0..255, keeps the high nibble and divides by 16, so 0xAB gives 10.
			bi[0] = (bs[i] & 0x000000FF);
			bi[0] = bi[0] & 0x000000F0;
			bi[0] = (int)( bi[0] / 16);
			
			// Adds 48 for 0-9 and 55 for 10-15, giving ASCII '0'-'9' or 'A'-'F'; 10 becomes 65,
			// which is 'A'.
			if ( bi[0] < 10) bi[0] = bi[0] + 48;
			else bi[0] = bi[0] + 55;
	
			bi[1] = (bs[i] & 0x000000FF);
			bi[1] = bi[1] & 0x0000000F;

			if ( bi[1] < 10) bi[1] = bi[1] + 48;
			else bi[1] = bi[1] + 55;

			bb[0] = (byte)bi[0];
			bb[1] = (byte)bi[1];

			ch = new String(bb);
			str =  str + ch;
		}
		return (str);
	}
}
