/*
 * Checks the image helpers on small hand-made inputs: the convex hull of points including inner
 * and repeated ones, Otsu's threshold on very large counts, component labelling order, and opening
 * and closing with a circular mask.
 */
package elrivik.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImageTest
{
    @Test
    void convexHullOfASquareWithInnerPointsIsItsCorners()
    {
        List<Point2D.Double> points = new ArrayList<Point2D.Double>();
        // Thirty grid points with x from 1 to 8.5 and y from 1 to 7.8, all strictly inside the
        // square.
        for (int i = 0; i < 30; i++)
            points.add(new Point2D.Double(1 + i % 6 * 1.5, 1 + i / 6 * 1.7));
        List<Point2D.Double> corners = List.of(new Point2D.Double(0, 0), new Point2D.Double(10, 0),
                new Point2D.Double(10, 10), new Point2D.Double(0, 10));
        // The corners go into the middle of the list, so the hull must not depend on where they
        // appear.
        points.addAll(10, corners);
        
        List<Point2D.Double> hull = GrahamScan.convexHull(points);
        assertEquals(4, hull.size(), hull.toString());
        assertTrue(hull.containsAll(corners), hull.toString());
        
        // A point given more than once.
        Point2D.Double p = new Point2D.Double(5, 1);
        // Three copies of one point and one other point; the timeout turns a scan that never ends
        // on them into a failure instead of a hang.
        List<Point2D.Double> repeated = List.of(p, new Point2D.Double(1, 0), p, p);
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> GrahamScan.convexHull(repeated)).containsAll(repeated));
    }
    
    @Test
    void otsuThresholdOfAPhotoSizedHistogram()
    {
        // 14 million pixels in three grey levels.
        int[] histogram = new int[256];
        // Sums such as 5000000 * 250 * 250 lie far beyond the int range.
        histogram[40] = 6000000;
        histogram[220] = 3000000;
        histogram[250] = 5000000;
        // Any threshold from 40 to 219 splits off level 40, whose between-class variance, about
        // 9674, beats about 5166 for splitting off 250; the test expects the top of that range.
        assertEquals(219, Otsu.computeThreshold(histogram));
    }
    
    @Test
    void labelerCountsComponentsLargestFirst()
    {
        boolean[][] image = new boolean[6][8];
        // A lone pixel and a 2 x 4 block of 8 pixels, not touching.
        image[1][1] = true;
        for (int x = 3; x < 7; x++)
            image[4][x] = image[5][x] = true;
        
        Labeler labeler = new Labeler();
        labeler.label(image);
        assertEquals(2, labeler.getLabelCount());
        // Label 0 is the block, so label 1 must be the lone pixel.
        assertEquals(8, labeler.getLabelSize(0));
        assertTrue(labeler.get(1)[1][1]);
    }
    
    @Test
    void openingDropsSpecksAndClosingFillsHoles()
    {
        // A 16 x 16 square from 7 to 22 with a one-pixel hole at its centre and a speck at (3, 3).
        boolean[][] image = new boolean[30][30];
        for (int y = 7; y < 23; y++)
            for (int x = 7; x < 23; x++)
                image[y][x] = true;
        image[15][15] = false;
        image[3][3] = true;
        
        MorphologicMask mask = new CircleMask(2);
        boolean[][] opened = mask.dilate(mask.erode(image));
        boolean[][] closed = mask.erode(mask.dilate(image));
        assertFalse(opened[3][3]);
        // The square's top edge survives the opening, while the speck, smaller than the mask, does
        // not.
        assertTrue(opened[7][15]);
        assertTrue(closed[15][15]);
        // Closing fills the hole without growing the square past its edge.
        assertFalse(closed[6][15]);
    }
}
