/*
 * Loads the JavaNativeClient library and sets a flag so that later calls skip the load.
 */
package ru.telvevan.portableclient;

final class NativeLoader {
    
    private static boolean libraryInitialized;
    
    static void loadLibrary() {
        if (!libraryInitialized) {
            System.loadLibrary("JavaNativeClient");
            libraryInitialized = true;
        }
    }
    
}
