/*
 * Checks ICSModel.estimate on three fields set directly into a fingerprint: an empty foreground,
 * random orientations, and a field made from the model itself, whose core and ordinate the fit
 * must recover.
 */
package elrivik.finger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Random;

import org.junit.jupiter.api.Test;

import elrivik.image.Orientation;
import elrivik.math.Complex;

class ICSModelTest {

	/**
	 * A fingerprint from a blank image, so with an empty foreground until one is set.
	 */
	static Fingerprint blank() {
		return new Fingerprint(new BufferedImage(300, 360, BufferedImage.TYPE_INT_ARGB), 500);
	}

	/**
	 * The same ellipse as FingerprintTest uses at scale 1.
	 */
	static boolean[][] ellipse() {
		boolean[][] foreground = new boolean[360][300];
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 300; x++) {
				foreground[y][x] = FingerprintTest.inEllipse(x, y, 1);
			}
		}
		return foreground;
	}

	@Test
	void emptyForegroundFails() {
		// No foreground pixels gives no samples, so estimate stops before any descent.
		assertFalse(new ICSModel(500).estimate(blank()));
	}

	@Test
	void noisyFieldExceedsTheErrorBound() {
		Fingerprint fingerprint = blank();
		// The fixed seed keeps the run repeatable.
		Random random = new Random(1);
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 300; x++) {
				// Uniform random angles keep the mean of 1 - cos 2(observed - model) near 1 for
				// any model, far above MAX_ERROR.
				fingerprint.setOrientationAt(new Orientation(Math.PI * random.nextDouble()), y, x);
			}
		}
		fingerprint.setForegroundImage(ellipse());
		assertFalse(new ICSModel(500).estimate(fingerprint));
	}

	@Test
	void ordinateRunsWhereTheFlowLeavesTheCore() {
		// Core (160, 200), delta (60, 100), theta0 = 1.
		Fingerprint fingerprint = blank();
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 300; x++) {
				// The difference of the two atan2 values can differ from arg((z - c)/(z - d)) by
				// 2pi, which halved is pi and vanishes modulo pi, so the field has the model's
				// exact form.
				double theta = (Math.atan2(y - 200, x - 160) - Math.atan2(y - 100, x - 60)) / 2 + 1;
				fingerprint.setOrientationAt(new Orientation(theta), y, x);
			}
		}
		fingerprint.setForegroundImage(ellipse());
		ICSModel model = new ICSModel(500);
		assertTrue(model.estimate(fingerprint));

		Complex core = model.getComplexCore();
		assertEquals(0, core.sub(new Complex(160, 200)).abs(), 2);
		double angle = model.getAngle();
		// Here c - d = (100, 100), so the expected angle is 2 - pi/4, about 1.215.
		assertEquals(Orientation.normalizeDirection(2 - Math.atan2(100, 100)), angle, 0.05);

		// rotationPart is e^(i(pi/2 - angle)); its conjugate times i is e^(i angle), the
		// ordinate's direction in image coordinates.
		Complex ordinate = model.rotationPart().conj().mul(new Complex(0, 1));
		assertEquals(angle, Orientation.normalizeDirection(ordinate.arg()), 1e-9);
		Complex ahead = core.add(ordinate.mul(new Complex(5, 0)));
		double theta = model.getOrientationAt(ahead.re, ahead.im);
		// Five pixels ahead along the ordinate the model's orientation equals the angle modulo pi.
		assertEquals(0, Math.sin(theta - angle), 0.05);
		assertEquals(1, model.weight(core), 1e-12);
	}
}
