package elrivik.image;

/**
 * A point on a two-dimensional surface
 * with orientation information associated.
 */
public class OrientedPoint
{
    public double x = 0.0;
    public double y = 0.0;
    /**
     * Starts at angle 0 with quality 0. All fields are public and mutable.
     */
    public Orientation v = new Orientation();
}
