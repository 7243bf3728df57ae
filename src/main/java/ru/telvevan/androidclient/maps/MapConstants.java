/*
 * Holds a single mutable static default zoom level, initially 13.
 */
package ru.telvevan.androidclient.maps;

public class MapConstants {
	public static float defaultZoom = 13;
}
