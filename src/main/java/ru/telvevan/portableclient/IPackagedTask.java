/*
 * Unit of work with a run step and a separate step meant for the main thread.
 */
package ru.telvevan.portableclient;

public interface IPackagedTask {
    void completeOnMainThread();
    void run();
}
