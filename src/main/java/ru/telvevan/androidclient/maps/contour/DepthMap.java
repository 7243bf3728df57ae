package ru.telvevan.androidclient.maps.contour;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;

public class DepthMap {
	private DepthInterpolator interpolator;

	public DepthMap(List<DepthPoint> values) {
		PolygonZone polygon = new PolygonZone(values);
		interpolator = new DepthInterpolator(polygon);
	}

	public DepthMap(List<List<DepthPoint>> measures, int integerFactor) {
		// Copied so that remove does not alter the caller's list. An empty list makes remove(-1)
		// throw.
		List<List<DepthPoint>> batches = new ArrayList<>(measures);
		// The last batch forms the base polygon; the others are added in reverse order.
		PolygonZone polygon = new PolygonZone(batches.remove(batches.size() - 1));
		Collections.reverse(batches);
		polygon.addBatches(batches);
		interpolator = new DepthInterpolator(polygon);
	}

	/**
	 * Releases internal resources
	 */
	public void release() {
		try {
			interpolator.release();
		} catch (Exception ex) {
		}
		interpolator = null;
	}

	/**
	 * Approximates the depth value in a given coordinate. Return -1 if depth is unknown.
	 */
	public double depthAt(LatLng coordinate) {
		try {
			return interpolator.valueAt(coordinate);
		} catch (Exception ex) {
			// Any failure, including a call after release, yields -1: the depth is unknown.
			return -1;
		}
	}

	/**
	 * Extract segments for contour tile
	 */
	public ContourResult buildTile(int width, int height) {
		return interpolator.buildTile(width, height);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

}
