/*
 * Writes synthetic grey images and foregrounds once into a temporary directory, then runs
 * jTARP.main with various options while capturing standard output. Each run prints either three
 * numbers, a point and an angle that assertPoint checks against a known core, or FAILED. The
 * images share one ellipse, so tests can swap the orientation field or foreground of one image for
 * another's.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's jobs on 300 x 360 images, white outside the ellipse with centre (150, 180)
 * and half-axes 130 across and 170 down. PGM and PBM files are read through ImageMagick.
 */
class jTARPTest {

	@TempDir
	static File dir;

	/**
	 * File paths filled by writeImages and shared by every test.
	 */
	static String loop, loopHalf, vertical, field, ellipse, lowerPart;

	@BeforeAll
	static void writeImages() throws IOException {
		loop = writePgm("loop.pgm", 1, loopGrey(150, 170));
		// Half size, 150 x 180, with the core and ellipse halved too.
		loopHalf = writePgm("loop_half.pgm", 2, loopGrey(75, 85));
		vertical = writePgm("vertical.pgm", 1, (x, y) -> (int)Math.round(128 + 100 * Math.cos(2 * Math.PI * x / 9)));
		// The model with core (140, 150), delta (200, 290) and theta0 = 0, in degrees.
		field = writePgm("field.pgm", 1, (x, y) -> {
			double theta = (Math.atan2(y - 150, x - 140) - Math.atan2(y - 290, x - 200)) / 2;
			// Adding 2pi makes the degrees positive, so % 180 lands in [0, 180).
			return (int)Math.round(Math.toDegrees(theta + 2 * Math.PI)) % 180;
		});
		ellipse = writePbm("ellipse.pbm", 0);
		lowerPart = writePbm("lower.pbm", 260);
	}

	/**
	 * A loop around core c opening to the right: grey = 128 + 100 cos(4 pi Im sqrt(z - c)).
	 */
	static IntBinaryOperator loopGrey(double cx, double cy) {
		return (x, y) -> {
			double a = x - cx, b = y - cy;
			// This is the magnitude of Im sqrt(z - c); cos is even, so its sign does not matter.
			// Its level sets are parabolas nested around c, opening to +x; on the ray to the left,
			// a = -25 gives im = 5.
			double im = Math.sqrt((Math.hypot(a, b) - a) / 2);
			return (int)Math.round(128 + 100 * Math.cos(4 * Math.PI * im));
		};
	}

	static boolean inEllipse(int x, int y, int shrink) {
		// For shrink 2 the centre is (75, 90) with half-axes 65 and 85.
		double u = (x - 150.0 / shrink) / (130.0 / shrink), v = (y - 180.0 / shrink) / (170.0 / shrink);
		return u * u + v * v <= 1;
	}

	static String writePgm(String name, int shrink, IntBinaryOperator grey) throws IOException {
		int width = 300 / shrink, height = 360 / shrink;
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			// Binary greymap header followed by one byte per pixel.
			out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					out.write(inEllipse(x, y, shrink) ? grey.applyAsInt(x, y) : 255);
				}
			}
		}
		return file.getPath();
	}

	/**
	 * The ellipse's rows from fromRow down as foreground (1, black).
	 */
	static String writePbm(String name, int fromRow) throws IOException {
		// Plain-text bitmap, in which 1 is black.
		StringBuilder text = new StringBuilder("P1\n300 360\n");
		for (int y = 0; y < 360; y++) {
			for (int x = 0; x < 300; x++) {
				text.append(y >= fromRow && inEllipse(x, y, 1) ? '1' : '0');
			}
			text.append('\n');
		}
		File file = new File(dir, name);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.toString().getBytes(StandardCharsets.US_ASCII));
		}
		return file.getPath();
	}

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The finally block restores standard output even when main throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			jTARP.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString().trim();
	}

	/**
	 * Checks a printed point against (x, y) and returns the printed angle.
	 */
	static double assertPoint(String printed, double x, double y, double tolerance) {
		// The expected form is x, y and angle separated by single spaces.
		String[] parts = printed.split(" ");
		assertEquals(3, parts.length, printed);
		double dx = Double.parseDouble(parts[0]) - x, dy = Double.parseDouble(parts[1]) - y;
		assertTrue(Math.hypot(dx, dy) < tolerance, printed);
		return Double.parseDouble(parts[2]);
	}

	@Test
	void loopGivesCoreAndOpenEndAndVisualization() throws IOException {
		File vis = new File(dir, "vis.png");
		double angle = assertPoint(run(loop, "-vis", vis.getPath()), 150, 170, 10);
		// The loop opens to the right, so the ordinate's direction should be near 0 modulo 2pi.
		assertTrue(Math.abs(Math.IEEEremainder(angle, 2 * Math.PI)) < 0.3, "angle " + angle);
		BufferedImage image = ImageIO.read(vis);
		// The visualization is five times the input on each side.
		assertEquals(1500, image.getWidth());
		assertEquals(1800, image.getHeight());
	}

	@Test
	void resolutionScalesTheWindows() {
		// Resolution 250 halves the windows (a radius of 4 and a Gaussian width of 25) to match
		// the half-size image.
		assertPoint(run(loopHalf, "-res", "250"), 75, 85, 6);
	}

	@Test
	void orientationFieldAndForegroundWithoutFingerprint() {
		// Orientation and foreground are both given, so no grey image is read.
		double angle = assertPoint(run("-of", field, "-seg", ellipse), 140, 150, 5);
		// 2 theta0 - arg(c - d)
		assertEquals(-Math.atan2(150 - 290, 140 - 200), angle, 0.05);
	}

	@Test
	void straightRidgesFail() {
		// Parallel vertical ridges hold no core.
		assertEquals("FAILED", run(vertical));
	}

	@Test
	void givenOrientationFieldReplacesTheEstimatedOne() {
		// The given field brings its own core while the foreground still comes from the vertical
		// image.
		assertPoint(run(vertical, "-of", field), 140, 150, 5);
	}

	@Test
	void givenForegroundReplacesTheEstimatedOne() {
		// The loop's core lies above the given foreground.
		assertEquals("FAILED", run(loop, "-seg", lowerPart));
	}
}
