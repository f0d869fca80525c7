/*
 * Approximates the gradient of a RealFunctional by central differences, shifting each coordinate
 * of x in place by h either way.
 */
package elrivik.math.numerical;

public final class NumericalDifferentiation {

	private NumericalDifferentiation() { }

	public static double[] jacobi(RealFunctional f, double x[], double h) {
		int n = f.getPreimageDimension();
		double grad[] = new double[n];
		for (int i = 0; i < n; i++) {
			double xi = x[i];
			x[i] = xi-h;
			double y0 = f.eval(x);
			x[i] = xi+h;
			double y1 = f.eval(x);
			// Restored before the next coordinate, so x leaves unchanged.
			x[i] = xi;
			grad[i] = (y1-y0)/(h+h);
		}
		return grad;
	}
}
