/*
 * An ImageView that resizes itself during measuring so its shape follows the aspect ratio of its
 * drawable. The constructor reads a bitmask mode and optional ratio-parent settings from styled
 * attributes. onMeasure can first cap the available space to a fraction of a named ancestor's
 * size. It then derives one or both dimensions from the drawable's intrinsic size and hands exact
 * specs to ImageView's own measuring. With no drawable, no mode bit, or a non-positive intrinsic
 * dimension, the incoming specs are passed through unchanged.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean widthFromHeight;
	private final boolean heightFromWidth;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	@SuppressWarnings("unused")
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// attribute indices within the AspectRatioImageView styleable
		final int aspectRatioMode = a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0);
		// Bit 0x1 derives height from width and bit 0x2 derives width from height. A mode of 3
		// sets both, which scales the drawable to fit inside the available box.
		heightFromWidth = (aspectRatioMode & 0x1) == 0x1;
		widthFromHeight = (aspectRatioMode & 0x2) == 0x2;
		// -1 means no ancestor is named, and onMeasure then skips the ancestor search.
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// All values are copied into final fields before the TypedArray is released.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int currentViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int currentViewHeight = MeasureSpec.getSize(heightMeasureSpec);

		final int xpad = getPaddingLeft() + getPaddingRight();
		final int ypad = getPaddingTop() + getPaddingBottom();
		// The arithmetic works on the content box: padding is subtracted here and added back when
		// the exact specs are built.
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - xpad;
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - ypad;

		// The ancestor cap only matters when a ratio differs from 1, so the tree walk is skipped
		// otherwise.
		if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			View parent = (View) getParent();
			// Climbs the view tree until the first ancestor with the given id. The walk stops at
			// the first parent that is not a View.
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						double parentWidth;
						// A positive layout width is a fixed pixel size. MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so the ancestor's last measured
						// width is used instead.
						if (lp.width > 0) {
							parentWidth = lp.width;
						} else {
							parentWidth = parent.getMeasuredWidth();
						}
						double viewWidthSuggestion = widthRatio * parentWidth
								- xpad;

						double parentHeight;
						if (lp.height > 0) {
							parentHeight = lp.height;
						} else {
							parentHeight = parent.getMeasuredHeight();
						}
						double viewHeightSuggestion = heightRatio
								* parentHeight - ypad;
						// Suggestions can only shrink the space. For example, widthRatio 0.5 with
						// parent width 400 and xpad 20 gives 180, so an available 300 becomes 180.
						if (viewWidthSuggestion > 0
								&& viewWidth > viewWidthSuggestion) {
							viewWidth = viewWidthSuggestion;
						}
						if (viewHeightSuggestion > 0
								&& viewHeight > viewHeightSuggestion) {
							viewHeight = viewHeightSuggestion;
						}
					}
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (heightFromWidth && widthFromHeight) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();
				if (width > 0 && height > 0) {
					// The smaller scale makes the drawable fit both ways. For example, a 300x200
					// box and a 100x100 drawable give min(3, 2) = 2, so the result is 200x200 plus
					// padding.
					final double scale = Math.min(Math.abs(viewWidth / width),
							Math.abs(viewHeight / height));
					width = width * scale;
					height = height * scale;

					final int specMode = MeasureSpec.EXACTLY;
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					final int widthComponent = (int) (0.5 + width) + xpad;
					final int heightComponent = (int) (0.5 + height) + ypad;
					int widthSpec = MeasureSpec.makeMeasureSpec(widthComponent,
							specMode);
					int heightSpec = MeasureSpec.makeMeasureSpec(
							heightComponent, specMode);
					super.onMeasure(widthSpec, heightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// For example, an available width of 300 and a 400x200 drawable give a height
					// of 150. The width spec is passed on unchanged.
					double height = viewWidth * drawable.getIntrinsicHeight() / intrinsicWidth;

					final int specMode = MeasureSpec.EXACTLY;
					final int heightComponent = (int) (0.5 + height) + ypad;
					int heightSpec = MeasureSpec.makeMeasureSpec(
							heightComponent, specMode);
					super.onMeasure(widthMeasureSpec, heightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// Mirrors the height case: a height of 150 and a 400x200 drawable give a width
					// of 300.
					double width = viewHeight * drawable.getIntrinsicWidth() / intrinsicHeight;

					final int specMode = MeasureSpec.EXACTLY;
					final int widthComponent = (int) (0.5 + width) + xpad;
					int widthSpec = MeasureSpec.makeMeasureSpec(widthComponent,
							specMode);
					super.onMeasure(widthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
