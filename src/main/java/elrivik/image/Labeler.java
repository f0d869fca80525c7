package elrivik.image;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Identify connected regions in a binary image and
 * label them using a four- or eight-connectedness algorithm.
 */
public final class Labeler
{   
    /*
     *  CONSTANTS
     */

    // Pixel connectivity specifiers.
    public static enum Connectivity {FOUR_CONNECTED,EIGHT_CONNECTED};

    /*
     *  FIELDS
     */

    private Connectivity connectivity;
    /**
     * Holds labels from the last call to label(): -1 is background and components count from 0
     * upward in descending size. It is null until label() has run, so get and getLabelSize throw a
     * NullPointerException before then.
     */
    private int[][]      recentLabelImage;
    private int          recentLabelCount;

    /*
     *  CONSTRUCTORS
     */

    public Labeler(Connectivity labelConnectivity)
    {
        this.connectivity = labelConnectivity;
    }
    
    /**
     * Eight-connectivity is the default, so diagonal neighbours join a component.
     */
    public Labeler()
    {
        this.connectivity = Connectivity.EIGHT_CONNECTED;
    }
      
    /*
     *  METHODS
     */

    /**
     * Apply connected component labeling to an image and store
     * the resulting label image and label count.
     * @param image An input binary image.
     */
    public void label(boolean[][] image)
    {
        int      m          = image.length;
        // The width is read from row 0, so an image with no rows throws. Rows are assumed equal in
        // length.
        int      n          = image[0].length;
        int[][]  labelImage = new int[m][n];
        
        // Set all label image values to missing.
        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                labelImage[i][j] = -1;
        
        // Pass through image to initialize labels.
        // If the whole image is zero, then stop here.
        boolean hasComponents = firstPass(labelImage,image);
        recentLabelCount      = 0;
        if (hasComponents)
        {
            // Propagate labels until convergence.
            boolean f, b;
            // Each pass can only lower labels, and labels never drop below 0, so the loop ends.
            // Alternating the scan direction lets a small label also spread up and to the left.
            do
            {
               f = passForward(labelImage);
               b = passBackward(labelImage);
            } while (f || b);
            
            // Renumber labels so they start at zero and are continuous.
            // This also counts the number of labels.
            int i     = 0;
            // Starting at -1 skips background, since nextLabel only returns values above its
            // argument.
            int label = -1;
            while(true)
            {
                // Labels are visited in ascending order and i never exceeds label, so value i is
                // unused and renaming cannot merge components. Each step rescans the whole image
                // once per label.
                label = nextLabel(label, labelImage);
                if (label == Integer.MAX_VALUE)
                    break;
                else
                {
                    // If the current label value is different from the desired one,
                    // then set all image values with this value to the desired one.
                    if (i != label)
                        for (int x = 0; x < m; x++)
                            for (int y = 0; y < n; y++)
                                if (labelImage[x][y]==label)
                                    labelImage[x][y]=i;
                    i++;
                }
            }
            recentLabelCount = i;
        }
        
        // Sort labels in descending order of size.
        labelImage       = sortLabels(labelImage,recentLabelCount);
        
        // Store calculated values.
        recentLabelImage = labelImage;
    }
    
    /**
     * Number of labels found by the most recent labeling.
     * @return 
     */
    public int getLabelCount()
    {
        return recentLabelCount;
    }
    
    /**
     * Binary image of the pixels carrying a label.
     * @param label
     * @return 
     */
    public boolean[][] get(int label)
    {
        // Passing -1 gives the background mask.
        return get(recentLabelImage, label);
    }
    
    /**
     * Number of pixels carrying a label.
     * @param label
     * @return 
     */
    public int getLabelSize(int label)
    {
        return labelSize(recentLabelImage, label);
    }
    
    /*
     *  INTERNAL FUNCTIONS
     */

    /**
     * Initialize each image pixel to number of a connected component
     * @param labelImage
     * @param image
     * @return
     */
    private boolean firstPass(int[][] labelImage, boolean[][] image)
    {
        int      m          = image.length;
        int      n          = image[0].length;
        
        int      labelCount = 0;
        boolean  changed    = false;

        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                if (image[i][j])
                {
                    // Pixels are labelled in raster order, so only neighbours above and to the
                    // left can already hold a label. The others are still -1 and ignored.
                    labelCount = newLabel(labelCount, labelImage, image, i, j);
                    changed    = true;
                }

        return changed;
    }

    /**
     * Propagate minimum labels forwards.
     * @param labelImage
     */
    private boolean passForward(int[][] labelImage)
    {
        int      m          = labelImage.length;
        int      n          = labelImage[0].length;
        
        boolean  changed    = false;

        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                if (labelImage[i][j] >= 0)
                    changed |= relabel(labelImage, i, j);

        return changed;
    }

    /**
     * Propagate minimum labels backwards.
     * @param labelImage
     */
    private boolean passBackward(int[][] labelImage)
    {
        int      m          = labelImage.length;
        int      n          = labelImage[0].length;
        
        boolean  changed    = false;

        for (int i = m-1; i >= 0; i--)
            for (int j = n-1; j >= 0; j--)
                if (labelImage[i][j] >= 0)
                    changed |= relabel(labelImage, i, j);

        return changed;
    }

    /**
     * Assign a pixel the smallest label of its labeled neighbours,
     * or the next new label if there is none.
     * @param label
     * @param labelImage
     * @param image
     * @return The next unused label.
     */
    private int newLabel(int     label,
                         int[][] labelImage,
                         boolean[][] image,
                         int     x,
                         int     y)
    {
        int      m          = labelImage.length-1;
        int      n          = labelImage[0].length-1;
        
        // Here x is the row and y the column. A neighbour flagged from the binary image counts
        // only once its label is 0 or more.
        boolean pN  = (x > 0) ? image[x-1][y] : false;
        boolean pE  = (y < n) ? image[x][y+1] : false;
        boolean pS  = (x < m) ? image[x+1][y] : false;
        boolean pW  = (y > 0) ? image[x][y-1] : false;
        boolean pNE = (connectivity == Connectivity.EIGHT_CONNECTED) 
                      && (x > 0) && (y < n) ? image[x-1][y+1] : false;
        boolean pSE = (connectivity == Connectivity.EIGHT_CONNECTED)
                      && (x < m) && (y < n) ? image[x+1][y+1] : false;
        boolean pSW = (connectivity == Connectivity.EIGHT_CONNECTED)
                      && (x < m) && (y > 0) ? image[x+1][y-1] : false;
        boolean pNW = (connectivity == Connectivity.EIGHT_CONNECTED)
                      && (x > 0) && (y > 0) ? image[x-1][y-1] : false;

        // Find smallest label value of neighbours.
        int  minLabel = label;
        int  i        = -1;
        if (pN && (i = labelImage[x-1][y]) >= 0 && i < minLabel)
            minLabel = i;
        if (pE && (i = labelImage[x][y+1]) >= 0 && i < minLabel)
            minLabel = i;
        if (pS && (i = labelImage[x+1][y]) >= 0 && i < minLabel)
            minLabel = i;
        if (pW && (i = labelImage[x][y-1]) >= 0 && i < minLabel)
            minLabel = i;
        if (pNE && (i = labelImage[x-1][y+1]) >= 0 && i < minLabel)
            minLabel = i;
        if (pSE && (i = labelImage[x+1][y+1]) >= 0 && i < minLabel)
            minLabel = i;
        if (pSW && (i = labelImage[x+1][y-1]) >= 0 && i < minLabel)
            minLabel = i;
        if (pNW && (i = labelImage[x-1][y-1]) >= 0 && i < minLabel)
            minLabel = i;

        // Update image and label value.
        labelImage[x][y] = minLabel;
        // minLabel starts at the next unused label, so any labelled neighbour beats it, and a new
        // label is consumed only when there is none. For example, the first foreground pixel gets
        // 0 and the count becomes 1.
        if (minLabel == label)
            return label+1;
        else
            return label;
    }

    /**
     * Replace a pixel's label with the smallest label of its neighbours.
     * @param labelImage
     * @param x
     * @param y
     * @return Whether the label changed.
     */
    private boolean relabel(int[][] labelImage, int x, int y)
    {
        int     m          = labelImage.length-1;
        int     n          = labelImage[0].length-1;
        
        // After the first pass, a label of 0 or more marks a foreground neighbour.
        boolean pN  = (x > 0) ? labelImage[x-1][y] >= 0 : false;
        boolean pE  = (y < n) ? labelImage[x][y+1] >= 0 : false;
        boolean pS  = (x < m) ? labelImage[x+1][y] >= 0 : false;
        boolean pW  = (y > 0) ? labelImage[x][y-1] >= 0 : false;
        boolean pNE = (connectivity == Connectivity.EIGHT_CONNECTED)
                      && (x > 0) && (y < n) ? labelImage[x-1][y+1] >= 0 : false;
        boolean pSE = (connectivity == Connectivity.EIGHT_CONNECTED)
                      && (x < m) && (y < n) ? labelImage[x+1][y+1] >= 0 : false;
        boolean pSW = (connectivity == Connectivity.EIGHT_CONNECTED)
                      && (x < m) && (y > 0) ? labelImage[x+1][y-1] >= 0 : false;
        boolean pNW = (connectivity == Connectivity.EIGHT_CONNECTED)
                      && (x > 0) && (y > 0) ? labelImage[x-1][y-1] >= 0 : false;

        // Find smallest label value of neighbours.
        int     label   = labelImage[x][y];
        int     minVal  = label;
        int     i       = -1;
        boolean changed = false;
        // Each test is strict, so changed is true only when the label actually drops. The smallest
        // value found is kept.
        if (pN && (i = labelImage[x-1][y]) < minVal)
        {
           minVal  = i;
           changed = true;
        }
        if (pE && (i = labelImage[x][y+1]) < minVal)
        {
           minVal  = i;
           changed = true;
        }
        if (pS && (i = labelImage[x+1][y]) < minVal)
        {
           minVal  = i;
           changed = true;
        }
        if (pW && (i = labelImage[x][y-1]) < minVal)
        {
           minVal  = i;
           changed = true;
        }
        if (pNE && (i = labelImage[x-1][y+1]) < minVal)
        {
           minVal  = i;
           changed = true;
        }
        if (pSE && (i = labelImage[x+1][y+1]) < minVal)
        {
           minVal  = i;
           changed = true;
        }
        if (pSW && (i = labelImage[x+1][y-1]) < minVal)
        {
           minVal  = i;
           changed = true;
        }
        if (pNW && (i = labelImage[x-1][y-1]) < minVal)
        {
           minVal  = i;
           changed = true;
        }

        // Update image and label value.
        if (changed)
           labelImage[x][y] = minVal;

        return changed;
    }

    /**
     * Returns the next label in use.
     * @param label
     * @param labelImage
     * @return The smallest label greater than label in the label image,
     *         or Integer.MAX_VALUE if there is none.
     */
    private static int nextLabel(int label, int[][] labelImage)
    {
        int      m          = labelImage.length;
        int      n          = labelImage[0].length;
        
        // Integer.MAX_VALUE means no label is left. Real labels stay far below it, since there are
        // at most m*n of them.
        int      nextLabel = Integer.MAX_VALUE;

        // For each point in the image.
        for ( int i = 0; i < m; i++)
            for ( int j = 0; j < n; j++)
            {
                // Determine if the label x is smaller than the current smallest label.
                int x=labelImage[i][j];
                if(x<nextLabel && x>label) nextLabel=x;
            }

        // Return the next label.
        return nextLabel; 
    }
    
    /**
     * Get sub-image according to a label value.
     * @param labelImage
     * @param labelIndex
     * @return
     */
    private static boolean[][] get(int[][] labelImage, int labelIndex)
    {
        int         m          = labelImage.length;
        int         n          = labelImage[0].length;
        
        // Initialize new image.
        boolean[][] image      = new boolean[m][n];
        
        // Extract image.
        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                if (labelImage[i][j] == labelIndex)
                    image[i][j] = true;
                else
                    image[i][j] = false;

        // Return the extracted image.
        return image;
    }
    
    /**
     * Compute the size of a particular label component.
     * @param labelImage
     * @param labelIndex
     * @return 
     */
    private static int labelSize(int[][] labelImage, int labelIndex)
    {
        int m          = labelImage.length;
        int n          = labelImage[0].length;
        
        int size       = 0;
        
        // Count pixels with this label.
        for (int i = 0; i < m; i++)
            for (int j = 0; j < n; j++)
                if (labelImage[i][j] == labelIndex)
                    size++;
        
        // Return the size.
        return size;
    }
    
    /*
     *  INTERNAL CLASSES
     */
    
    private static class LabelSize
    {
        /**
         * index is the label before sorting and size is its pixel count.
         */
        int index;
        int size;
        
        LabelSize(int i, int s)
        {
            index = i;
            size = s;
        }
    }
    
    /**
     * Create a new label image whose labels are arranged in
     * descending order of size.
     * @param labelImage
     * @param labelCount
     */
    private static int[][] sortLabels(int[][] labelImage, int labelCount)
    {
        // Create list of labels and their sizes.
        LabelSize[] labelSizes = new LabelSize[labelCount];
        for (int k = 0; k < labelCount; k++)
        {
            int size = labelSize(labelImage,k);
            labelSizes[k] = new LabelSize(k,size);
        }
        
        // Order the list based on descending size.
        Comparator<LabelSize> c = new Comparator<LabelSize>()
        {
            @Override
            public int compare(LabelSize l1, LabelSize l2)
            {
                if (l1.size > l2.size)
                    return -1;
                else if (l1.size < l2.size)
                    return 1;
                else
                    return 0;
            }
        };
        // Arrays.sort on objects is stable, so equally sized components keep their ascending label
        // order.
        Arrays.sort(labelSizes,c);
        
        // Re-code labels according to this ordering by
        // creating a new label image.
        int m = labelImage.length;
        int n = labelImage[0].length;
        int[][] newLabelImage = new int[m][n];
        
        // Set all label image values to missing.
        for (int x = 0; x < m; x++)
            for (int y = 0; y < n; y++)
                newLabelImage[x][y] = -1;
        
        // With a label count of 0, the result is all background.
        for (int label = 0; label < labelCount; label++)
        {
            // Find the new label index for the current label.
            int newLabel;
            // A label's position in the sorted array becomes its new value, so the largest
            // component becomes 0.
            for (newLabel = 0; newLabel < labelCount; newLabel++)
                if (label == labelSizes[newLabel].index)
                    break;
            if (newLabel < labelCount)
                // Set all image values with this value to the desired one.
                for (int x = 0; x < m; x++)
                    for (int y = 0; y < n; y++)
                        if (labelImage[x][y]==label)
                            newLabelImage[x][y]=newLabel;
        }
        
        return newLabelImage;
    }
}
