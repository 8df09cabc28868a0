/*
 * Each test measures an AspectRatioImageView that holds a 200x100 drawable under exact 400x300
 * specs, and checks the size chosen for each aspectScaling setting. Attributes are built in code
 * by Robolectric rather than inflated from XML. The last test puts the view under a parent whose
 * id parentId names, so widthRatio limits the width. It then checks that the limit goes away once
 * no ancestor has that id.
 */
package com.miritix.backstreetboys;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * An activity that is only built, not set up, is enough as a context for views.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/** A 200x100 image in a 400x300 space, measured with the given attributes. */
	private AspectRatioImageView measure(AttributeSet attrs) {
		return measure(new AspectRatioImageView(activity, attrs));
	}

	private static AspectRatioImageView measure(AspectRatioImageView view) {
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		// A plain view would take exactly 400x300 from these specs; the assertions check where
		// this view departs from them.
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		return view;
	}

	private static AttributeSet scaling(String directions) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScaling, directions).build();
	}

	@Test
	public void heightFollowsWidth() {
		// Width stays 400 and height follows the 2:1 image, 400/2 = 200.
		AspectRatioImageView view = measure(scaling("heightToWidth"));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void widthFollowsHeight() {
		// Height stays 300 and width follows, 300*2 = 600, even though only 400 was offered.
		AspectRatioImageView view = measure(scaling("widthToHeight"));
		assertEquals(600, view.getMeasuredWidth());
		assertEquals(300, view.getMeasuredHeight());
	}

	@Test
	public void bothSidesFitTheSpace() {
		// With both directions the fitting size wins: 400 across gives 200 high, inside 300, while
		// 300 high would need 600 across.
		AspectRatioImageView view = measure(scaling("heightToWidth|widthToHeight"));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void namedAncestorLimitsTheSpace() {
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.recycler);
		// The parent is never measured or laid out here, so the 300 it offers comes from these
		// LayoutParams.
		parent.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectScaling, "heightToWidth|widthToHeight")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		parent.addView(view);
		measure(view);
		// Half of the ancestor's 300 leaves 150 across, so the image is 150x75.
		assertEquals(150, view.getMeasuredWidth());
		assertEquals(75, view.getMeasuredHeight());

		// In a shown window with no ancestor of that id, the walk ends at the top and the space
		// stays as it is.
		parent.setId(View.NO_ID);
		// setContentView puts the parent in a set-up activity's window, giving the view a real
		// chain of ancestors above it.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
		measure(view);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}
}
