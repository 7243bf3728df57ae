/*
 * Extracts contour outlines at one level from a grid whose samples are read at even row and column
 * indices, with each crossing between two samples two apart stored at the index between them.
 * extractContours resets the work arrays. interpolateEdges then records where the level falls
 * between samples. buildPolygons walks connected crossings into point runs, and findExtremePoints
 * picks the lowest and highest grid cell inside each run's bounding box. Tracing consumes
 * crossings and leaves side flags, so the arrays have to be reset before every extraction.
 */
package ru.telvevan.androidclient.maps.contour;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import math.geom2d.Box2D;
import math.geom2d.Point2D;
import math.geom2d.polygon.SimplePolygon2D;

public class ContourExtractor {

    /**
     * Same shape as grid; -1 means no crossing, otherwise the fraction of the way from the
     * lower-index sample to the other where the level is reached. Tracing sets each visited entry
     * back to -1.
     */
    private double[][] crossings;
    /**
     * -1 means no flag; 1, 4, 16 or 64 name the up, right, down or left side, and neighborMask
     * then refuses all three moves toward that side from this cell. Only the saddle branches of
     * nextDirection set it.
     */
    private int[][] edgeFlags;
    private double[][] grid;
    private int rows;
    private int cols;

    ContourExtractor(double[][] grid) {
        this.grid = grid;
        rows = grid.length;
        cols = grid[0].length;

        findMax(grid);
    }

    private void findMax(double[][] grid) {
        double max = 0;
        for (int row_n = 0; row_n < rows; row_n++) {
            for (int col_n = 0; col_n < cols; col_n++) {
                max = Math.max(max, grid[row_n][col_n]);
            }
        }
    }

    /**
     * Walks from (row, col), adding each crossing not yet consumed and consuming it, until
     * nextDirection reports no neighbour left. Direction bits: 1 up two rows, 2 up-right, 4 right
     * two columns, 8 down-right, 16 down two, 32 down-left, 64 left two, 128 up-left.
     */
    private List<Point2D> traceBoundary(int row, int col, double threshold) {

        double posi;
        double posj;
        int direction;

        List<Point2D> res = new ArrayList<>();
        do {
            if (crossings[row][col] != -1) {
                // An even column means the two samples are two rows apart, so the fraction shifts
                // the row: row 3 with fraction 0.25 gives y = 2 + 0.5 = 2.5.
                if (col % 2 == 0) {
                    posj = col;
                    posi = (row - 1) + crossings[row][col] * 2;
                } else {
                    posi = row;
                    posj = (col - 1) + crossings[row][col] * 2;
                }

                // x is the column position and y the row position.
                Point2D p = new Point2D(posj, posi);
                res.add(p);
                crossings[row][col] = -1;
            }

            direction = nextDirection(row, col, threshold);

            if (direction == 0)
                break;

            // 8, 16 and 32 move down one row and 16 takes a second step below; 1, 2 and 128 move
            // up one and 1 takes a second step above.
            if (direction > 4 && direction < 64)
                row += 1;

            if (direction < 4 || direction > 64)
                row += -1;

            if (direction == 1)
                row += -1;

            if (direction == 16)
                row += 1;

            // In the same way 2, 4 and 8 move right one column, with 4 moving twice; 32, 64 and
            // 128 move left one, with 64 moving twice.
            if (direction > 1 && direction < 16)
                col += 1;

            if (direction > 16)
                col += -1;

            if (direction == 4)
                col += 1;

            if (direction == 64)
                col += -1;

        } while (true);

        return res;
    }

    private List<SimplePolygon2D> buildPolygons(double threshold) {
        List<SimplePolygon2D> polygons = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (crossings[i][j] != -1) {
                    // The first trace consumes the start crossing and one branch. The second
                    // starts from the same cell but can only leave by unconsumed neighbours, so it
                    // returns the other branch without the start point. Reversing the first and
                    // appending the second gives one ordered run from end to end.
                    List<Point2D> l1 = traceBoundary(i, j, threshold);
                    Collections.reverse(l1);
                    l1.addAll(traceBoundary(i, j, threshold));

                    polygons.add(new SimplePolygon2D(l1));
                }
            }
        }
        return polygons;
    }

    /**
     * Returns one direction bit taken from neighborMask, or 0 when no unconsumed neighbour is
     * left.
     */
    private int nextDirection(int y, int x, double threshold) {
        int direction;
        int mask = neighborMask(y, x);

        // ambiguous configurations are resolved by the grid values around the crossing
        switch (mask) {
            // These three-bit masks are the saddle cases. One of the two outer bits is chosen, and
            // the cell it leads to is flagged with the side whose moves that cell will then
            // refuse; for example, 64 blocks 32, 64 and 128 there.
            case 8 + 16 + 32:
                if (((grid[y][x - 1] >= threshold) == (grid[y + 1][x] >= threshold))) {
                    edgeFlags[y + 1][x + 1] = 64;
                    direction = 8;
                } else {
                    edgeFlags[y + 1][x - 1] = 4;
                    direction = 32;
                }
                break;
            case 2 + 4 + 8:
                if (((grid[y][x + 1] >= threshold) == (grid[y + 1][x] >= threshold))) {
                    edgeFlags[y - 1][x + 1] = 16;
                    direction = 2;
                } else {
                    edgeFlags[y + 1][x + 1] = 1;
                    direction = 8;
                }
                break;
            case 32 + 64 + 128:
                if (((grid[y][x - 1] >= threshold) == (grid[y + 1][x] >= threshold))) {
                    edgeFlags[y - 1][x - 1] = 16;
                    direction = 128;
                } else {
                    edgeFlags[y + 1][x - 1] = 1;
                    direction = 32;
                }
                break;
            case 1 + 2 + 128:
                if (((grid[y][x - 1] >= threshold) == (grid[y - 1][x] >= threshold))) {
                    edgeFlags[y - 1][x + 1] = 64;
                    direction = 2;
                } else {
                    edgeFlags[y - 1][x - 1] = 4;
                    direction = 128;
                }
                break;
            default:
                // highest set bit of the mask, or the mask itself when no bit is set
                direction = mask;
                // Example: mask 2 + 8 = 10 fails for 128, 64, 32 and 16 and stops at 8; mask 0
                // never matches and stays 0, which ends the trace.
                int n = 7;
                do {
                    if (mask >= Math.pow(2, n)) {
                        direction = (int) Math.pow(2, n);
                        break;
                    }
                    n--;
                } while (n >= 0);
                break;
        }
        return direction;
    }


    // bit mask of the neighbouring crossings that may continue the contour
    private int neighborMask(int y, int x) {

        // Diagonal neighbours are always checked. The two-step moves are checked only from cells
        // of matching parity: up and down from odd columns, left and right from odd rows.
        // crossingAt reports -1 off the grid, so border cells just lose those bits.
        int marker = 0;

        if (edgeFlags[y][x] != 4 && edgeFlags[y][x] != 1 && crossingAt(y - 1, x + 1) > -1)
            marker += 2;

        if (edgeFlags[y][x] != 4 && edgeFlags[y][x] != 16 && crossingAt(y + 1, x + 1) > -1)
            marker += 8;

        if (edgeFlags[y][x] != 64 && edgeFlags[y][x] != 16 && crossingAt(y + 1, x - 1) > -1)
            marker += 32;

        if (edgeFlags[y][x] != 64 && edgeFlags[y][x] != 1 && crossingAt(y - 1, x - 1) > -1)
            marker += 128;

        if (x % 2 == 1 && edgeFlags[y][x] != 1 && crossingAt(y - 2, x) > -1)
            marker += 1;

        if (y % 2 == 1 && edgeFlags[y][x] != 4 && crossingAt(y, x + 2) > -1)
            marker += 4;

        if (x % 2 == 1 && edgeFlags[y][x] != 16 && crossingAt(y + 2, x) > -1)
            marker += 16;

        if (y % 2 == 1 && edgeFlags[y][x] != 64 && crossingAt(y, x - 2) > -1)
            marker += 64;

        return marker;
    }

    /**
     * For each polygon, scans the grid over the rounded half-open box [minx, maxx) by [miny, maxy)
     * and adds the positions of the smallest and largest value as (column, row) points. Ties keep
     * the first cell found in row-major order. If an index falls outside the grid, the remaining
     * polygons are skipped and the points gathered so far are returned.
     */
    private Set<Point2D> findExtremePoints(List<SimplePolygon2D> polygons) {

        Set<Point2D> res = new HashSet<>();

        try {
            for( SimplePolygon2D polygon : polygons ){

                Box2D bb = polygon.boundingBox();

                int maxx = (int) Math.round(bb.getMaxX());
                int minx = (int) Math.round(bb.getMinX());
                int maxy = (int) Math.round(bb.getMaxY());
                int miny = (int) Math.round(bb.getMinY());

                double x_max = 0;
                double y_max = 0;
                double max = Double.NEGATIVE_INFINITY;

                double x_min = 0;
                double y_min = 0;
                double min = -1;

                for (int i = miny; i < maxy; i++) {
                    for (int j = minx; j < maxx; j++) {

                        double z = grid[i][j];

                        if(min == -1) { min = z; y_min = i; x_min = j; }
                        
                        if (min > z) {
                            y_min = i;
                            x_min = j;
                            min = z;
                        }

                        if (max < z) {
                            y_max = i;
                            max = z;
                            x_max = j;
                        }
                    }
                }

                res.add(new Point2D(x_min, y_min));
                res.add(new Point2D(x_max, y_max));
            }
        }catch (ArrayIndexOutOfBoundsException e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Bounds-checked read that reports no crossing outside the grid.
     */
    private double crossingAt(int i, int j) {
        if ((i < 0 || i >= rows) || (j < 0 || j >= cols)) {
            return -1;
        }
        return crossings[i][j];
    }

    private void allocateArrays() {
        // Both arrays start at -1 everywhere, meaning no crossing and no side flag.
        edgeFlags = (int[][]) Array.newInstance(int.class, rows, cols);
        crossings = (double[][]) Array.newInstance(double.class, rows, cols);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                crossings[i][j] = -1;
                edgeFlags[i][j] = -1;
            }
        }
    }

    /**
     * Compares every even-index sample with the one two columns right and the one two rows down.
     * Only when exactly one of a pair is at or above the level is the linear fraction stored in
     * the cell between them. For example, samples 2 and 6 at level 3 give (3 - 2) / (6 - 2) =
     * 0.25. The XOR ensures the two values differ, so the division is never by zero.
     */
    private void interpolateEdges(double threshold) {
        for (int i = 0; i < rows; i += 2) {
            for (int j = 0; j < cols; j += 2) {


                if (j < cols - 2) {

                    if ((grid[i][j] >= threshold) ^ (grid[i][j + 2] >= threshold)) {
                        crossings[i][j + 1] = (threshold - grid[i][j]) / (grid[i][j + 2] - grid[i][j]);
                    }
                }
                if (i < rows - 2) {
                    if ((grid[i][j] >= threshold) ^ (grid[i + 2][j] >= threshold)) {
                        crossings[i + 1][j] = (threshold - grid[i][j]) / (grid[i + 2][j] - grid[i][j]);
                    }
                }

            }
        }
    }

    /**
     * Any index outside the grid gives -1, which looks the same as a stored -1.
     */
    public double getValue(int row, int col){

        if (row >= 0 && col >= 0 && row < rows && col < cols){
            return grid[row][col];
        }

        return -1;

    }

    /**
     * The steps run in this order because each reads what the previous one wrote; allocateArrays
     * clears the crossings and flags left by an earlier run.
     */
    ContourResult extractContours(double level) {
        allocateArrays();
        interpolateEdges(level);
        List<SimplePolygon2D> polygons = buildPolygons(level);
        Set<Point2D> extremes = findExtremePoints(polygons);

        return new ContourResult(polygons, extremes);
    }
}
