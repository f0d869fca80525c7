/*
 * Picks a grey-level threshold from a histogram of at least 256 bins by Otsu's method. It first
 * totals pixel count and weighted intensity, then tries each split of bins 0..i against the rest,
 * for i from 1 to 254, and keeps the split with the largest between-class variance.
 */
package elrivik.image;

/**
 * A utility class specifying Otsu's method for
 * automatically determining image thresholds.
 */
public final class Otsu
{
    /**
     * Hidden constructor.
     */
    private Otsu() { }
    
    /**
     * Threshold calculation using Otsu's method. Assumes an bi-modal histogram.
     * @param histogram
     * @return 
     */
    public static int computeThreshold(int[] histogram)
    {
        final int NUMBER_OF_BINS = 256;
        
        int total    = 0;
        long sum     = 0;
        int i        = 0;
        long sumB    = 0;
        // Bin 0 starts the background weight; sumB can start at zero because bin 0 adds nothing to
        // the weighted sum.
        int wB       = histogram[0];
        int wF       = 0;
        
        double maxVariance   = 0;
        int    threshold     = 0;
        double varianceBetween;
        
        for (i = 0; i < NUMBER_OF_BINS; i++)
        {
                sum += (long)i * histogram[i];
                total += histogram[i];
        }

        for (i = 1; i < NUMBER_OF_BINS - 1; i++)
        {
                sumB += ((long)i * histogram[i]);
                wB += histogram[i];
                wF = total - wB;

                double denom = (double)wB * wF;
                if (denom != 0.0)
                {
                        // num equals (wB*sum - total*sumB)/total, so num squared over wB*wF is the
                        // between-class variance divided by total squared, with its peak at the
                        // same bin.
                        double num = (double)wB / total * sum - sumB;
                        varianceBetween = num * num / denom;
                } 
                else
                {
                        varianceBetween = 0.0;
                }

                // Ties move the threshold to the later bin; an all-zero histogram returns 254.
                if (varianceBetween >= maxVariance)
                {
                        maxVariance = varianceBetween;
                        threshold = i;
                }
        }

        return threshold;
    }
}
