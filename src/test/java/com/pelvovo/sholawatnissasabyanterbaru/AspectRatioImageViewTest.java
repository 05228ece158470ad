/*
 * Measures AspectRatioImageView with a 200×100 drawable, a 2:1 ratio, under different adjust
 * attributes and measure specs. The width case keeps an exact 400 and derives the height, and the
 * height case keeps an exact 300 and derives the width, each within an AT_MOST 1000 limit. The
 * third case adds parentId and widthRatio attributes that name an id no ancestor has, and expects
 * the same sizes as the plain width case.
 */
package com.pelvovo.sholawatnissasabyanterbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView takes its free side from its drawable's ratio. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * Builds the view on the application context with only the adjust attribute, so it has no
	 * parent, gives it the 2:1 drawable and measures it once.
	 */
	private AspectRatioImageView measure(String adjust, int widthSpec, int heightSpec)
	{
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		view.setImageDrawable(new SizedDrawable(200, 100));
		view.measure(widthSpec, heightSpec);
		return view;
	}

	@Test
	public void widthFlagKeepsWidthAndTakesHeightFromIt()
	{
		// 400 wide divided by the ratio 200/100 gives 200 high, which fits under the 1000 limit.
		AspectRatioImageView view = measure("width", MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void heightFlagKeepsHeightAndTakesWidthFromIt()
	{
		// 300 high times the ratio 2 gives 600 wide, under the 1000 limit on width.
		AspectRatioImageView view = measure("height", MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(600, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}

	/** A parent id that no ancestor has: the walk stops at the window's top view. */
	@Test
	public void aCapWithNoMatchingAncestorKeepsTheGivenLimits()
	{
		// A real activity is used so that setContentView below puts the view inside a window's
		// view tree that the parent walk can climb.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
				.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		view.setImageDrawable(new SizedDrawable(200, 100));
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	/** A plain colour with an intrinsic size, so the view has a ratio to keep. */
	private static final class SizedDrawable extends ColorDrawable
	{
		private final int width;
		private final int height;

		SizedDrawable(int width, int height)
		{
			// The colour plays no part in measuring; only the intrinsic size below does.
			super(0xFF3366CC);
			this.width = width;
			this.height = height;
		}

		/**
		 * ColorDrawable on its own reports -1 for its intrinsic size, which would leave the view
		 * no ratio to keep.
		 */
		@Override
		public int getIntrinsicWidth()
		{
			return width;
		}

		@Override
		public int getIntrinsicHeight()
		{
			return height;
		}
	}
}
