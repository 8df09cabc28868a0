package com.miritix.backstreetboys;

/**
 * The styleable arrays that the custom views read by index.
 */
public final class Styleables {

	public static final class AspectRatioStyleable {
		/**
		 * 0 aspectScaling, 1 heightRatio, 2 parentId, 3 widthRatio (attrs.xml).
		 */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
