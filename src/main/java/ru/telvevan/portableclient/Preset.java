/*
 * Named list of setting values that can be looked up natively by name.
 */
package ru.telvevan.portableclient;

public final class Preset {

    public String name;
    public PresetSetting[] settings;

    public static native Preset findPresetByName(final String name);
    
}
