/*
 * Checks contour building on synthetic depths. One test surveys a bowl-shaped lake through
 * DepthMap and compares rings, centre depth and behaviour after release with the exact formula.
 * Two tests feed small hand-made grids to ContourExtractor and check where crossings and extreme
 * points land in the transformed coordinates.
 */
package ru.telvevan.androidclient.maps.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;

@RunWith(RobolectricTestRunner.class)
public class DepthMapTest {
    static final LatLng CENTRE = new LatLng(55, 37);
    /**
     * DLAT is 5 m expressed in degrees of latitude, at 111320 m per degree. DLON divides by cos
     * 55°, so a step east is also about 5 m. The 25 × 25 survey grid therefore spans ±60 m,
     * matching R.
     */
    static final double R = 60, MAX = 10, DLAT = 5 / 111320.0, DLON = DLAT / Math.cos(Math.toRadians(55));

    /** A round lake 60 m across its radius, 10 m deep in the middle: depth = 10 (1 - r²/R²). */
    static double trueDepth(double r) {
        return MAX * (1 - r * r / (R * R));
    }

    @Test
    public void surveyGivesContoursAtLevelsAndDepthInside() {
        List<DepthPoint> survey = new ArrayList<>();
        // Grid points farther than R from the centre are dropped, so every sample lies inside the
        // lake.
        for (int i = -12; i <= 12; i++)
            for (int j = -12; j <= 12; j++) {
                LatLng p = new LatLng(55 + i * DLAT, 37 + j * DLON);
                double r = p.distanceTo(CENTRE);
                if (r <= R) survey.add(new DepthPoint(1, p.getLatitude(), p.getLongitude(), trueDepth(r)));
            }
        // as the depth map screens drive it: one batch per map of the session, 16 levels of maxDepth*i/15
        DepthMap depthMap = new DepthMap(Collections.singletonList(survey), 0);
        for (int i : new int[] {3, 12}) {
            ContourResult result = depthMap.buildTile(i, 15);
            // This solves trueDepth(r) = level for r, with level = MAX·i/15. For i = 3 the level
            // is 2 m and the ring has r = 60·√0.8 ≈ 53.7 m; for i = 12 the level is 8 m and r =
            // 60·√0.2 ≈ 26.8 m. The 6 m tolerance is a little over one 5 m survey step.
            double ring = R * Math.sqrt(1 - (MAX * i / 15) / MAX);
            assertFalse(result.getPolygons().isEmpty());
            for (LatLng p : result.getPolygons().get(0).getOuterPoints())
                assertEquals("level " + i, ring, p.distanceTo(CENTRE), 6);
        }
        assertEquals(MAX, depthMap.depthAt(CENTRE), 0.3);
        // A point 3 DLON east is about 15 m out, so the expected depth is 10·(1 - 225/3600) =
        // 9.375 m.
        assertEquals(trueDepth(15), depthMap.depthAt(new LatLng(55, 37 + 3 * DLON)), 0.3);
        depthMap.release();
        // After release, depthAt gives a negative value rather than a depth.
        assertTrue(depthMap.depthAt(CENTRE) < 0);
    }

    /** Level 1 around a sample of 3 among samples of -1: each crossing lies half way along its edge. */
    @Test
    public void crossingBetweenSamplesOfOppositeSignLiesAtTheLevel() {
        // Along each edge from -1 to 3, level 1 sits at fraction (1 - (-1))/(3 - (-1)) = 0.5. The
        // four crossings are therefore (1,2), (3,2), (2,1) and (2,3), each at taxicab distance 1
        // from (2,2).
        double[][] grid = new double[5][5];
        for (double[] row : grid) Arrays.fill(row, -1);
        grid[2][2] = 3;
        ContourResult result = new ContourExtractor(grid).extractContours(1).transformAll(0, 0, 1, 0);
        List<LatLng> ring = result.getPolygons().get(0).getOuterPoints();
        assertEquals(4, ring.size());
        for (LatLng p : ring)
            assertEquals(p.toString(), 1, Math.abs(p.getLatitude() - 2) + Math.abs(p.getLongitude() - 2), 1e-9);
    }

    /** All values are negative; the box's first cell (1,1) holds its lowest and the centre its highest. */
    @Test
    public void extremePointsOfNegativeValuesLieWhereTheValuesAre() {
        double[][] grid = new double[5][5];
        for (double[] row : grid) Arrays.fill(row, -5);
        grid[1][1] = -6;
        grid[2][2] = -1;
        // Level -4 lies between the background -5 and the centre -1. The expected points are
        // exactly the lowest cell and the highest cell at their own grid positions.
        ContourResult result = new ContourExtractor(grid).extractContours(-4).transformAll(0, 0, 1, 0);
        assertEquals(new HashSet<>(Arrays.asList(new LatLng(1, 1), new LatLng(2, 2))), new HashSet<>(result.getPoints()));
    }
}
