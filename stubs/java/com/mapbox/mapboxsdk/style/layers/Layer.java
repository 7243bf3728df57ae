// Stand-in for the Mapbox Maps SDK, written for this project's Robolectric host; not the real SDK.
package com.mapbox.mapboxsdk.style.layers;

import java.util.HashMap;
import java.util.Map;

/**
 * A map layer under an id; it keeps the style properties last set on it, by name.
 */
public abstract class Layer {

    private final String id;
    private final Map<String, Object> properties = new HashMap<>();

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... properties) {
        for (PropertyValue<?> property : properties) {
            // Only stored in the map; the real SDK passes each value on to the native map.
            this.properties.put(property.name, property.value);
        }
    }

    /**
     * Stand-in read-back of a property's value, or null when it was never set.
     */
    public Object getProperty(String name) {
        return properties.get(name);
    }
}
