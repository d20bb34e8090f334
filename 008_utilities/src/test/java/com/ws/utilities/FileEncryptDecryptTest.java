/*
 * Runs the encrypt-then-decrypt round trip with a fresh 2048-bit RSA key pair and random data, and
 * checks the error messages of both tools. FileEncrypt runs in this JVM. FileDecrypt runs as a
 * child JVM in the temporary folder so that its relative paths resolve there. The helper printed
 * captures System.out and is also used by CommandLineTest.
 */
package com.ws.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Encrypts a file with FileEncrypt's command and decrypts it with FileDecrypt's, which reads the
 * zip its code names (on this system a file of that name in the working directory) and the
 * private key /private.der from the classpath (here a folder made by the test).
 */
public class FileEncryptDecryptTest {

	/**
	 * Where the path separator is '/', the backslashes and colon are ordinary characters, so new
	 * File(dir, ZIP) names one file directly inside the temporary folder.
	 */
	private static final String ZIP = "c:\\del\\decryptTest\\results.zip";
	private static final String DECRYPTED = "c:\\del\\decryptTest\\index.html";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Runs FileDecrypt in the temporary folder with keys/ on the classpath; gives its output. */
	private String decrypt() throws Exception {
		// The keys folder comes first on the class path so /private.der is found there; the rest
		// is this JVM's class path so FileDecrypt itself loads.
		String cp = new File(dir.getRoot(), "keys") + File.pathSeparator + System.getProperty("java.class.path");
		// Errors are merged into the output stream so the error test can search one text.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
				FileDecrypt.class.getName()).directory(dir.getRoot()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}

	/** What r prints to System.out. */
	public static String printed(Runnable r) {
		// System.out is restored in finally even if r throws. The PrintStream flushes
		// automatically, so buf holds everything that was printed.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	public void encryptsAndDecryptsThroughTheResultsZip() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		KeyPair pair = gen.generateKeyPair();
		File pub = dir.newFile("public.der");
		Files.write(pub.toPath(), pair.getPublic().getEncoded());
		Files.write(new File(dir.newFolder("keys"), "private.der").toPath(), pair.getPrivate().getEncoded());

		byte[] data = new byte[600]; // three blocks: 245, 245 and 110 bytes
		// The fixed seed makes the data the same on every run.
		new Random(5).nextBytes(data);
		File in = dir.newFile("in.bin");
		Files.write(in.toPath(), data);
		File enc = new File(dir.getRoot(), "out.enc");
		FileEncrypt.main(new String[] { pub.getPath(), in.getPath(), enc.getPath() });
		assertEquals(3 * 256, enc.length());

		// The zip starts with an empty unrelated entry and stores the ciphertext under a nested
		// path, so the round trip only passes if FileDecrypt finds results.submit there.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir.getRoot(), ZIP)))) {
			zip.putNextEntry(new ZipEntry("other.txt"));
			zip.putNextEntry(new ZipEntry("run1/results.submit"));
			zip.write(Files.readAllBytes(enc.toPath()));
		}
		// The output is ignored; success is judged from the decrypted file alone.
		decrypt();
		assertArrayEquals(data, Files.readAllBytes(new File(dir.getRoot(), DECRYPTED).toPath()));
		// This asserts that no extracted results.submit is left behind in the working folder.
		assertTrue(!new File(dir.getRoot(), "results.submit").exists());
	}

	@Test
	public void errorPaths() throws Exception {
		// With only two arguments FileEncrypt prints its usage text.
		assertTrue(printed(() -> FileEncrypt.main(new String[] { "key.der", "in" })).startsWith("Usage: "));
		assertTrue(printed(() -> FileEncrypt.main(new String[] { "key.der", "missing.txt", "out" }))
				.contains("File missing.txt not found."));
		// Each test has its own empty temporary folder, so no zip exists here and FileDecrypt
		// reports its path.
		assertTrue(decrypt().contains("Could not find file: " + ZIP));
	}
}
