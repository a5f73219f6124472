/*
 * Measures a SlidingDrawer from its children. The handle is measured first. The content gets the
 * offered space along the sliding axis minus the handle and topOffset. The drawer's own size along
 * that axis is handle plus offset plus content, and across it the larger of the two children.
 * Orientation and topOffset come from the same XML attributes the base class reads.
 */
package com.dordatia.qdpjzjs.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A SlidingDrawer whose size comes from its handle and content (wrap_content or the width set in
 * code, e.g. TypeActivity's screenWidth - 81dp) instead of always filling the parent.
 */
public class WrapSlidingDrawer extends SlidingDrawer {

	private boolean vertical;
	private int topOffset;

	public WrapSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.orientation });
		// Defaults to vertical when the attribute is absent.
		vertical = a.getInt(0, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
		a.recycle();
		a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.topOffset });
		topOffset = (int) a.getDimension(0, 0);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			// The content size is derived from the offered size, which an UNSPECIFIED spec does
			// not provide.
			throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
		}

		final View handle = getHandle();
		final View content = getContent();
		// Measured before the content because its size is subtracted from the content's space.
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		if (vertical) {
			// Example: with 800 px offered, a 60 px handle and a 20 px offset, the content is
			// measured at exactly 720 px.
			int height = heightSpecSize - handle.getMeasuredHeight() - topOffset;
			content.measure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			heightSpecSize = handle.getMeasuredHeight() + topOffset + content.getMeasuredHeight();
			// Across the axis the drawer is as wide as its wider child rather than the parent's
			// full width.
			widthSpecSize = Math.max(content.getMeasuredWidth(), handle.getMeasuredWidth());
		} else {
			int width = widthSpecSize - handle.getMeasuredWidth() - topOffset;
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					heightMeasureSpec);
			widthSpecSize = handle.getMeasuredWidth() + topOffset + content.getMeasuredWidth();
			heightSpecSize = Math.max(content.getMeasuredHeight(), handle.getMeasuredHeight());
		}

		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}
}
