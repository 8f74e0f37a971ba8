/*
 * An ImageView that tints its image from a color state list read from the TintableImageView
 * attributes. The list is loaded once in either constructor; its color for the current drawable
 * state is then applied as a color filter, and reapplied whenever the drawable state changes and
 * the list is stateful.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    /**
     * SRC_IN keeps the image's alpha and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A null context skips attribute loading, leaving tintList null and no filter applied.
        if (context != null) {
            try {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);
                // A resource id is tried first so AppCompatResources can resolve color-state-list
                // resources; otherwise the attribute is read as a direct color value.
                int colorId = a.getResourceId(0, 0);
                if (colorId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, colorId);
                } else {
                    tintList = a.getColorStateList(0);
                }
                a.recycle();
                applyTint();
            } catch (Resources.NotFoundException e) {

            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists can yield a different color for the new state, so others are not
        // reapplied.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // A drawable state that matches no entry yields 0, fully transparent, which under
            // SRC_IN makes the image invisible.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }
}
