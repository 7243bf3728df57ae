/*
 * Central map settings: the fixed style URL string, and a factory that builds a new
 * LocalMapRepository as the MapDao on each call.
 */
package ru.telvevan.androidclient.maps.util;

import ru.telvevan.androidclient.maps.repository.LocalMapRepository;
import ru.telvevan.androidclient.maps.repository.MapDao;

public class MapConfig {

    public static String styleUrl() {
        return "http://style-server.example/style.json";
    }

    public static MapDao createRepository() {
        return new LocalMapRepository();
    }
}
