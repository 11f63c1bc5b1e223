package com.selmevia.dnbradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a divider before each attached child except the one at adapter position 0, skipping
 * children whose view holder opts out. It also pads the first content item and the last item by an edge offset.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that decide per item whether a divider is drawn before them.
     * Holders without it get showDividerByDefault, which this class never sets, so it stays false.
     */
    public interface DividerAware {
        boolean isDividerEnabled();
    }

    private Drawable divider;
    private int dividerPadding;
    private int edgeOffset;
    private int orientation;
    private boolean showDividerByDefault;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Index 0 below refers to the single attribute in this array. The theme must supply
        // listDivider, because the offset and draw code dereference divider.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});

        this.divider = a.getDrawable(0);

        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;
        // With a header, position 0 is treated as the header, so the start edge offset goes on
        // position 1.
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge offset equals the padding. For example, with 16px padding the first content
        // item gets 16px extra at its start.
        edgeOffset = dividerPadding;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);

        if (vh instanceof DividerAware) {
            return ((DividerAware) vh).isDividerEnabled();
        }

        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        int additionalStartOffset = 0;
        int additionalEndOffset = 0;

        // An item that is both the first content item and the last gets both offsets. For example,
        // with a header and itemCount 2, position 1 gets the start and the end offset.
        if (position == (hasHeader ? 1 : 0)) {
            additionalStartOffset = edgeOffset;
        }
        if (position == (parent.getAdapter().getItemCount() - 1)) {
            additionalEndOffset = edgeOffset;
        }

        // Position 0 and NO_POSITION (-1) never reserve divider space.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            additionalStartOffset += dividerPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                // For example, a 2px divider with 16px padding on
                // the first content item gives a top of 2 + 16 + 16 = 34.
                outRect.set(0, divider.getIntrinsicHeight() + additionalStartOffset, 0, additionalEndOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth() + additionalStartOffset, 0, additionalEndOffset, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, additionalStartOffset, 0, additionalEndOffset);
            } else {
                outRect.set(additionalStartOffset, 0, additionalEndOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();

        // Every attached child above adapter position 0 gets its divider, as getItemOffsets
        // reserves, so a scrolled list keeps the divider of its top row.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (parent.getChildAdapterPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Places the divider in the reserved gap, just above the child's top margin, and
                // follows translationY, so it moves with item animations. Adding 0.5f rounds
                // non-negative values to the nearest pixel.
                final int top = child.getTop() - params.topMargin - dividerHeight + (int) (child.getTranslationY() + 0.5f);
                final int bot = top + dividerHeight;

                divider.setBounds(left, top, right, bot);
                divider.draw(c);
            }
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bot = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();

        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            if (parent.getChildAdapterPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int left = child.getLeft() - params.leftMargin - dividerWidth + (int) (child.getTranslationX() + 0.5f);
                final int right = left + dividerWidth;

                divider.setBounds(left, top, right, bot);
                divider.draw(c);
            }
        }
    }
}
