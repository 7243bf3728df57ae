/*
 * Turns a triangulated set of depth samples into a regular depth grid and answers point and
 * contour queries from it. The constructor runs in a fixed order: samples and maximum depth, then
 * bounds and cell size, then the grid, because the grid size and every coordinate-to-index mapping
 * depend on rows, cols, cellSize and margin. Grid nodes start negative, meaning unknown. Triangles
 * fill the nodes they contain, then nodes near boundary segments take values interpolated along
 * the closest segment, then nodes near samples take the sample depth. The filled grid goes into a
 * ContourExtractor that serves valueAt and buildTile.
 */
package ru.telvevan.androidclient.maps.contour;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

import ru.telvevan.androidclient.maps.contour.triangulation.Edge;
import ru.telvevan.androidclient.maps.contour.triangulation.Point2D;
import ru.telvevan.androidclient.maps.contour.triangulation.Triangle;
import ru.telvevan.androidclient.maps.repository.depth.DepthPoint;

public class DepthInterpolator {
	private ContourExtractor grid;
	private int rows, cols;
	/**
	 * Grid spacing in degrees; computeBounds may enlarge it so the grid stays near two million
	 * cells.
	 */
	private double cellSize = 0.000015;
	/**
	 * Padding around the sample bounds: index = (coordinate - min + margin) / cellSize, and node
	 * coordinate = min + index * cellSize - margin.
	 */
	private double margin;
	private double minLatitude, minLongitude;

	private PolygonZone triangulation;
	private List<DepthPoint> samples;
	private double maxValue;

	public DepthInterpolator(PolygonZone polygon) {
		triangulation = polygon;
		samples = polygon.toSamples();
		maxValue = computeMaxValue();
		computeBounds();
		buildGrid();
	}

	private void buildGrid() {
		double[][] z = interpolateGrid();
		grid = new ContourExtractor(z);
	}

	private double[][] interpolateGrid() {
		double[][] z = new double[0][0];
		try {
			z = new double[rows + 1][cols + 1];
			for (int row = 0; row <= rows; row++) {
				for (int col = 0; col <= cols; col++) {
					// A small negative value marks a node as not yet filled; the triangle and edge
					// passes only write nodes still below zero.
					z[row][col] = -0.0000001;
				}
			}
			for (Triangle t : triangulation.getTriangles()) {
				if (!t.isValid()) {
					continue;
				}
				double minLon = Math.min(t.third.x, Math.min(t.first.x, t.second.x));
				double maxLon = Math.max(t.third.x, Math.max(t.first.x, t.second.x));
				double minLat = Math.min(t.third.y, Math.min(t.first.y, t.second.y));
				double maxLat = Math.max(t.third.y, Math.max(t.first.y, t.second.y));
				// Only nodes inside the triangle's bounding box are tested, using floor for the
				// low index and ceil for the high one. For example, minLon - minLongitude + margin
				// = 0.00004 with cellSize 0.000015 gives fromCol 2.
				int fromCol = (int) ((minLon - minLongitude + margin) / cellSize);
				int toCol = (int) Math.ceil((maxLon - minLongitude + margin) / cellSize);
				int fromRow = (int) ((minLat - minLatitude + margin) / cellSize);
				int toRow = (int) Math.ceil((maxLat - minLatitude + margin) / cellSize);
				for (int row = fromRow; row <= toRow; row++) {
					for (int col = fromCol; col <= toCol; col++) {
						// The first triangle that contains a node sets it, and later triangles
						// sharing that node leave it unchanged.
						if (z[row][col] < 0) {
							double pointLon = minLongitude + col * cellSize - margin;
							double pointLat = minLatitude + row * cellSize - margin;
							if (t.contains(new Point2D(pointLon, pointLat))) {
								z[row][col] = t.interpolate(pointLon, pointLat);
							}
						}
					}
				}
			}
			z = fillGaps(z);
		} catch (ArrayIndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		return z;
	}

	private void computeBounds() {
		try {
			minLatitude = samples.get(0).getLatitude();
			minLongitude = samples.get(0).getLongitude();
			double maxLat = samples.get(0).getLatitude();
			double maxLon = samples.get(0).getLongitude();
			for (DepthPoint sample : samples) {
				minLatitude = Math.min(minLatitude, sample.getLatitude());
				minLongitude = Math.min(minLongitude, sample.getLongitude());
				maxLat = Math.max(maxLat, sample.getLatitude());
				maxLon = Math.max(maxLon, sample.getLongitude());
			}
			// Number of cells the sample bounds would span at the current cellSize.
			double area = (maxLat - minLatitude) * (maxLon - minLongitude) / (cellSize * cellSize);
			if (area > 2000000) {
				// Scaling the side by the square root brings the cell count down to about two
				// million; for example, an area of 8,000,000 doubles cellSize to 0.00003.
				cellSize *= Math.sqrt(area / 2000000);
			}
			// The margin is two cells plus the 3e-05 search radius, so the search boxes built
			// later from margin - 3e-05 start at index zero or above.
			margin = cellSize * 2 + 3e-05;
			rows = (int) Math.ceil((maxLat - minLatitude + 2 * margin) / cellSize);
			cols = (int) Math.ceil((maxLon - minLongitude + 2 * margin) / cellSize);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets each node that has a nearby segment to the depth interpolated linearly between the
	 * segment's endpoint values, at the node's closest point on that segment.
	 */
	private void fillGrid(double[][] z, Edge[][] nearestRiverEdges) {
		for (int row = 0; row <= rows; row++) {
			for (int col = 0; col <= cols; col++) {
				if (nearestRiverEdges[row][col] != null) {
					Point2D p = new Point2D(minLongitude + col * cellSize - margin, minLatitude + row * cellSize - margin);
					Edge e = nearestRiverEdges[row][col];
					Point2D q = e.closestPoint(p);
					// phi is the closest point's fraction along the segment, measured on latitude,
					// and falls back to longitude when the segment is flat in latitude. For
					// example, start.y 0, end.y 10 and q.y 2.5 give phi 0.25.
					double phi = (q.y - e.start.y) / (e.end.y - e.start.y);
					if (e.start.y == e.end.y) {
						phi = (q.x - e.start.x) / (e.end.x - e.start.x);
					}
					z[row][col] = e.start.value + (e.end.value - e.start.value) * phi;
				}
			}
		}
	}

	/**
	 * For each still-unknown node within 3e-05 of a boundary segment, records the closest such
	 * segment. Distances start at Integer.MAX_VALUE so the first qualifying segment always wins.
	 */
	private Edge[][] nearestEdges(double[][] z) {
		Edge[][] edges = new Edge[rows + 1][cols + 1];
		double[][] distances = new double[rows + 1][cols + 1];
		for (int row = 0; row <= rows; row++) {
			for (int col = 0; col <= cols; col++) {
				distances[row][col] = Integer.MAX_VALUE;
			}
		}
		for (Edge e : triangulation.getSegments()) {
			double minLon = Math.min(e.start.x, e.end.x);
			double maxLon = Math.max(e.start.x, e.end.x);
			double minLat = Math.min(e.start.y, e.end.y);
			double maxLat = Math.max(e.start.y, e.end.y);
			int fromCol = (int) ((minLon - minLongitude + margin - 3e-05) / cellSize);
			int toCol = (int) Math.ceil((maxLon - minLongitude + margin + 3e-05) / cellSize);
			int fromRow = (int) ((minLat - minLatitude + margin - 3e-05) / cellSize);
			int toRow = (int) Math.ceil((maxLat - minLatitude + margin + 3e-05) / cellSize);
			for (int row = fromRow; row <= toRow; row++) {
				for (int col = fromCol; col <= toCol; col++) {
					if (z[row][col] < 0) {
						Point2D p = new Point2D(minLongitude + col * cellSize - margin, minLatitude + row * cellSize - margin);
						Point2D q = e.closestPoint(p);
						// A segment with no closest point for this node is skipped.
						if (q == null) {
							continue;
						}
						double distance = p.distanceTo(q);
						if (distance <= 3e-05 && distance < distances[row][col]) {
							distances[row][col] = distance;
							edges[row][col] = e;
						}
					}
				}
			}
		}
		return edges;
	}

	/**
	 * Starts from zero, so with no samples, or only negative depths, the maximum is 0.
	 */
	private double computeMaxValue() {
		double result = 0;
		for (DepthPoint sample : samples) {
			result = Math.max(result, sample.getDepth());
		}
		return result;
	}

	private void assignNearest(double[][] z) {
		Edge[][] nearestRiverEdges = nearestEdges(z);
		fillGrid(z, nearestRiverEdges);
	}

	/**
	 * Sample filling runs after the edge pass, so it acts only on samples whose snapped node is
	 * still unknown after triangles and edges.
	 */
	private double[][] fillGaps(double[][] z) {
		assignNearest(z);
		fillSamples(z);
		return z;
	}

	private void fillSamples(double[][] z) {
		for (DepthPoint sample : samples) {
			// The sample is rounded to its nearest node, while the search box below uses floor and
			// ceil over plus or minus 3e-05.
			int snappedCol = (int) Math.round((sample.getLongitude() - minLongitude + margin) / cellSize);
			int snappedRow = (int) Math.round((sample.getLatitude() - minLatitude + margin) / cellSize);
			if (z[snappedRow][snappedCol] < 0) {
				int fromCol = (int) ((sample.getLongitude() - minLongitude + margin - 3e-05) / cellSize);
				int toCol = (int) Math.ceil((sample.getLongitude() - minLongitude + margin + 3e-05) / cellSize);
				int fromRow = (int) ((sample.getLatitude() - minLatitude + margin - 3e-05) / cellSize);
				int toRow = (int) Math.ceil((sample.getLatitude() - minLatitude + margin + 3e-05) / cellSize);
				for (int row = fromRow; row <= toRow; row++) {
					for (int col = fromCol; col <= toCol; col++) {
						double distance = Math.sqrt(Math.pow(col - snappedCol, 2) + Math.pow(row - snappedRow, 2));
						// Distance is counted in cells, so the 3e-05 radius is divided by
						// cellSize. With cellSize 0.000015, nodes up to 2 cells away get the
						// sample depth, including nodes already filled.
						if (distance <= 3e-05 / cellSize) {
							z[row][col] = sample.getDepth();
						}
					}
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Releases internal resources
	 */
	public void release() {
		// Each step is guarded on its own, so a failure while clearing samples does not stop
		// disposal of the triangulation.
		try {
			samples.clear();
		} catch (Exception ex) {
		}
		try {
			triangulation.dispose();
		} catch (Exception ex) {
		}
		grid = null;
		samples = null;
		triangulation = null;
	}

	/**
	 * Approximates the depth value in a given coordinate. Return -1 if depth is unknown.
	 */
	double valueAt(LatLng coordinate) {
		if (grid == null) {
			return -1;
		}
		// Uses the same mapping as the grid builder, rounded to the nearest node. With the default
		// cellSize, margin is 0.00006, so a coordinate at minLatitude maps to row 4.
		int row = (int) Math.round((coordinate.getLatitude() - minLatitude + margin) / cellSize);
		int col = (int) Math.round((coordinate.getLongitude() - minLongitude + margin) / cellSize);
		return grid.getValue(row, col);
	}

	/**
	 * Extract segments for contour tile
	 */
	ContourResult buildTile(int width, int height) {
		// The contour argument is maxValue scaled by the tile's width-to-height ratio.
		// transformAll receives the same bounds, cellSize and margin that map coordinates to grid
		// indices.
		ContourResult result = grid.extractContours(maxValue * width / height);
		result.transformAll(minLatitude, minLongitude, cellSize, margin);
		return result;
	}
}
