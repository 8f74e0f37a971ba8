/*
 * Reserves space before list items whose view holder reports itself selectable and draws the
 * theme's list divider into that space, for vertical or horizontal linear lists. The constructor
 * reads the divider drawable and a padding size. getItemOffsets computes each item's gap, adding
 * extra edge space at the first counted item and at the last item. onDraw then paints the divider
 * at the leading edge of each qualifying attached child. Both ask isItemSelectable, which falls
 * back to selectedByDefault when a holder does not implement SelectableItem.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Implemented by view holders that decide per item whether a divider and padding go before
     * them.
     */
    public interface SelectableItem {
        boolean isSelectable();
    }

    /**
     * padding is added before every selectable item and edgeOffset at the list ends; both start as
     * the material_padding dimension in pixels.
     */
    private int padding, edgeOffset;

    private Drawable divider;
    private int orientation;
    private boolean selectedByDefault;
    /**
     * When true, position 1 instead of position 0 receives the leading edge offset; the
     * constructor sets it to true.
     */
    private boolean skipFirstItem;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The attribute array holds only listDivider, so the drawable is read at index 0; recycle
        // returns the TypedArray to its pool and must come after the read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants pass, so later code can treat any value other
        // than VERTICAL as horizontal.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
            throw new IllegalArgumentException("invalid orientation");
        this.orientation = orientation;
        this.skipFirstItem = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        final int childCount = parent.getAdapter().getItemCount();

        int topOffset = 0;
        int bottomOffset = 0;

        // With skipFirstItem true and 5 items, position 1 gets edgeOffset before it and position 4
        // gets it after it; with 2 items, position 1 is both, but the else-if gives it only the
        // leading offset.
        final boolean isFirst = position == (skipFirstItem ? 1 : 0);
        final boolean isLast = position == parent.getAdapter().getItemCount() - 1;
        if (isFirst) {
            topOffset = edgeOffset;
        } else if (isLast) {
            bottomOffset = edgeOffset;
        }

        // Position 0 never gets a divider. Example: padding 16, edgeOffset 16, divider height 2,
        // selectable position 1 in a vertical list gives top 2 + 16 + 16 = 34 and bottom 0.
        if (position > 0 && isItemSelectable(view, parent)) {
            topOffset += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + topOffset, 0, bottomOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + topOffset, 0, bottomOffset, 0);
            }
        } else {
            // In horizontal mode the leading offset becomes the left inset and the trailing offset
            // the right inset.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {

            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child, not necessarily adapter
            // position 0, never gets a divider drawn.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (!isItemSelectable(child, parent))
                    continue;

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider's bottom sits at the child's top edge minus its top margin, shifted
                // by translationY rounded to the nearest pixel, so it follows items during
                // animations.
                final int dividerBottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                final int dividerTop = dividerBottom - dividerHeight;

                divider.setBounds(left, dividerTop, right, dividerBottom);
                divider.draw(c);
            }
        } else {

            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicHeight();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (!isItemSelectable(child, parent))
                    continue;

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The left edge is placed at the child's left edge minus its margin plus the
                // rounded translationX, and the divider extends dividerWidth pixels to the right
                // from there.
                final int dividerLeft = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                final int dividerRight = dividerLeft + dividerWidth;

                divider.setBounds(dividerLeft, top, dividerRight, bottom);
                divider.draw(c);
            }
        }
    }

    /**
     * A holder implementing SelectableItem decides for itself; every other holder gets
     * selectedByDefault, which is false unless assigned.
     */
    private boolean isItemSelectable(View v, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(v);
        if (viewHolder instanceof SelectableItem) {
            return ((SelectableItem) viewHolder).isSelectable();
        } else {
            return this.selectedByDefault;
        }
    }
}
