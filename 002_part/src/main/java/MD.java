/**
 * Prints the MD5 hex digest of the first argument joined to the optional second, which defaults to
 * empty.
 */
public class MD
{
	public static void main( String[] args ) {

		MD5 md5 = new MD5();
	
		String userId		= args[0];
		String password;

		if ( args.length < 2 ) {
			password = new String("");
		}
		else {	
			password	= args[1];
		}

		String encPassword	= md5.encode(userId, password);
	
		System.out.print(encPassword);
	}
}
