/*
 * Checks that RJDrawDKCGraph.drawGraph paints a filled cylinder into the given box and writes its
 * texts in black inside it. A longer capacity text gives more black pixels.
 */
package lanvivan.client.ppkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The capacity graph draws its cylinder, and the title and the capacity on it.
 */
public class RJDrawDKCGraphTest {

	@Test
	public void drawsCylinderWithItsTexts() {
		// Even with an empty capacity some black text (the title) is drawn, and "1.50" adds to it.
		assertTrue(textPixels("") > 0 && textPixels("") < textPixels("1.50"));
		BufferedImage image = draw("1.50");
		// Two points inside the box at (20,20) get two different fill colours, while (5,5),
		// outside the box, keeps the white background.
		assertEquals(new Color(252, 233, 173).getRGB(), image.getRGB(80, 31));
		assertEquals(new Color(250, 215, 107).getRGB(), image.getRGB(25, 60));
		assertEquals(Color.WHITE.getRGB(), image.getRGB(5, 5));
	}

	private static BufferedImage draw(String capacity) {
		RJDrawDKCGraph graph = new RJDrawDKCGraph();
		graph.setDKCCapa(capacity);
		BufferedImage image = new BufferedImage(260, 260, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		g.setColor(Color.WHITE);
		// A white background makes any black pixel counted later come from the graph.
		g.fillRect(0, 0, 260, 260);
		graph.drawGraph(g, 20, 20, 220, 120);
		g.dispose();
		return image;
	}

	/** The black pixels inside the cylinder, between its outlines, where the texts are drawn. */
	private static int textPixels(String capacity) {
		BufferedImage image = draw(capacity);
		int n = 0;
		// Counts only the band y 70..119, x 22..137, which lies inside the cylinder's outline.
		for (int y = 70; y < 120; y++) {
			for (int x = 22; x < 138; x++) {
				n += image.getRGB(x, y) == Color.BLACK.getRGB() ? 1 : 0;
			}
		}
		return n;
	}
}
