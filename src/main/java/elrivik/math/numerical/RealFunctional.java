/*
 * Scalar function of a vector: its dimension, value and gradient at x.
 */
package elrivik.math.numerical;

public interface RealFunctional {
	public int getPreimageDimension();
	public double eval(double x[]);
	public double[] derive(double x[]);
}
