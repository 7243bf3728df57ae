package ru.telvevan.androidclient.maps.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;

@RunWith(RobolectricTestRunner.class)
public class DepthMapTest {
    static final LatLng CENTRE = new LatLng(55, 37);
    static final double R = 60, MAX = 10, DLAT = 5 / 111320.0, DLON = DLAT / Math.cos(Math.toRadians(55));

    /** A round lake 60 m across its radius, 10 m deep in the middle: depth = 10 (1 - r²/R²). */
    static double trueDepth(double r) {
        return MAX * (1 - r * r / (R * R));
    }

    @Test
    public void surveyGivesContoursAtLevelsAndDepthInside() {
        List<DepthPoint> survey = new ArrayList<>();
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
            double ring = R * Math.sqrt(1 - (MAX * i / 15) / MAX);
            assertFalse(result.getPolygons().isEmpty());
            for (LatLng p : result.getPolygons().get(0).getOuterPoints())
                assertEquals("level " + i, ring, p.distanceTo(CENTRE), 6);
        }
        assertEquals(MAX, depthMap.depthAt(CENTRE), 0.3);
        assertEquals(trueDepth(15), depthMap.depthAt(new LatLng(55, 37 + 3 * DLON)), 0.3);
        depthMap.release();
        assertTrue(depthMap.depthAt(CENTRE) < 0);
    }
}
