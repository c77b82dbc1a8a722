/*
 * Text view that always reports itself focused and ignores focus losses, so a marquee, which runs
 * only for a focused or selected view, keeps scrolling.
 */
package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only gains of focus are passed up, so losing focus never stops the text from scrolling.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is ignored for the same reason, and only gains are passed to
        // TextView.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

}
