/*
 * Holds five static lifecycle hooks for contour building. Every body is empty, so calling them in
 * any order, or any number of times, has no effect.
 */
package ru.telvevan.androidclient.maps.contour.cache;

/**
 * Process-wide control of contour building that the map screens drive: init() and prepare() before
 * a build, abort() on a map switch, clear() and release() when a screen stops or goes away. The
 * contour classes keep no process-wide data (each build holds its own triangulation and releases
 * it), so there is nothing for these calls to drop.
 */
public class DepthMapCache {

    public static void init() {
    }

    public static void prepare() {
    }

    public static void abort() {
    }

    public static void clear() {
    }

    public static void release() {
    }
}
