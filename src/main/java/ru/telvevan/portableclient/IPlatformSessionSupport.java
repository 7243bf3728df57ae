/*
 * Platform hooks a session calls to run work in the rendering context and to report status or
 * time-position changes.
 */
package ru.telvevan.portableclient;

public interface IPlatformSessionSupport {
    void executeInRenderingContext(IPackagedTask task);
    void notifyAuxiliaryStatusChanged();
    void notifyTimePositionChanged(long milliseconds);
}
