/*
 * Starts the app from the launch intent that the package manager builds from the manifest, the
 * same way every screen test starts it. The test checks the first screen: Select shown, Save
 * hidden, and the fitted view shown in place of the scroll view.
 */
package com.talnovan.photomosaic;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a launcher does, from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherStartsMakeMosaicScreen()
	{
		MakeMosaicActivity activity = launch().get();
		assertEquals( View.VISIBLE, activity.findViewById( R.id.ButtonSelectImage ).getVisibility() );
		assertEquals( View.GONE, activity.findViewById( R.id.ButtonSaveImage ).getVisibility() );
		assertEquals( View.VISIBLE, activity.findViewById( R.id.ImageViewMosaicImage ).getVisibility() );
		assertEquals( View.GONE, activity.findViewById( R.id.ScrollViewMosaicScroll ).getVisibility() );
	}

	static ActivityController<MakeMosaicActivity> launch()
	{
		// The launch intent comes from the manifest's launcher entry, so a changed entry fails
		// every test that starts through here.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage( "com.talnovan.photomosaic" );
		assertEquals( MakeMosaicActivity.class.getName(), launch.getComponent().getClassName() );
		// setup() takes the activity through create, start and resume and makes it visible before
		// any view is looked up.
		return Robolectric.buildActivity( MakeMosaicActivity.class, launch ).setup();
	}
}
