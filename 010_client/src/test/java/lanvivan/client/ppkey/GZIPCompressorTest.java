/*
 * Checks that GZIPCompressor.main compresses a file into a ".gz" file beside it that inflates to
 * the same bytes. It also checks how the output name is formed and that a directory is rejected.
 */
package lanvivan.client.ppkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GZIPCompressorTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void mainWritesGzipThatRestoresTheBytes() throws Exception {
		byte[] data = new byte[200000];
		// A fixed seed makes the 200000 bytes the same on every run.
		new Random(7).nextBytes(data);
		File target = dir.newFile("data.bin");
		Files.write(target.toPath(), data);

		GZIPCompressor.main(new String[] { target.getPath() });

		// The output path is the input name with ".gz" added, in the same folder.
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir.getRoot(), "data.bin.gz")))) {
			assertArrayEquals(data, in.readAllBytes());
		}
	}

	@Test
	public void outputNameGetsOneGzExtension() {
		assertEquals("a.gz", GZIPCompressor.correctedOutputFileName(new File("a")).getName());
		// A name that already ends in ".gz" is kept, not turned into "a.gz.gz".
		assertEquals("a.gz", GZIPCompressor.correctedOutputFileName(new File("a.gz")).getName());
	}

	@Test(expected = IOException.class)
	public void directoryTargetIsRefused() throws Exception {
		// Passing a directory to the constructor must throw IOException.
		new GZIPCompressor(dir.getRoot());
	}
}
