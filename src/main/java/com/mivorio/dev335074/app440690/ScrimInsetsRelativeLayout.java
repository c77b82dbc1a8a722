/*
 * Relative layout that draws a scrim drawable across the edge strips given by system-window
 * insets, over its children. The drawable is read from the insetForeground attribute. Drawing is
 * off until fitSystemWindows supplies insets and finds a drawable present.
 */
package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    private Rect bounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(context, attributeSet, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        // Reads the same styleable as ScrimInsetsFrameLayout, and only its drawable.
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes == null) return;
        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();
        // Tells the framework the view draws nothing itself. Drawing is switched on in
        // fitSystemWindows only when there is a scrim to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The scrim is painted after the normal drawing, so it lies over the children at the
        // edges.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null) {
            if (scrimDrawable != null) {
                int count = canvas.save();
                // The scroll offset is added so the bands track the visible area, and the saved
                // canvas state is restored at the end.
                canvas.translate(getScrollX(), getScrollY());

                // top
                bounds.set(0, 0, width, insets.top);
                scrimDrawable.setBounds(bounds);
                scrimDrawable.draw(canvas);

                // bottom
                bounds.set(0, height - insets.bottom, width, height);
                scrimDrawable.setBounds(bounds);
                scrimDrawable.draw(canvas);

                // left
                bounds.set(0, insets.top, insets.left, height - insets.bottom);
                scrimDrawable.setBounds(bounds);
                scrimDrawable.draw(canvas);

                // right
                bounds.set(width - insets.right, insets.top, width,  height - insets.bottom);
                scrimDrawable.setBounds(bounds);
                scrimDrawable.draw(canvas);

                canvas.restoreToCount(count);
            }
        }

    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // Stores a copy of the insets for later draws.
        insets = new Rect(rect);
        setWillNotDraw(scrimDrawable == null);
        // Requests a redraw on the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true without super consumes the insets: no padding is applied and nothing is
        // passed further.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable invalidates this view through the callback, which is cleared on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
