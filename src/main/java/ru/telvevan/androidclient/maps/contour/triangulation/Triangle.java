/*
 * Stores three depth vertices and answers point tests and depth lookups using barycentric weights
 * measured from first. contains and interpolate divide by det, so their results mean something
 * only while isValid is true.
 */
package ru.telvevan.androidclient.maps.contour.triangulation;

/**
 * A triangle of the triangulation; its depth varies linearly between the three vertices.
 */
public class Triangle {
    public final DepthVertex first;
    public final DepthVertex second;
    public final DepthVertex third;
    private final double det;

    Triangle(DepthVertex first, DepthVertex second, DepthVertex third) {
        this.first = first;
        this.second = second;
        this.third = third;
        // det is twice the signed area. Its sign follows the vertex order, and dividing by it
        // keeps the weights the same for either orientation.
        det = (second.x - first.x) * (third.y - first.y) - (third.x - first.x) * (second.y - first.y);
    }

    /**
     * False for a triangle whose vertices lie on one line, which has no interior to interpolate.
     */
    public boolean isValid() {
        return det != 0;
    }

    /**
     * True when p lies inside the triangle or on its border.
     */
    public boolean contains(Point2D p) {
        double u = weightOfSecond(p.x, p.y);
        double v = weightOfThird(p.x, p.y);
        // For the vertices (0,0), (1,0) and (0,1), det is 1, u is x and v is y. The point
        // (0.25,0.25) gives u + v = 0.5, so it is inside.
        return u >= 0 && v >= 0 && u + v <= 1;
    }

    /**
     * The depth at (x, y) on the plane through the three vertices.
     */
    public double interpolate(double x, double y) {
        // With depths 2, 4 and 6 on that triangle, the point (0.5,0.25) gives 2 + 0.5*2 + 0.25*4 =
        // 4.
        return first.value + weightOfSecond(x, y) * (second.value - first.value)
                + weightOfThird(x, y) * (third.value - first.value);
    }

    private double weightOfSecond(double x, double y) {
        return ((x - first.x) * (third.y - first.y) - (third.x - first.x) * (y - first.y)) / det;
    }

    private double weightOfThird(double x, double y) {
        return ((second.x - first.x) * (y - first.y) - (x - first.x) * (second.y - first.y)) / det;
    }
}
