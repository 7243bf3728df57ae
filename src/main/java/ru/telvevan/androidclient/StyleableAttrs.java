package ru.telvevan.androidclient;

import ru.telvevan.praktik.R;

/**
 * Attribute arrays of the custom views.
 */
public final class StyleableAttrs {
    /**
     * Outlined text: index 2 is the stroke colour, index 3 the stroke width.
     */
    public static final int[] StrokedTextAttrs = R.styleable.StrokedTextAttrs;
}
