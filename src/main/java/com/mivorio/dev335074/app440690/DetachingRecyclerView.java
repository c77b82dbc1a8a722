package com.mivorio.dev335074.app440690;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that removes its adapter when it is detached from the window.
 */

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true recycles the current child views; with a null adapter the list stays empty
		// if the view is attached again.
		this.swapAdapter(null, true);
	}
}
