/*
 * Draws a centred row of page dots, one marked as current. setCount and setCurrentItem keep the
 * current index within 0..count-1 and redraw, and setCount also asks for a new layout. onMeasure
 * fits the view to the row, and onDraw centres the row in the padded area, painting the current
 * dot with the kept background drawable or a darker circle.
 */
package com.ixdelin.mobile.module.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, centred, with the current page's dot marked. The drawable set as this
 * view's background (setBackgroundResource and the like) is drawn as the current dot instead of
 * filling the view; without one the current dot is a dark grey circle.
 */
public class Indicator extends View {

    private static final int DOT_COLOR = 0x55888888;
    private static final int CURRENT_DOT_COLOR = 0xFF555555;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable currentDot;
    private int count;
    private int currentItem;
    private float dotSize;
    private float dotGap;

    public Indicator(Context context) {
        this(context, null);
    }

    public Indicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // Sizes are dp scaled by density: at density 2 a dot is 12px across with 16px gaps.
        dotSize = 6 * density;
        dotGap = 8 * density;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        if (currentItem >= this.count) {
            // Shrinking the row keeps the index in range: count 5 at item 4 cut to 3 moves to item
            // 2, and cut to 0 it becomes 0.
            currentItem = Math.max(0, this.count - 1);
        }
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int currentItem) {
        // With no dots, min gives -1 and max lifts it to 0, so the index is 0 whenever count is 0.
        this.currentItem = Math.max(0, Math.min(currentItem, count - 1));
        invalidate();
    }

    public int getCount() {
        return count;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Keeps the background as the current-dot drawable (see the class comment). */
    @Override
    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable background) {
        currentDot = background;
        // The view gets no background of its own, so the drawable is only ever drawn by onDraw at
        // the current dot.
        super.setBackgroundDrawable(null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three dots at density 2 need 3*12 + 2*16 = 68px plus horizontal padding; resolveSize
        // fits that to the parent's spec.
        int width = (int) Math.ceil(count * dotSize + Math.max(0, count - 1) * dotGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(dotSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        float total = count * dotSize + (count - 1) * dotGap;
        // A row wider than the padded area starts left of the padding and overflows both sides
        // evenly.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - dotSize) / 2;
        float radius = dotSize / 2;
        for (int i = 0; i < count; i++) {
            float x = left + i * (dotSize + dotGap);
            if (i == currentItem && currentDot != null) {
                currentDot.setBounds((int) x, (int) top, (int) (x + dotSize), (int) (top + dotSize));
                currentDot.draw(canvas);
            } else {
                paint.setColor(i == currentItem ? CURRENT_DOT_COLOR : DOT_COLOR);
                canvas.drawCircle(x + radius, top + radius, radius, paint);
            }
        }
    }
}
