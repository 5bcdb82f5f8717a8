/*
 * Checks the two ways the mosaic is shown, a fitted image view and a scroll view holding a second
 * image view, after a pick made through MakeMosaicTest's helpers. One test swaps between the two
 * with long presses. The other rotates the screen and expects the same activity instance, mosaic
 * and Save button to remain.
 */
package com.talnovan.photomosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MosaicViewsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void longPressSwapsFittedAndScrollingViews() throws IOException
	{
		MakeMosaicActivity activity = StartTest.launch().get();
		MakeMosaicTest.pick( activity, MakeMosaicTest.photos( folder, "photo.png", 60, 40, 1 ) );
		View fitted = activity.findViewById( R.id.ImageViewMosaicImage );
		View scroll = activity.findViewById( R.id.ScrollViewMosaicScroll );

		// A long press on the fitted view hides it and shows the scroll view in its place.
		fitted.performLongClick();
		assertEquals( View.GONE, fitted.getVisibility() );
		assertEquals( View.VISIBLE, scroll.getVisibility() );

		// The long press that swaps back goes to the image inside the scroll view, not to the
		// scroll view itself.
		activity.findViewById( R.id.ImageViewMosaicImageScroll ).performLongClick();
		assertEquals( View.VISIBLE, fitted.getVisibility() );
		assertEquals( View.GONE, scroll.getVisibility() );
	}

	@Test
	public void rotationKeepsMosaic() throws IOException
	{
		ActivityController<MakeMosaicActivity> controller = StartTest.launch();
		MakeMosaicActivity activity = controller.get();
		MakeMosaicTest.pick( activity, MakeMosaicTest.photos( folder, "photo.png", 60, 40, 1 ) );
		Bitmap mosaic = MakeMosaicTest.shownMosaic( activity );

		Configuration landscape = new Configuration( activity.getResources().getConfiguration() );
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric calls onConfigurationChanged when the activity declares that it handles the
		// change itself, and otherwise recreates it.
		controller.configurationChange( landscape );

		// The same instance means the activity handled the rotation itself rather than being
		// rebuilt.
		assertSame( activity, controller.get() );
		assertSame( mosaic, MakeMosaicTest.shownMosaic( activity ) );
		assertEquals( View.VISIBLE, activity.findViewById( R.id.ButtonSaveImage ).getVisibility() );
	}
}
