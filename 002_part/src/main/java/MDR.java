/*
 * Prints the MD5 digest of file.txt's lines, joined without line breaks, with test appended as the
 * password.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MDR
{
	public static void main( String[] args ) {

		String fstr = "";
		String allstr = "";
		try{
			FileReader fr = new FileReader("file.txt");
			BufferedReader br = new BufferedReader(fr);
			while( (fstr = br.readLine()) != null ){
				allstr = allstr + fstr;
			}
			br.close();fr.close();
		}
		catch(IOException e){ System.out.println(e); }
		// After a read error, the text read so far is still hashed.
		MD5 md5 = new MD5();
		String encPassword	= md5.encode(allstr, "test");
		System.out.print(encPassword);
	}
}
