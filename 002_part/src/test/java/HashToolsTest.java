/*
 * Starts each hash tool as a separate JVM with this test's own class path, inside a fresh
 * temporary folder, and compares what it prints with a digest computed here. The expected text is
 * the lowercase hex digest with nothing after it, so a trailing newline from a tool fails the
 * assertion.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the hash tools as their commands do and checks the digests they print. */
public class HashToolsTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * The child's working directory is the temporary folder, which is where the file test writes
	 * file.txt for MDR and SHA256R to find. All output is read before waitFor, so a full pipe
	 * cannot stall the child.
	 */
	private String run(String main, String... args) throws Exception {
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		Process p = new ProcessBuilder(cmd).directory(dir.getRoot()).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	private static String hex(String algorithm, String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes()));
	}

	@Test
	public void digestsOfUserAndPassword() throws Exception {
		assertEquals(hex("MD5", "adminsecret"), run("MD", "admin", "secret"));
		assertEquals(hex("SHA-256", "adminsecret"), run("SHA", "admin", "secret"));
		assertEquals(hex("MD5", "admin"), run("MD", "admin"));
	}

	@Test
	public void digestsOfFileLinesJoinedWithTest() throws Exception {
		Files.writeString(new File(dir.getRoot(), "file.txt").toPath(), "line one\nline two\n");
		assertEquals(hex("MD5", "line oneline twotest"), run("MDR"));
		assertEquals(hex("SHA-256", "line oneline twotest"), run("SHA256R"));
	}
}
