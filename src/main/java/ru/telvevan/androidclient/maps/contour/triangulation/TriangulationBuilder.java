/*
 * Converts depth samples to JTS coordinates, with depth as z, and runs JTS Delaunay triangulation
 * to produce a Triangulation. getTriangulation stays null until a build succeeds, and a later
 * failed build keeps the previous result.
 */
package ru.telvevan.androidclient.maps.contour.triangulation;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.triangulate.DelaunayTriangulationBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the Delaunay triangulation of a list of depth samples.
 */
public class TriangulationBuilder {
    private List<DepthVertex> points;
    private Triangulation triangulation;

    public TriangulationBuilder(List<DepthVertex> points) {
        this.points = points;
    }

    /**
     * False when no triangulation can be made, for example from no points at all. Samples at the
     * same position are taken once.
     */
    public boolean build() {
        try {
            List<Coordinate> sites = new ArrayList<>();
            for (DepthVertex p : points) {
                sites.add(new Coordinate(p.x, p.y, p.depth));
            }
            DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
            builder.setSites(sites);
            // JTS computes the triangulation in getSubdivision, so failures there land in the
            // catch.
            triangulation = new Triangulation(builder.getSubdivision());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public Triangulation getTriangulation() {
        return triangulation;
    }

    public void release() {
        // After release, build hits the null list inside the try and returns false.
        points = null;
        triangulation = null;
    }
}
