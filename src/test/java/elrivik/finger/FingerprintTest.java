/*
 * Checks that Fingerprint, given stripes of grey inside an ellipse on a white image at 500 dpi,
 * finds a foreground covering the ellipse but not the image corners, and an orientation of pi/2 in
 * its middle.
 */
package elrivik.finger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class FingerprintTest {

	/**
	 * Centre (150, 180) with half-axes 130 across and 170 down, both multiplied by scale.
	 */
	static boolean inEllipse(int x, int y, double scale) {
		double u = (x - 150) / (130 * scale), v = (y - 180) / (170 * scale);
		return u * u + v * v <= 1;
	}

	@Test
	void ridgesInAnEllipseGiveItsForegroundAndTheirOrientation() {
		BufferedImage image = new BufferedImage(300, 360, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 300; x++) {
				// The grey repeats every 9 pixels along x and ranges over 28 to 228, so the ridges
				// run down the columns.
				int grey = inEllipse(x, y, 1) ? (int)Math.round(128 + 100 * Math.cos(2 * Math.PI * x / 9)) : 255;
				image.setRGB(x, y, grey * 0x010101);
			}
		}
		Fingerprint fingerprint = new Fingerprint(image, 500);

		boolean[][] foreground = fingerprint.getForegroundImage();
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 300; x++) {
				// The 0.9 ellipse leaves a margin of 13 pixels at the sides and 17 at the top and
				// bottom for the rim.
				if (inEllipse(x, y, 0.9)) {
					assertTrue(foreground[y][x], x + " " + y);
				}
			}
		}
		assertFalse(foreground[0][0] || foreground[0][299] || foreground[359][0] || foreground[359][299]);
		for (int y = 150; y < 210; y += 10) {
			for (int x = 120; x < 180; x += 10) {
				// The arguments go y first, then x.
				assertEquals(Math.PI / 2, fingerprint.getOrientationAt(y, x).getOrientation(), 0.05);
			}
		}
	}
}
