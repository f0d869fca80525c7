package elrivik.image;

/**
 * A structuring element for the morphology of binary images, indexed [y][x].
 */
public abstract class MorphologicMask
{
    /**
     * Sets the mask's pixels around (y, x) to value.
     */
    public abstract void draw(boolean[][] image, int y, int x, boolean value);
    
    /**
     * Whether all the mask's pixels around (y, x) are set in the image.
     */
    public abstract boolean isContained(boolean[][] image, int y, int x);
    
    /**
     * Erosion: the centres at which the mask lies inside the image.
     */
    public boolean[][] erode(boolean[][] image)
    {
        boolean[][] result = new boolean[image.length][];
        for (int y = 0; y < image.length; y++)
        {
            result[y] = new boolean[image[y].length];
            for (int x = 0; x < image[y].length; x++)
                result[y][x] = isContained(image, y, x);
        }
        return result;
    }
    
    /**
     * Dilation: the mask drawn at every set pixel.
     */
    public boolean[][] dilate(boolean[][] image)
    {
        boolean[][] result = new boolean[image.length][];
        for (int y = 0; y < image.length; y++)
            result[y] = new boolean[image[y].length];
        for (int y = 0; y < image.length; y++)
            for (int x = 0; x < image[y].length; x++)
                if (image[y][x])
                    draw(result, y, x, true);
        return result;
    }
}
