package com.pelvovo.sholawatnissasabyanterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio, optionally capped by a fraction of a
 * chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean			adjustWidth;
	private final boolean			adjustHeight;
	private final int				parentId;
	private final double			widthRatio;
	private final double			heightRatio;

	// CONSTRUCTOR
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	// CONSTRUCTOR
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: bit 1 adjusts width, bit 2 adjusts height, and 3 sets both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// NO_ID means no ancestor cap; the cap is also skipped when both ratios stay at the default
		// 1.0.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View currParent = (View) getParent();
			double val;
			// Walks up the view tree until the ancestor with parentId is found; if none matches,
			// the walk ends at the top view and the limits stay as the measure spec gave them.
			while (currParent != null)
			{
				if (currParent.getId() == parentId)
				{
					ViewGroup.LayoutParams parentLayoutParams = currParent.getLayoutParams();
					if (parentLayoutParams != null)
					{
						// A fixed layout width is used when set; otherwise the ancestor's last
						// measured width is used, which may still be 0 early in layout.
						if (parentLayoutParams.width > 0)
							val = parentLayoutParams.width * widthRatio - paddingH;
						else
							val = currParent.getMeasuredWidth() * widthRatio - paddingH;
						// The cap only ever shrinks the limit and is ignored when it comes out at
						// zero or below.
						if (val > 0 && maxWidth > val) maxWidth = val;
						if (parentLayoutParams.height > 0)
							val = parentLayoutParams.height * heightRatio - paddingV;
						else
							val = currParent.getMeasuredHeight() * heightRatio - paddingV;
						if (val > 0 && maxHeight > val) maxHeight = val;
					}
					break;
				}
				else
					currParent = currParent.getParent() instanceof View ? (View) currParent.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null)
			if (adjustWidth && adjustHeight)
			{
				// not sure if the drawable will be ready by the time onMeasure is called
				double origW = d.getIntrinsicWidth();
				double origH = d.getIntrinsicHeight();
				if (origW > 0 && origH > 0)
				{
					// w / w' would tell us how much we need to scale our width to fit the original width
					// h / h' would tell us how much we need to scale our width to fit the original height
					// either of these could scale up (>1) or down (<1), we want the smaller of the two
					double scaleFactor = Math.min(Math.abs(maxWidth / origW), Math.abs(maxHeight / origH));
					// Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
					// back after scaling.
					int w = (int) (origW * scaleFactor + 0.5) + paddingH;
					int h = (int) (origH * scaleFactor + 0.5) + paddingV;

					int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
					int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

					super.onMeasure(wSpec, hSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustWidth)
			{
				double origW = d.getIntrinsicWidth();
				if (origW > 0)
				{
					// keep the given width and derive the height from the drawable's aspect ratio
					int h = (int) (maxWidth * d.getIntrinsicHeight() / origW + 0.5) + paddingV;
					int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

					super.onMeasure(widthMeasureSpec, hSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (adjustHeight)
			{
				double origH = d.getIntrinsicHeight();
				if (origH > 0)
				{
					// keep the given height and derive the width from the drawable's aspect ratio
					int w = (int) (d.getIntrinsicWidth() * maxHeight / origH + 0.5) + paddingH;
					int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);

					super.onMeasure(wSpec, heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
