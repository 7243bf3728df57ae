/*
 * Wraps a JTS QuadEdgeSubdivision and turns it into this package's Triangle and Edge lists, which
 * prepare and prepareSegments rebuild on demand. The getters return the live lists, which stay
 * empty until the matching prepare call has run.
 */
package ru.telvevan.androidclient.maps.contour.triangulation;

import org.locationtech.jts.triangulate.quadedge.QuadEdge;
import org.locationtech.jts.triangulate.quadedge.QuadEdgeSubdivision;
import org.locationtech.jts.triangulate.quadedge.Vertex;

import java.util.ArrayList;
import java.util.List;

/**
 * A Delaunay triangulation of depth samples. prepare() reads out its triangles and
 * prepareSegments() its edges.
 */
public class Triangulation {
    private QuadEdgeSubdivision subdivision;
    private List<Triangle> triangles = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    Triangulation(QuadEdgeSubdivision subdivision) {
        this.subdivision = subdivision;
    }

    public void prepare() {
        triangles = new ArrayList<>();
        // Passing false leaves out triangles that touch the subdivision's outer frame vertices, so
        // only triangles between real samples remain.
        for (Object o : subdivision.getTriangleVertices(false)) {
            Vertex[] v = (Vertex[]) o;
            // Each call makes new DepthVertex objects, so neighbouring triangles never share
            // vertex instances.
            triangles.add(new Triangle(toPoint(v[0]), toPoint(v[1]), toPoint(v[2])));
        }
    }

    public void prepareSegments() {
        edges = new ArrayList<>();
        for (Object o : subdivision.getPrimaryEdges(false)) {
            QuadEdge e = (QuadEdge) o;
            edges.add(new Edge(toPoint(e.orig()), toPoint(e.dest())));
        }
    }

    public List<Triangle> getTriangles() {
        return triangles;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    /**
     * Clearing empties the very lists that callers got from the getters. Calling prepare or
     * prepareSegments after release fails on the null subdivision.
     */
    public void release() {
        subdivision = null;
        triangles.clear();
        edges.clear();
    }

    private static DepthVertex toPoint(Vertex v) {
        return new DepthVertex(v.getX(), v.getY(), v.getZ());
    }
}
