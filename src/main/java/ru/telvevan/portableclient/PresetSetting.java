/*
 * One setting identifier paired with a float value, as held by a Preset.
 */
package ru.telvevan.portableclient;

public final class PresetSetting {
    
    public int setting;
    public float value;
}
