package elrivik.finger;

import java.util.ArrayList;

import elrivik.image.Orientation;
import elrivik.math.Complex;
import elrivik.math.numerical.NumericalDifferentiation;
import elrivik.math.numerical.RealFunctional;
import elrivik.math.numerical.SteepestDescent;

/**
 * A model of the orientation field with one core c and one delta d,
 * theta(z) = 1/2 arg((z - c)/(z - d)) + theta0 modulo pi, fitted to a fingerprint in image
 * coordinates z = x + iy. The fit gives the intrinsic coordinate system (ICS), whose origin is
 * the core and whose ordinate points along the loop's axis towards its open end.
 */
public class ICSModel {

	/**
	 * A weighted error above this is taken as ridges without a core.
	 */
	static final double MAX_ERROR = 0.3;

	/**
	 * The Gaussian window's width in pixels, also the spacing of the starts and the unit of the
	 * positions that the fit moves.
	 */
	private final double width;
	/**
	 * The spacing in pixels of the foreground samples.
	 */
	private final int spacing;

	private Complex[] samples;
	/**
	 * The observed orientation at each sample as the unit complex exp(2i theta).
	 */
	private Complex[] observed;

	private Complex core = new Complex(0, 0);
	private Complex delta = new Complex(0, 0);
	private double theta0 = 0;

	/**
	 * The model's error as a function of (c/width, d/width, theta0).
	 */
	private final RealFunctional fit = new RealFunctional() {
		public int getPreimageDimension() {
			return 5;
		}

		public double eval(double p[]) {
			return error(new Complex(p[0] * width, p[1] * width), new Complex(p[2] * width, p[3] * width), p[4]);
		}

		public double[] derive(double p[]) {
			return NumericalDifferentiation.jacobi(this, p, 1e-4);
		}
	};

	public ICSModel(int dpi) {
		width = 50 * dpi / 500d;
		spacing = Math.max(1, (int)Math.round(8 * dpi / 500d));
	}

	/**
	 * Fits the model from several starts over the foreground. Returns false when the foreground
	 * is empty, when no fit ends with its core in the foreground, when the best fit's core and
	 * delta lie closer than the window's width, or when its error exceeds MAX_ERROR.
	 */
	public boolean estimate(Fingerprint fingerprint) {
		boolean[][] foreground = fingerprint.getForegroundImage();
		ArrayList<Complex> z = new ArrayList<Complex>();
		ArrayList<Complex> o = new ArrayList<Complex>();
		for (int y = 0; y < fingerprint.getHeight(); y += spacing) {
			for (int x = 0; x < fingerprint.getWidth(); x += spacing) {
				if (foreground[y][x]) {
					Orientation orientation = fingerprint.getOrientationAt(y, x);
					z.add(new Complex(x, y));
					o.add(new Complex(orientation.get_dx2(), orientation.get_dy2()));
				}
			}
		}
		samples = z.toArray(new Complex[0]);
		observed = o.toArray(new Complex[0]);
		if (samples.length == 0) {
			return false;
		}

		SteepestDescent descent = new SteepestDescent(100, 1e-5);
		double best = Double.POSITIVE_INFINITY;
		for (double y = width / 2; y < fingerprint.getHeight(); y += width) {
			for (double x = width / 2; x < fingerprint.getWidth(); x += width) {
				if (!foreground[(int)y][(int)x]) {
					continue;
				}
				// g is the best turn for a lone core here, theta = 1/2 arg(z - c) + g. The delta
				// starts in the direction 2g, where that flow runs away from the core.
				Complex c = new Complex(x, y);
				Complex sum = new Complex(0, 0);
				for (int k = 0; k < samples.length; k++) {
					Complex radial = samples[k].sub(c);
					double r = radial.abs();
					if (r > 0) {
						sum = sum.add(observed[k].mul(radial.conj()).mul(new Complex(weight(samples[k], c) / r, 0)));
					}
				}
				double g = sum.arg() / 2;
				Complex d = c.add(Complex.polar(3 * width, 2 * g));
				double p[] = descent.minimize(fit, new double[] {x / width, y / width, d.re / width, d.im / width, 2 * g + Math.PI / 2});

				Complex endCore = new Complex(p[0] * width, p[1] * width);
				int cx = (int)Math.round(endCore.re), cy = (int)Math.round(endCore.im);
				if (cy < 0 || cy >= fingerprint.getHeight() || cx < 0 || cx >= fingerprint.getWidth() || !foreground[cy][cx]) {
					continue;
				}
				double e = fit.eval(p);
				if (e < best) {
					best = e;
					core = endCore;
					delta = new Complex(p[2] * width, p[3] * width);
					theta0 = Orientation.normalize(p[4]);
				}
			}
		}
		// A collapsed core and delta fit any parallel flow.
		return best <= MAX_ERROR && core.sub(delta).abs() >= width;
	}

	/**
	 * The weighted mean of 1 - cos 2(observed - model) over the samples.
	 */
	private double error(Complex c, Complex d, double t0) {
		Complex turn = Complex.polar(1, -2 * t0);
		double sum = 0, weights = 0;
		for (int k = 0; k < samples.length; k++) {
			// arg u = arg((z - c)/(z - d)), twice the model's orientation less theta0.
			Complex u = samples[k].sub(c).mul(samples[k].sub(d).conj());
			double n = u.abs();
			if (n > 0) {
				double w = weight(samples[k], c);
				sum += w * (1 - observed[k].mul(u.conj()).mul(turn).re / n);
				weights += w;
			}
		}
		return weights > 0 ? sum / weights : 1;
	}

	private double weight(Complex z, Complex c) {
		Complex v = z.sub(c);
		return Math.exp(-(v.re * v.re + v.im * v.im) / (2 * width * width));
	}

	/**
	 * The Gaussian window at z, 1 at the core.
	 */
	public double weight(Complex z) {
		return weight(z, core);
	}

	/**
	 * The model's orientation at (x, y), in [0, pi).
	 */
	public double getOrientationAt(double x, double y) {
		Complex z = new Complex(x, y);
		return Orientation.normalize(z.sub(core).mul(z.sub(delta).conj()).arg() / 2 + theta0);
	}

	public Complex getComplexCore() {
		return core;
	}

	public Complex getComplexDelta() {
		return delta;
	}

	public Complex getComplexOrigin() {
		return core;
	}

	public Complex getComplexReference() {
		return core;
	}

	/**
	 * The direction of the ICS ordinate in [0, 2pi). Near the core theta is about
	 * 1/2 arg(z - c) + g with g = theta0 - 1/2 arg(c - d), and the direction is 2g.
	 */
	public double getAngle() {
		return Orientation.normalizeDirection(2 * theta0 - core.sub(delta).arg());
	}

	/**
	 * The unit complex r with w = r (z - origin) in ICS coordinates.
	 */
	public Complex rotationPart() {
		return Complex.polar(1, Math.PI / 2 - getAngle());
	}
}
