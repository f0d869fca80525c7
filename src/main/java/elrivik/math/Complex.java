package elrivik.math;

/**
 * An immutable complex number re + i im.
 */
public class Complex {

	public final double re;
	public final double im;

	public Complex(double re, double im) {
		this.re = re;
		this.im = im;
	}

	/**
	 * The number r e^(i phi).
	 */
	public static Complex polar(double r, double phi) {
		return new Complex(r * Math.cos(phi), r * Math.sin(phi));
	}

	public Complex add(Complex z) {
		return new Complex(re + z.re, im + z.im);
	}

	public Complex sub(Complex z) {
		return new Complex(re - z.re, im - z.im);
	}

	public Complex mul(Complex z) {
		return new Complex(re * z.re - im * z.im, re * z.im + im * z.re);
	}

	public Complex conj() {
		return new Complex(re, -im);
	}

	public double abs() {
		return Math.hypot(re, im);
	}

	/**
	 * The argument in (-pi, pi].
	 */
	public double arg() {
		return Math.atan2(im, re);
	}
}
