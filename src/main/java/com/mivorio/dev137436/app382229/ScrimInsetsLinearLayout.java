/*
 * Linear layout that paints a scrim drawable over the system-window insets it receives.
 * fitSystemWindows stores the insets and turns drawing on, and draw then paints the drawable in
 * four edge strips on top of the children. The drawable is read from styled attributes and tied to
 * the view only while it is attached, so its invalidations redraw this view.
 */
package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout
extends LinearLayout {
    private LinearInsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused for each strip, so drawing allocates no Rect per frame.
     */
    private Rect scratchBounds = new Rect();

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.applyAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        this.applyAttributes(context, attributeSet, n);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim lands on top of them.
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges while the
            // content scrolls; restoreToCount undoes the shift.
            canvas.translate(this.getScrollX(), this.getScrollY());
            this.scratchBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            this.scratchBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            // Side strips span only between the top and bottom strips, so the corners are painted
            // once. E.g. a 1080×1920 view with insets top 63, bottom 126, left and right 0 gets
            // strips (0,0,1080,63) and (0,1794,1080,1920), and zero-width sides.
            this.scratchBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            this.scratchBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // super is not called, so no padding is applied; the copy isolates the stored insets from
        // the caller's Rect, and returning true marks the insets consumed.
        this.insets = new Rect(rect);
        // Drawing is enabled only when a drawable exists.
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Routes the drawable's invalidations to this view; cleared on detach so the drawable
            // stops referring to it.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(LinearInsetsCallback linearInsetsCallback) {
        this.insetsCallback = linearInsetsCallback;
    }

    private void applyAttributes(Context context, AttributeSet attributeSet, int n) {
        // Reads the same styleable as the frame variant, taking index 0 as the scrim drawable;
        // drawing stays off until insets arrive.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, LayoutAttrs.Styleable.ScrimInsetsFrameLayout, n, 0);
        if (typedArray != null) {
            this.scrimDrawable = typedArray.getDrawable(0);
            typedArray.recycle();
            this.setWillNotDraw(true);
        }
    }

    public static interface LinearInsetsCallback {
    }

}
