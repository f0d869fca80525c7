package elrivik.image;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.sqrt;

/**
 * A class for manipulating orientation information.
 */
public class Orientation
{
    /**
     * setOrientation keeps theta, an undirected angle, in [0, π). dx and dy are its cosine and
     * sine, and dx2 and dy2 are the cosine and sine of 2*theta.
     */
    double theta;
    double quality;
    double dx;
    double dy;
    double dx2;
    double dy2;
    
    /**
     * Constructor with zero orientation and zero quality.
     */
    public Orientation()
    {
        theta   = 0.0;
        quality = 0.0;
        update();
    }
    
    /**
     * Constructor with an orientation angle and a quality.
     * @param t Orientation angle.
     * @param q Quality.
     */
    public Orientation(double t, double q)
    {
        setOrientation(t);
        quality = q;
    }
    
    /**
     * Constructor with an orientation angle and zero quality.
     * @param t Orientation angle.
     */
    public Orientation(double t)
    {
        setOrientation(t);
        quality = 0.0;
    }
    
    public Orientation(Orientation octn)
    {
        // theta is copied without normalizing, then the derived components are recomputed.
        theta = octn.theta;
        quality = octn.quality;
        update();
    }
    
    public double get_dx()
    {
        return dx;
    }
    public double get_dy()
    {
        return dy;
    }
    public double get_dx2()
    {
        return dx2;
    }
    public double get_dy2()
    {
        return dy2;
    }

    public double getOrientation()
    {
        return theta;
    }

    public void setOrientation(double theta)
    {
        this.theta = Orientation.normalize(theta);
        update();
    }

    public double getQuality()
    {
        return quality;
    }
    
    public void setQuality(double quality)
    {
        this.quality = quality;
    }
    
    private void update()
    {
        this.dx = Math.cos(theta);
        this.dy = Math.sin(theta);
        
        // These are the double-angle identities. For theta = π/4, dx2 = 0 and dy2 = 1.
        this.dx2 = dx*dx - dy*dy;
        this.dy2 = 2*dx*dy;
    }

    /**
     * Normalize the range.
     * @param r
     * @return
     */
    public static double normalize (double r)
    {
        // Maps a finite angle into [0, π); for example, -π/2 becomes π/2. NaN comes back
        // unchanged, and each multiple of π costs one iteration.
        while (r < 0)
            r += PI; 
        while (r >= PI)
            r -= PI;

        return r;
    }

    /**
     * Normalize a oriented direction.
     * @param r
     * @return
     */
    public static double normalizeDirection (double r)
    {
        // Works like normalize, but with period 2π for directed angles; for example, 7π/2 becomes
        // 3π/2.
        while (r < 0)
            r += 2*PI; 
        while (r >= 2*PI)
            r -= 2*PI;

        return r;
    }

    /**
     * Extract orientation angles to a double
     * vector data type.
     * @param octn
     * @return
     */
    public static double[] toDouble(Orientation[] octn)
    {
        double[] iy = new double[octn.length];
        for (int i = 0; i < octn.length; i++)
            if (octn[i] == null)
                iy[i] = Double.NaN;
            else
                iy[i] = octn[i].getOrientation();
        return iy;
    }
    
    /**
     * Extract orientation angles to a double
     * matrix data type.
     * @param octn
     * @return
     */
    public static double[][] toDouble(Orientation[][] octn)
    {
        double[][] iy = new double[octn.length][];
        for (int i = 0; i < octn.length; i++)
            iy[i] = toDouble(octn[i]);
        return iy;
    }

    /**
     * The x-component of gradient orientation estimated
     * using a modified Sobel operator.
     * @param iImage (Declared to be constant.)
     * @param j      y-coord.
     * @param i      x-coord.
     * @return       x-component of the gradient orientation.
     */
    static public double gradX ( double[][] iImage, int j, int i)
    {
        int m = iImage.length;
        int n = (iImage.length > 0) ? iImage[0].length : 0;
    
        double dx    = 0.0;
        int    count = 0;

        // Computes the left column minus the right column with weights 1, 2, 1, so values rising
        // to the right give a negative result. Neighbours outside the image are dropped and the
        // sum is divided by the count used (6 inside), not the weights. A single-column image
        // gives 0/0, which is NaN.
        if (i > 0)
        {
            if (j > 0)
            {
                dx += iImage[j-1][i-1]; // NW
                count++;
            }

            dx += 2*iImage[j][i-1];     // W
            count++;

            if (j+1 < m)
            {
                dx += iImage[j+1][i-1]; // SW
                count++;
            }
        }

        if (i+1 < n)
        {
            if (j > 0)
            {
                dx -= iImage[j-1][i+1]; // NE
                count++;
            }

            dx -= 2*iImage[j][i+1];     // E
            count++;

            if (j+1 < m)
            {
                dx -= iImage[j+1][i+1]; // SE
                count++;
            }
        }

        return dx / count;
    }

    /**
     * The y-component of gradient orientation estimated
     * using a modified Sobel operator.
     * @param iImage (Declared to be constant.)
     * @param j      y-coord.
     * @param i      x-coord.
     * @return       y-component of the gradient orientation.
     */
    static public double gradY ( double[][] iImage, int j, int i)
    {
        int m = iImage.length;
        int n = (iImage.length > 0) ? iImage[0].length : 0;
        
        double dy    = 0.0;
        int    count = 0;

        // Computes the upper row minus the lower row, so values rising downward give a negative
        // result. A single-row image gives NaN.
        if (j > 0)
        {
            if (i > 0)
            {
                dy += iImage[j-1][i-1]; // NW
                count++;
            }
            
            dy += 2*iImage[j-1][i];     // N
            count++;

            if (i+1 < n)
            {
                dy += iImage[j-1][i+1]; // NE
                count++;
            }
        }

        if (j+1 < m)
        {
            if (i > 0)
            {
                dy -= iImage[j+1][i-1]; // SW
                count++;
            }

            dy -= 2*iImage[j+1][i];     // S
            count++;

            if (i+1 < n)
            {
                dy -= iImage[j+1][i+1]; // SE
                count++;
            }
        }

        return dy/count;
    }
    
    /**
     * Sums of the gradient component products over a
     * square neighbourhood.
     * @param iImage (Declared to be constant.)
     * @param y0     y-coord of the centre.
     * @param x0     x-coord of the centre.
     * @param n      Neighbourhood radius.
     * @return       Array of the sums gxy, gxx and gyy.
     */
    static private double[] gxygxxgyyAt ( double[][] iImage, int y0, int x0, int n)
    {
        int m = iImage.length;
        int p = (iImage.length > 0) ? iImage[0].length : 0;
        
        // Gradient components.
        double gxy, gxx, gyy;
        // Sums over the (2n+1)-square around the centre, clipped at the borders. x is a column and
        // y is a row.
        gxy = gxx = gyy = 0.0;
    
        // Iterate over regional pixels.
        for (int x=x0 - n; x <= x0 + n; x++)
            if (x >= 0 && x < p)
            for (int y=y0 - n; y <= y0 + n; y++)
                if (y >= 0 && y < m)
                {
                    // Evaluate gradient components.
                    double dx = gradX(iImage, y, x);
                    double dy = gradY(iImage, y, x);

                    // Evaluate the sum of gradient components.
                    gxy += dx*dy;
                    gxx += dx*dx;
                    gyy += dy*dy;
                }
        
        // Wrap gradient components in
        // an array.
        double  xyVec[] = new double[3];
                // Callers read gxy, gxx and gyy at indices 0, 1 and 2.
                xyVec[0] = gxy;
                xyVec[1] = gxx;
                xyVec[2] = gyy;

        // Return the vector.
        return  xyVec;
    }
    
    /**
     * Orientation and quality of the gradient over a
     * square neighbourhood.
     * @param iImage (Declared to be constant.)
     * @param y      y-coord.
     * @param x      x-coord.
     * @param n      Neighbourhood radius.
     * @return       Gradient orientation with its quality.
     */
    static public Orientation gradientOrientation ( double[][] iImage, int y, int x, int n)
    {
        // Sum the square of gradient components over a range.
        double[]    tmp    = gxygxxgyyAt( iImage, y, x, n );
        // Averaging in doubled angles lets opposite gradients reinforce instead of cancel. Adding
        // π turns the result 90° from the mean gradient. For example, gradients purely along x
        // give atan2(0, gxx) = 0, so theta = π/2.
        double      sum_xy = tmp[0];
        double      sum_xx = tmp[1];
        double      sum_yy = tmp[2];

        // Compute orientation angle.
        double theta = 0.5 * (PI + atan2(sum_xy + sum_xy, sum_xx - sum_yy));
        
        // Compute quality measure. Eccentricity of a gradient neighbourhood.
        double quality;
        // sqrt((gxx-gyy)² + 4gxy²)/(gxx+gyy) lies in [0, 1] because gxy² <= gxx*gyy. It is 1 when
        // all gradients are parallel and 0 when they are spread evenly. A flat window gives 0/0,
        // which is NaN.
        quality  = (sum_xx - sum_yy);
        quality *= quality;
        quality += 4 * sum_xy * sum_xy;
        quality  = sqrt(quality);
        quality /= sum_xx + sum_yy;
        
        // Return calculated values.
        Orientation ior = new Orientation();
        ior.setOrientation( theta );
        ior.quality = quality;

        return ior;
    } 
}
