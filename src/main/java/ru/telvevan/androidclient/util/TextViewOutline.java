/*
 * Text view that paints its text twice per frame, first filled in the normal text color and then
 * stroked in a separate outline color, so the glyphs get a border. The stroke color and width come
 * from the StrokedTextAttrs layout attributes or from the setters. A width of zero or less skips
 * the second pass. The drawingOutline flag links onDraw and invalidate: while it is set, redraw
 * requests caused by swapping text colors are dropped.
 */
package ru.telvevan.androidclient.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.telvevan.praktik.R;

public class TextViewOutline extends AppCompatTextView {
    
    /**
     * Color for the outline pass; it defaults to the text color current at construction time.
     */
    private int strokeColor;
    
    /**
     * Outline width as returned by DensityUtils.toPixels; onDraw strokes only when this is above
     * zero.
     */
    private float strokeWidth;
    
    /**
     * True only while onDraw is between its fill pass and the end of its outline pass.
     */
    private boolean drawingOutline;

    public TextViewOutline(final Context context, final AttributeSet attrs) { this(context, attrs, 0); }
    
    public TextViewOutline(final Context context, final AttributeSet attrs, final int defStyle) { this(context, attrs, defStyle, 0); }
    
    @TargetApi(21)
    public TextViewOutline(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr);
        
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokedTextAttrs);
            strokeColor = a.getColor(R.styleable.StrokedTextAttrs_textStrokeColor, getCurrentTextColor());
            strokeWidth = a.getFloat(R.styleable.StrokedTextAttrs_textStrokeWidth, 0.0f);
            a.recycle();
        } else {
            strokeColor = getCurrentTextColor();
            strokeWidth = 0.0f;
        }
        // Routes the raw attribute value through setStrokeWidth so that the stored width is the
        // converted one.
        setStrokeWidth(strokeWidth);
    }

    @Override
    public void invalidate() { if (!drawingOutline) super.invalidate(); }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        if (strokeWidth > 0.0f) {
            drawingOutline = true;
            final Paint paint = getPaint();
            
            // Draw fill
            paint.setStyle(Paint.Style.FILL);
            super.onDraw(canvas);
            // Saved after the fill pass so that the outline color can be swapped in and the
            // original restored afterwards.
            final int fillColor = getCurrentTextColor();
            
            // Draw outline
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            // setTextColor requests a redraw, and the overridden invalidate swallows it here;
            // otherwise each frame would schedule another one in a loop.
            setTextColor(strokeColor);
            super.onDraw(canvas);
            
            setTextColor(fillColor);
            drawingOutline = false;
        } else
            super.onDraw(canvas);
        
    }

    public void setStrokeColor(final int color) { strokeColor = color; }

    public void setStrokeWidth(final float width) { strokeWidth = DensityUtils.toPixels(getContext(), width); }
}
