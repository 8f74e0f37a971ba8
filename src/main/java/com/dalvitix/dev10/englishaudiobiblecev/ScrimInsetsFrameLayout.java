/*
 * Paints a scrim drawable over the system-window inset strips around the edges of a FrameLayout.
 * The drawable comes from the first attribute of the ScrimInsetsFrameLayout styleable.
 * fitSystemWindows copies the insets and schedules a redraw, and draw then paints the drawable
 * over the children in four bands: top, bottom, left and right. The drawable's callback is set
 * only while the view is attached, so it can invalidate this view only while attached.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
    private Drawable scrim;
    private Rect insets;
    private Rect scrimBounds;
    private OnInsetsCallback callback;
    public interface OnInsetsCallback {}

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // One Rect reused for every band, so draw allocates nothing.
        scrimBounds = new Rect();
        init(context, attrs, 0);
    }
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) 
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
	    
	        // Drawing stays off until fitSystemWindows supplies insets.
	        setWillNotDraw(true);
	    }
    }
    
    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // A copy, so later changes to the caller's Rect do not move the bands; returning true
        // marks the insets as consumed.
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
            // Shifting by the scroll offset keeps the bands at the visible edges while content
            // scrolls.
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

            // Undoes the translate so later drawing is unaffected.
            canvas.restoreToCount(saveCount);
        }
    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Lets an animated scrim request redraws of this view; the callback is cleared on detach.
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
