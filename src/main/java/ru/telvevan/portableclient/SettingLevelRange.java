/*
 * Integer range holding a minimum and a maximum bound.
 */
package ru.telvevan.portableclient;

public final class SettingLevelRange {
    
    public int maximum;
    public int minimum;
}
