package com.mivorio.dev137436.app382229;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that paints a scrim drawable over the system window insets.
 */
public class ScrimInsetsFrameLayout
extends FrameLayout {
    private FrameInsetsCallback insetsCallback;
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect scratchBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.applyAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        this.applyAttributes(context, attributeSet, n);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int n = this.getWidth();
        int n2 = this.getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int n3 = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the window edges while
            // the content scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());
            this.scratchBounds.set(0, 0, n, this.insets.top);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            this.scratchBounds.set(0, n2 - this.insets.bottom, n, n2);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            this.scratchBounds.set(0, this.insets.top, this.insets.left, n2 - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            this.scratchBounds.set(n - this.insets.right, this.insets.top, n, n2 - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scratchBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(n3);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // A copy is kept because the caller may reuse the rect.
        this.insets = new Rect(rect);
        // Drawing is enabled only when a scrim is set.
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so children do not apply them as padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The drawable gets this view as its callback only while attached, and it is cleared on
        // detach.
        if (this.scrimDrawable != null) {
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

    public void setOnInsetsCallback(FrameInsetsCallback frameInsetsCallback) {
        this.insetsCallback = frameInsetsCallback;
    }

    private void applyAttributes(Context context, AttributeSet attributeSet, int n) {
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, LayoutAttrs.Styleable.ScrimInsetsFrameLayout, n, 0);
        if (typedArray != null) {
            this.scrimDrawable = typedArray.getDrawable(0);
            typedArray.recycle();
            // Drawing stays off until insets arrive.
            this.setWillNotDraw(true);
        }
    }

    public static interface FrameInsetsCallback {
    }

}
