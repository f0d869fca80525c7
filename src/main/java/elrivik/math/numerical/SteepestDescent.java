/*
 * Minimizes a RealFunctional by steepest descent from a copy of x. Each step moves along the
 * negative gradient by a length from stepSize, which uses Phi to view f along that line. The loop
 * stops on a tiny gradient norm, when finished sees too small a decrease, or after maxIts steps.
 * getState reports which exit the last call took.
 */
package elrivik.math.numerical;

public class SteepestDescent {

	public static final int GRAD_TOO_SMALL      = -2;
	public static final int MAX_ITERATION_REACHED = -1;
	public static final int CONVERGENCE = 0;

	private static final double MACHINE_ACCURACY = 1.11e-16;

	int maxIts = Integer.MAX_VALUE-1;
	double tol = 1e-6;
	double sigma = 0.25;

	/**
	 * The value of f along the line x + t*grad; phi0 and dphi0 cache value and slope at t=0 for
	 * the two bounding lines.
	 */
	private class Phi {

		RealFunctional f;
		double x[], grad[];
		double phi0, dphi0;

		Phi(RealFunctional f, double x[], double grad[]) {
			this.f = f;
			this.x = x;
			this.grad = grad;
			phi0 = eval(0);
			dphi0 = deriv(0);
		}

		double eval(double t) {
			double tmp[] = new double[x.length];
			for (int i=0; i<x.length; i++)
				tmp[i] = x[i] + t*grad[i];
			return f.eval(tmp);
		}

		double deriv(double t) {
			int n = x.length;
			double g[] = new double[n];
			for (int i=0; i<n; i++)
				g[i] = x[i] + t*grad[i];
			double J[] = f.derive(g);

			double diff = 0;
			for (int i=0; i<n; i++) diff += J[i]*grad[i];
			return diff;
		}

		/**
		 * With dphi0 < 0 and sigma < 0.5 this line lies above eval_u for every t > 0.
		 */
		double eval_o(double t) {
			return phi0 + sigma*t*dphi0;
		}

		double eval_u(double t) {
			return phi0 + (1-sigma)*t*dphi0;
		}
	}

	public SteepestDescent() { }

	public SteepestDescent(int maxIts) {
		this.maxIts = maxIts;
	}

	public SteepestDescent(int maxIts, double tol) {
		this.maxIts = maxIts;
		this.tol = tol;
	}

	public SteepestDescent(int maxIts, double tol, double sigma) {
		this.maxIts = maxIts;
		this.tol = tol;
		this.sigma = sigma;
	}

	// find a step size t with phi.eval_u(t) <= phi.eval(t) <= phi.eval_o(t)
	protected double stepSize(RealFunctional f, double x[], double grad[]) {

		double tu = 0, to = 1;
		Phi phi = new Phi(f, x, grad);

		// find interval
		for (; phi.eval(to)<phi.eval_u(to); to += to) tu = to;

		if (phi.eval(to)<phi.eval_o(to)) return to;

		// bisect and search for phi.eval_u
		double old_t = -1, t, phit;
		do 	{
			t=0.5*(tu+to);
			// The midpoint no longer changes in floating point, so the interval cannot shrink
			// further.
			if (t==old_t) return t;
			old_t = t;
			phit = phi.eval(t);
			if (phit<phi.eval_u(t)) tu = t;
			if (phit>phi.eval_o(t)) to = t;
		} while(!(phi.eval_u(t)<=phit && phit<=phi.eval_o(t)));
		return t;
	}

	/**
	 * Stays -3 until minimize first returns.
	 */
	private int state = -3;
	public int getState() { return state; }

	protected boolean finished(RealFunctional f,
			double x0[], double x1[], double grad1[],
			double gradNorm1) {

		double y0 = f.eval(x0),
			   y1 = f.eval(x1);

		// Accepts when the drop y0-y1 is at most tol scaled by 1+|y1|, e.g. tol 1e-6 and y1=100
		// allow 1.01e-4.
		if (y0-y1 <= tol*(1+Math.abs(y1)))
			return true;
		return false;
	}

	public double[] minimize(RealFunctional f, double x[]) {

		int n = f.getPreimageDimension();
		double x0[] = new double[n], x1[] = new double[n];

		// initial condition
		for (int i=0; i<n; i++) {
			x0[i] = x[i];
			x1[i] = x[i];
		}

		double grad[] = f.derive(x0);
		// Negated so grad always holds the descent direction.
		for (int i=0; i<n; i++) grad[i] = -grad[i];

		for (int it=0; it<maxIts; it++) {

			double t = stepSize(f, x0, grad);

			// find next point
			for (int i=0; i<n; i++) x1[i] = x0[i] + t*grad[i];

			grad = f.derive(x1);
			double gradNorm = 0;
			for (int i=0; i<n; i++) {
				grad[i] = -grad[i];
				gradNorm+=grad[i]*grad[i];
			}
			gradNorm = Math.sqrt(gradNorm);

			if (gradNorm <= MACHINE_ACCURACY) {
				state = GRAD_TOO_SMALL;
				return x1;
			}

			// current point for next iteration
			if (finished(f, x0, x1, grad, gradNorm)) {
				state = CONVERGENCE;
				return x1;
			}
			for (int i=0; i<n; i++) x0[i] = x1[i];
		}

		state = MAX_ITERATION_REACHED;
		// x0 equals the last point reached, or the start when maxIts is not positive.
		return x0;
	}

}
