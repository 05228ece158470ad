package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Styleable attribute arrays, as aapt generates them in R.
 */
final class StyleableResources
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
