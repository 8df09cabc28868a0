package com.miritix.backstreetboys;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

//
// Class that scales images to fit available space
// without changing the aspect ratio.
//
public class AspectRatioImageView extends ImageView {

	//
	// These save results of styleable attributes
	// for use in later calls onMeasure()
	//
	private final boolean scaleHeightToWidth;
	private final boolean scaleWidthToHeight;
	/**
	 * -1 means no ancestor is named, which turns off the ancestor size limit in onMeasure.
	 */
	private final int parentId;

	/**
	 * Both default to 1.0; when both stay 1.0 the ancestor lookup is skipped even if parentId is
	 * set.
	 */
	private final double widthRatio;
	private final double heightRatio;


	//
	// Constructors
	//
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		//
		// Process our XML attributes
		//
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Bit flags: 1 scales height to width, 2 scales width to height, 3 does both, 0 leaves
		// measuring to ImageView.
		int scalingDirections = typedArray.getInt(R.styleable.AspectRatioImageView_aspectScaling, 0);

		scaleHeightToWidth = ((scalingDirections & 1) == 1);
		scaleWidthToHeight = ((scalingDirections & 2) == 2);

		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Don't forget this
		typedArray.recycle();

	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int iPaddingWidth = getPaddingLeft() + getPaddingRight();
		int iPaddingHeight = getPaddingTop() + getPaddingBottom();

		// Specs include padding, so it is removed here and added back when the exact specs are
		// built.
		double dWidth = MeasureSpec.getSize(widthMeasureSpec) - iPaddingWidth;
		double dHeight = MeasureSpec.getSize(heightMeasureSpec) - iPaddingHeight;

		//
		// Resize according to first parent view dimension
		// identified by ID
		//
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

			// Walks up the ancestors; only the first one whose id matches limits the size, and
			// none matching leaves it unchanged.
			View v = (View) this.getParent();
			while (v != null) {
				if (v.getId() == parentId) {
					double dParentWidth = 0;
					double dParentHeight = 0;

					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {

						// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed layout size
						// is used; otherwise the ancestor's last measured size.
						if (lp.width > 0) {
							dParentWidth = lp.width;
						} else {
							dParentWidth = v.getMeasuredWidth();
						}

						// E.g. ancestor width 1000, ratio 0.5, padding 20 gives 480.
						dParentWidth = dParentWidth * widthRatio - iPaddingWidth;

						if (lp.height > 0) {
							dParentHeight = lp.height;
						} else {
							dParentHeight = v.getMeasuredHeight();
						}

						dParentHeight = dParentHeight * heightRatio - iPaddingHeight;
					}

					// The ancestor can only shrink the space, never enlarge it, and a non-positive
					// limit is ignored.
					if (dParentWidth > 0 && dWidth > dParentWidth) {
						dWidth = dParentWidth;
					}
					if (dParentHeight > 0 && dHeight > dParentHeight) {
						dHeight = dParentHeight;
					}
					break;
				}

				// The top view's parent is the window's, not a View, and ends the walk.
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}

		//
		// Retrieve the image if there is one
		//
		Drawable d = getDrawable();
		if (d != null) {
			if (scaleHeightToWidth && scaleWidthToHeight) {

				//
				// Try to strike the right balance between width and height
				//
				double dImageWidth = d.getIntrinsicWidth();
				double dImageHeight = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, which falls back to normal
				// measuring.
				if (dImageWidth > 0 && dImageHeight > 0) {

					// Try width first
					double dAspectRatio = Math.abs(dWidth / dImageWidth);
					double dAspectRatio1 = Math.abs((dHeight / dImageHeight));

					// The smaller factor makes both sides fit: space 400x300, image 200x100 gives
					// factors 2 and 3, so 2 and a 400x200 result.
					dAspectRatio = Math.min(dAspectRatio, dAspectRatio1);

					// Do the scaling
					dImageWidth *= dAspectRatio;
					dImageHeight *= dAspectRatio;

					// Round to the nearest pixel
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (dImageWidth + 0.5) + iPaddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (dImageHeight + 0.5) + iPaddingHeight, MeasureSpec.EXACTLY));

				} else {

					// Or take the easy way out.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				}
			} else if (scaleHeightToWidth) {

				//
				// The original image may be huge, so the image's height
				// may need to be changed.
				//
				double dImageWidth = d.getIntrinsicWidth();
				// A non-positive intrinsic width would divide by zero or flip the sign, so normal
				// measuring is used.
				if (dImageWidth > 0) {
					double dImageHeight = d.getIntrinsicHeight();

					// Do the scaling
					dImageHeight *= dWidth;
					// height = intrinsicHeight * width / intrinsicWidth; a 200x100 image in 400
					// width gives 200.
					dImageHeight = dImageHeight / dImageWidth;

					// Round to the nearest pixel
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (dImageHeight + 0.5) + iPaddingHeight, MeasureSpec.EXACTLY));

				} else {

					// Or take the easy way out.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				}
			} else if (scaleWidthToHeight) {

				//
				// The original image may be huge, so the image's width
				// may need to be changed.
				//
				double dImageHeight = d.getIntrinsicHeight();
				if (dImageHeight > 0) {
					double dImageWidth = d.getIntrinsicWidth();

					// Do the scaling
					dImageWidth *= dHeight;
					// width = intrinsicWidth * height / intrinsicHeight; a 200x100 image in 300
					// height gives 600.
					dImageWidth = dImageWidth / dImageHeight;

					// Round to the nearest pixel
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (dImageWidth + 0.5) + iPaddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);

				} else {

					// Or take the easy way out.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				}
			} else {
				// No action
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
