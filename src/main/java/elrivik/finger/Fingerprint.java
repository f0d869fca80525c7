package elrivik.finger;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import elrivik.image.CircleMask;
import elrivik.image.GrahamScan;
import elrivik.image.Labeler;
import elrivik.image.Orientation;
import elrivik.image.Otsu;

/**
 * A fingerprint's orientation field and foreground, both indexed [y][x] in image coordinates.
 */
public class Fingerprint {

	private final int width;
	private final int height;
	private final Orientation[][] orientation;
	private boolean[][] foreground;

	/**
	 * Estimates the orientation field and the foreground from the image's grey levels, with
	 * windows that scale with dpi (a radius of 8 pixels at 500 dpi).
	 */
	public Fingerprint(BufferedImage image, int dpi) {
		width = image.getWidth();
		height = image.getHeight();
		int radius = Math.max(1, (int)Math.round(8 * dpi / 500d));

		double[][] grey = new double[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int rgb = image.getRGB(x, y);
				grey[y][x] = ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3d;
			}
		}

		// The orientation's quality, a coherence in [0, 1], is high where there are ridges.
		orientation = new Orientation[height][width];
		int[] histogram = new int[256];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				orientation[y][x] = Orientation.gradientOrientation(grey, y, x, radius);
				histogram[qualityBin(orientation[y][x])]++;
			}
		}
		int threshold = Otsu.computeThreshold(histogram);
		boolean[][] ridges = new boolean[height][width];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				ridges[y][x] = qualityBin(orientation[y][x]) > threshold;
			}
		}

		// Opening drops specks, closing fills holes.
		CircleMask mask = new CircleMask(radius);
		ridges = mask.dilate(mask.erode(ridges));
		ridges = mask.erode(mask.dilate(ridges));

		foreground = new boolean[height][width];
		Labeler labeler = new Labeler();
		labeler.label(ridges);
		if (labeler.getLabelCount() > 0) {
			fillConvexHull(labeler.get(0));
		}
	}

	/**
	 * Math.round maps NaN, the quality of a flat window, to bin 0.
	 */
	private static int qualityBin(Orientation o) {
		return (int)Math.min(255, Math.round(255 * o.getQuality()));
	}

	/**
	 * Sets the foreground to the filled convex hull of a region.
	 */
	private void fillConvexHull(boolean[][] region) {
		// The ends of each row span the same hull as the whole region.
		ArrayList<Point2D.Double> points = new ArrayList<Point2D.Double>();
		for (int y = 0; y < height; y++) {
			int first = -1, last = -1;
			for (int x = 0; x < width; x++) {
				if (region[y][x]) {
					if (first < 0) {
						first = x;
					}
					last = x;
				}
			}
			if (first >= 0) {
				points.add(new Point2D.Double(first, y));
				if (last != first) {
					points.add(new Point2D.Double(last, y));
				}
			}
		}
		ArrayList<Point2D.Double> hull = GrahamScan.convexHull(points);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Inside or on the hull when no edge has the point on one side and another edge
				// on the other, whichever way round the hull runs.
				boolean left = false, right = false;
				for (int i = 0; i < hull.size(); i++) {
					Point2D.Double a = hull.get(i), b = hull.get((i + 1) % hull.size());
					double cross = (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);
					left |= cross > 0;
					right |= cross < 0;
				}
				foreground[y][x] = !(left && right);
			}
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Orientation getOrientationAt(int y, int x) {
		return orientation[y][x];
	}

	public void setOrientationAt(Orientation o, int y, int x) {
		orientation[y][x] = o;
	}

	public boolean[][] getForegroundImage() {
		return foreground;
	}

	public void setForegroundImage(boolean[][] foregroundImage) {
		foreground = foregroundImage;
	}
}
