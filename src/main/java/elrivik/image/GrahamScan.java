package elrivik.image;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A utility class specifying convex hull algorithm using
 * Graham's Scan.
 */
public final class GrahamScan
{
    /**
     * Hidden constructor.
     */
    private GrahamScan() { }
    
    /**
     * Convex hull using Grahams scan algorithm.
     * @param iq List of points.
     * @return Convex hull of iq.
     */
    public static ArrayList<Point2D.Double> convexHull(List<Point2D.Double> iq)
    {
        // The points are copied, so the swaps and moves below never touch the caller's list or
        // points.
        int n = iq.size(), i, k=3;
        ArrayList<Point2D.Double> p = new ArrayList<Point2D.Double>(iq.size());
        
        for(i=0; i<n; i++)
            p.add(new Point2D.Double(iq.get(i).x, iq.get(i).y));
        
        // With three or fewer points the copies come back unordered and unchecked, with duplicates
        // or collinear points included.
        if(n<=3)
            return p;
        
        /* find bottommost point */
        int pivot = pivot(p);
        // swap exchanges coordinates, so the first entry now holds the pivot's values.
        swap(p.get(0), p.get(pivot));
        
        /* Translate points to origin and sort. */
        Point2D.Double z = new Point2D.Double(p.get(0).x, p.get(0).y);
        // The negated pivot is the vector that moves the pivot to the origin.
        z.x = -z.x;  z.y = -z.y;
        move(p, z);
        
        // Orders points counterclockwise by angle around the origin. Points on the same ray come
        // farthest first by Manhattan norm.
        Comparator<Point2D.Double> c = new Comparator<Point2D.Double>()
        {
            @Override
            public int compare(Point2D.Double p1, Point2D.Double p2)
            {
                double f = cross(p1, p2);
                if (f > 0)
                    return -1;
                else if (f == 0)
                {
                    double d = mnorm(p1) - mnorm(p2);
                    if (d > 0)
                        return -1;
                    else if (d < 0)
                        return 1;
                    else
                        return 0;
                }
                else
                    return 1;
            }
        };
        Collections.sort(p.subList(1, n), c);
        
        // Restores the original coordinates.
        z.x = -z.x;  z.y = -z.y;
        move(p, z);
        
        /* Apply unfold algorithm. */
        for (i = 3, k = 3; k < n; k++) 
        {
            // Entries before index i form the hull so far. Point k is brought to position i and
            // moved back past each entry that would make a non-convex turn.
            swap(p.get(i), p.get(k));
            while ( !isConvex(p.get(i-1), p.get(i-2), p.get(i)) )
            {
                swap(p.get(i-1), p.get(i));
                if (i > 2)
                    i--;
                else
                    break;
            }
            i++;
        }
        
        /* Remove the excess points not in
         * the hull. They are the last points
         * in the array. */
        while (i < p.size())
            p.remove(i);
        
        return p;
    }
    
   /**
    * The result holds new point objects, so the points in the input array are left unchanged.
    */
   public static Point2D.Double[] convexHull(Point2D.Double[] iq)
   {
       ArrayList<Point2D.Double> ivecPoint = new ArrayList<Point2D.Double>(iq.length);
       for (int i = 0; i < iq.length; i++)
           ivecPoint.add(iq[i]);
       
       ArrayList<Point2D.Double> ovecPoint = convexHull(ivecPoint);
       Point2D.Double[] oq = new Point2D.Double[ovecPoint.size()];
       for (int i = 0; i < ovecPoint.size(); i++)
           oq[i] = ovecPoint.get(i);
       return oq;
   }
    
    /**
     * Swap two points in place.
     * @param p1
     * @param p2 
     */
    static void swap(Point2D.Double p1, Point2D.Double p2)
    {
        // Exchanges field values, not references, so both objects are modified for every holder.
        double x = p1.x,y = p1.y;
        p1.x = p2.x; p1.y = p2.y;
        p2.x = x;    p2.y = y;
    }
   
    /**
     * Cross product.
     * @param p1
     * @param p2
     * @return 
     */
    static double cross(Point2D.Double p1, Point2D.Double p2)
    {
        // This is the z component of the 2-D cross product. It is positive when p2 lies
        // counterclockwise of p1; for example, (1,0) and (0,1) give 1.
        return (p1.x * p2.y - p1.y * p2.x);
    }

    /**
     * Manhattan norm.
     * @param p
     * @return 
     */
    static double mnorm(Point2D.Double p)
    {
        // For example, (3, -4) gives 7.
        return (Math.abs(p.x) + Math.abs(p.y));
    }

    /**
     * Manhattan distance between two points.
     * @param p1
     * @param p2
     * @return 
     */
    static double mdist(Point2D.Double p1, Point2D.Double p2)
    {
        return(Math.abs(p1.x -p2.x) + Math.abs(p1.y -p2.y));
    }

    /**
     * Is p1 between p2 and p3?
     * @param p1
     * @param p2
     * @param p3
     * @return 
     */
    static boolean isBetween(Point2D.Double p1, Point2D.Double p2, Point2D.Double p3)
    {
        // Manhattan distance obeys the triangle inequality, so this holds only with equality, when
        // p1 is on a shortest Manhattan path from p2 to p3. For collinear points that means on the
        // segment; for example, (1,1) is between (0,0) and (2,2).
        if(mdist(p2,p3) >= mdist(p1,p2) + mdist(p1,p3)) return true;
        else return false;
    }

    /**
     * Is the turn at pt1 between pt2 and pt3 convex?
     * @param pt1
     * @param pt2
     * @param pt3
     * @return 
     */
    static boolean isConvex(Point2D.Double pt1, Point2D.Double pt2, Point2D.Double pt3)
    {
        Point2D.Double p1 = new Point2D.Double(pt2.x - pt1.x, pt2.y - pt1.y);
        Point2D.Double p2 = new Point2D.Double(pt3.x - pt1.x, pt3.y - pt1.y);
        // A negative value means pt3 is clockwise of pt2 as seen from pt1. A collinear turn is
        // convex only when pt1 does not lie between the other two.
        double f = cross(p1, p2);

        if(f<0)
            return true;
        else if(f==0)
            return !isBetween(pt1, pt2, pt3);
        else
            return false;
    }

    /**
     * Move points by the vector z.
     * @param p  Points.
     * @param z 
     */
    static void move(List<Point2D.Double> p, Point2D.Double z)
    {
        for (int i = 0; i < p.size(); i++)
        {
            // Points are shifted in place.
            p.get(i).x += z.x;
            p.get(i).y += z.y;
        }
    }

    /**
     * Lowest point within a set of points.
     * @param p
     * @return 
     */
    static int pivot(List<Point2D.Double> p)
    {
        // An empty list yields -1.
        double y_min = -1;
        double x_min = -1;
        int y_i = -1;
        int n = p.size();
        
        if (n <=0)
            return y_i;
        
        x_min = p.get(0).x;
        y_min = p.get(0).y;
        y_i   = 0;
        
        // The lowest y wins and ties go to the smaller x; for example, (2,0) beats (5,0), and
        // (9,-1) beats both.
        for (int i = 1; i < n; i++)
            if (p.get(i).y < y_min || (p.get(i).y == y_min && p.get(i).x < x_min))
            {
                y_min = p.get(i).y;
                x_min = p.get(i).x;
                y_i   = i;
            }
        
        return y_i;
    }

}
