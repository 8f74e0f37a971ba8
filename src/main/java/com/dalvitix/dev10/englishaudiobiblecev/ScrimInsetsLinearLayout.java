/*
 * Paints a scrim drawable over the system-window inset strips of a LinearLayout. It reads the
 * drawable from the same styleable as the frame layout variant. fitSystemWindows stores a copy of
 * the insets, turns drawing on when a scrim exists, and schedules a redraw. draw then paints the
 * top, bottom, left and right bands over the children.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout 
{
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds;
    private OnInsetsCallback callback;
    public interface OnInsetsCallback {}

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Allocated once and reset for each band inside draw.
        scrimBounds = new Rect();
        init(context, attrs, 0);
    }
    
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scrimBounds = new Rect();
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs, 
            R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        
        if (a != null)
	    {
	        scrim = a.getDrawable(0);
	        a.recycle();
	    
	        // Off until insets arrive; fitSystemWindows turns drawing on only when a scrim exists.
	        setWillNotDraw(true);
	    }
    }
    
    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Copied so the bands follow only the insets given here; returning true consumes them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    public void draw(Canvas canvas) 
    {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null)
        {
            int saveCount = canvas.save();
            // Translating by the scroll offset pins the bands to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right
            scrimBounds.set(
                width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Restores the canvas to its state before the translate.
            canvas.restoreToCount(saveCount);
        }
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Set only while attached, so the scrim cannot invalidate a detached view.
        if (scrim != null)
            scrim.setCallback(this);
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) 
    {
        this.callback = callback;
    }
}
