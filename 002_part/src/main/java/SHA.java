/**
 * Prints the SHA-256 hex digest of the first argument joined to the optional second, which
 * defaults to empty.
 */
public class SHA
{
	public static void main( String[] args ) {

		SHA256 sha256 = new SHA256();
	
		String userId		= args[0];
		String password;

		if ( args.length < 2 ) {
			password = new String("");
		}
		else {	
			password	= args[1];
		}

		String encPassword	= sha256.encode(userId, password);
		System.out.print(encPassword);
	}
}
