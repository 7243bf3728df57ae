package math.geom2d.transform;

import math.geom2d.Angle2D;
import math.geom2d.Point2D;
import math.geom2d.conic.Circle2D;

/**
 * A CircleInversion2D corresponds to the inversion of points of the plane with
 * respect to a Circle2D : the inverse point is located at the same angle with
 * respect to the center of the circle, and at a distance such that the product
 * of these distances is equal to square of the circle radius.
 */
public class CircleInversion2D implements Bijection2D {

  // ===================================================================
  // class variables

  /** The center of the circle around which the inversion is performed */
  protected Point2D center;

  /** The radius of the circle around which the inversion is performed */
  protected double radius;
  

  // ===================================================================
  // Constructors
  
  /** Creates a new CircleInversion2D, centered at point (0,0) and radius 1. */
  public CircleInversion2D() {
    this.center = new Point2D();
    this.radius = 1;
  }

  /** Creates a new CircleInversion2D, centered at point (xc,yc) and radius r. */
  public CircleInversion2D(double xc, double yc, double r) {
    this.center = new Point2D(xc, yc);
    this.radius = r;
  }

  /** Creates a new CircleInversion2D, centered at point c, and radius r. */
  public CircleInversion2D(Point2D c, double r) {
    this.center = c;
    this.radius = r;
  }

  /**
   * Creates a new CircleInversion2D, centered around the given circle, and with
   * the same radius.
   */
  public CircleInversion2D(Circle2D circle) {
    this.center = circle.center();
    this.radius = circle.radius();
  }

  public static CircleInversion2D create(Point2D center, double radius){
    return new CircleInversion2D(center, radius);
  }

  public static CircleInversion2D create(Circle2D circle){
    return new CircleInversion2D(circle);
  }

  // ===================================================================
  // accessors
  
  /** Returns the center of this transformation. */
  public Point2D center(){
    return center;
  }

  @Override
  public CircleInversion2D invert() {
    // Inversion is its own inverse: applying it twice gives distance r²/(r²/d) = d at the same
    // angle, so the same instance serves as the inverse.
    return this;
  }

  /** Returns the radius of this transformation. */
  public double radius(){
    return radius;
  }

  // ===================================================================
  // methods implementing the Bijection2D interface

  @Override
  public Point2D transform(Point2D point) {
    // A point at the center gives a zero distance, so dist becomes infinite. Example: radius 2,
    // point at distance 1 maps to distance 4, and distance 4 maps back to 1.
    double dist = radius*radius / Point2D.distance(point, center);
    double angle = Angle2D.horizontalAngle(center, point);
    
    return Point2D.createPolar(center, dist, angle);
  }
  
  @Override
  public Point2D[] transform(Point2D[] points, Point2D[] dest) {
    // dest is read at index 0 and written at every index of points, so it must have at least one
    // entry and at least points.length entries.
    if(dest == null) dest = new Point2D[points.length];
    if(dest[0] == null) for(int i=0; i<dest.length;i++) dest[i] = new Point2D();
    double xc = center.x();
    double yc = center.y();
    double r2 = radius*radius;
    double dx, dy, dist, angle;
    
    for(int i=0; i<points.length; i++){
      // Repeats transform(Point2D) on raw coordinates: distance r²/d along the direction from the
      // center to the point.
      dist = r2 / Point2D.distance(points[i].x(), points[i].y(), xc, yc);
      angle = Math.atan2(points[i].y()-yc, points[i].x()-xc);
      dx = dist*Math.cos(angle);
      dy = dist*Math.sin(angle);
      // Each entry is replaced by a new point, so points already held in dest are never modified.
      dest[i] = new Point2D(xc + dx, yc + dy);
    }
    return dest;
  }

}
