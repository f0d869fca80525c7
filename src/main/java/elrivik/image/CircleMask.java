package elrivik.image;

/**
 * A disc mask: offset (i, j) from the centre belongs to it when i*i + j*j <= r*r. So r = 1 covers
 * the centre and its four direct neighbours.
 */
public class CircleMask extends MorphologicMask
{
    private int r;
    
    public CircleMask(int r)
    {
        this.r = r;
    }
    
    /**
     * Sets every disc pixel inside the image and silently clips the rest. y indexes rows and x
     * columns.
     */
    @Override
    public void draw(boolean[][] image, int y, int x, boolean value)
    {
        int m = image.length;
        int n = (image.length > 0) ? image[0].length : 0;
        
        // For all points in the kernel from -r to r.
        for (int i = -r; i <= r; i++)
            // Check point is within the image bounds.
            if (((i + y) >= 0) && (i + y < m))
                for (int j = -r; j <= r; j++)
                    // Check point is within the image bounds.
                    if (((j + x) >= 0) && (j + x < n))
                        // Check point is within the kernel circle.
                        if ((i*i + j*j) <= (r*r))
                            image[i + y][j + x] = value;
    }
    
    /**
     * Returns false whenever the (2r+1)-square around the centre leaves the image, even at corners
     * outside the disc. So a centre closer than r to a border is never contained.
     */
    @Override
    public boolean isContained(boolean[][] image, int y, int x)
    {
        int m = image.length;
        int n = (image.length > 0) ? image[0].length : 0;
        
        // For all points in the kernel from -r to r.
        for (int i = -r; i <= r; i++)
            // Check point is within the image bounds.
            if (((i + y) < 0) || (i + y >= m))
                return false;
            else
                for (int j = -r; j <= r; j++)
                    // Check point is within the image bounds.
                    if (((j + x) < 0) || (j + x >= n))
                        return false;
                    // Check point is within the kernel circle.
                    else if ((i*i + j*j) <= (r*r))
                        if (!image[i + y][j + x])
                            return false;
        
        // All points within the image and the kernel
        // are contained within the input image.
        return true;
    }
}
