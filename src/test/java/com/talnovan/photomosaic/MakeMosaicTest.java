/*
 * Runs the mosaic screen end to end under Robolectric. Each test launches it as the launcher
 * would, writes PNG photos into a temporary folder and plays the picker's result through pick,
 * which serves the path from MediaStoreStandIn. It then idles the main looper until the progress
 * dialog closes and reads the mosaic back from the two image views. The helpers are static so that
 * the other screen tests reuse the same flow.
 */
package com.talnovan.photomosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MakeMosaicTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void decodeAsOnADevice()
	{
		// With invalid data allowed, Robolectric would decode any bytes to a placeholder bitmap;
		// turned off, files that are not images decode to null, as they would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData( false );
	}

	@Test
	public void pickedPhotoBecomesMosaic() throws IOException
	{
		File photo = photos( folder, "photo.png", 100, 80, 3 );
		// A text file beside the photos means the mosaic must still come out when the folder holds
		// a file that does not decode.
		try ( FileWriter notAnImage = new FileWriter( new File( folder.getRoot(), "notes.txt" ) ) )
		{
			notAnImage.write( "not an image" );
		}
		MakeMosaicActivity activity = StartTest.launch().get();

		// The folder holds four PNGs of 100 by 80: three others plus the photo itself.
		ProgressDialog pd = pick( activity, photo );

		assertEquals( 51, pd.getProgress() );
		Bitmap mosaic = shownMosaic( activity );
		// A 100 by 80 photo gives a mosaic of 200 by 160, twice each side.
		assertEquals( 200, mosaic.getWidth() );
		assertEquals( 160, mosaic.getHeight() );
		assertEquals( View.VISIBLE, activity.findViewById( R.id.ButtonSaveImage ).getVisibility() );
	}

	@Test
	public void cancelledPickStartsNothing()
	{
		MakeMosaicActivity activity = StartTest.launch().get();
		activity.findViewById( R.id.ButtonSelectImage ).performClick();
		Intent pick = shadowOf( activity ).getNextStartedActivity();

		// The picker's result is refused, so no progress dialog may open and Save stays hidden.
		shadowOf( activity ).receiveResult( pick, Activity.RESULT_CANCELED, null );

		assertNull( ShadowDialog.getLatestDialog() );
		assertEquals( View.GONE, activity.findViewById( R.id.ButtonSaveImage ).getVisibility() );
	}

	@Test
	public void largePhotoDecodesAtHalfItsSize() throws IOException
	{
		File photo = photos( folder, "large.png", 2560, 1920, 0 );
		MakeMosaicActivity activity = StartTest.launch().get();

		pick( activity, photo );

		Bitmap mosaic = shownMosaic( activity );
		// Unlike the small photos, a 2560 by 1920 photo does not double: the mosaic keeps the
		// photo's own size.
		assertEquals( 2560, mosaic.getWidth() );
		assertEquals( 1920, mosaic.getHeight() );
	}

	@Test
	public void secondPickGetsMosaicOfItsOwnSize() throws IOException
	{
		MakeMosaicActivity activity = StartTest.launch().get();
		pick( activity, photos( folder, "first.png", 60, 40, 0 ) );
		Bitmap first = shownMosaic( activity );

		// The second photo gets a fresh subfolder under the root, so it sits alone rather than
		// beside first.png.
		TemporaryFolder other = new TemporaryFolder( folder.getRoot() );
		other.create();
		pick( activity, photos( other, "second.png", 100, 80, 0 ) );

		Bitmap second = shownMosaic( activity );
		assertEquals( 200, second.getWidth() );
		assertEquals( 160, second.getHeight() );
		// The first mosaic, from a 60 by 40 photo, must still be 120 wide after the second pick,
		// so it was not resized in place.
		assertEquals( 120, first.getWidth() );
	}

	/** Writes the photo and that many others of its size into the test's folder. */
	static File photos( TemporaryFolder folder, String name, int width, int height, int others ) throws IOException
	{
		// The others are named other0.png, other1.png and so on; newFile throws if the name is
		// already taken, so name must not be one of these.
		for ( int i = 0; i < others; i++ )
			ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", folder.newFile( "other" + i + ".png" ) );
		File photo = folder.newFile( name );
		ImageIO.write( new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB ), "png", photo );
		return photo;
	}

	/** Plays the host's picker and media store, then waits for the mosaic dialog to close. */
	static ProgressDialog pick( MakeMosaicActivity activity, File photo )
	{
		activity.findViewById( R.id.ButtonSelectImage ).performClick();
		Intent pick = shadowOf( activity ).getNextStartedActivity();
		assertEquals( Intent.ACTION_PICK, pick.getAction() );
		assertEquals( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData() );
		Robolectric.setupContentProvider( MediaStoreStandIn.class, "media" ).pickedPath = photo.getPath();

		shadowOf( activity ).receiveResult( pick, Activity.RESULT_OK,
				new Intent().setData( ContentUris.withAppendedId( pick.getData(), 1 ) ) );
		return waitForDismiss( (ProgressDialog) ShadowDialog.getLatestDialog() );
	}

	static ProgressDialog waitForDismiss( ProgressDialog pd )
	{
		long end = System.currentTimeMillis() + 30000;
		// Idles the main looper until the dialog closes or 30 seconds pass, so that work posted
		// back to the main thread gets to run.
		while ( pd.isShowing() && System.currentTimeMillis() < end )
			shadowOf( Looper.getMainLooper() ).idle();
		// A timeout fails here instead of letting the caller check a half-finished screen.
		assertFalse( pd.isShowing() );
		return pd;
	}

	/** The mosaic, checked to be the same in both image views. */
	static Bitmap shownMosaic( MakeMosaicActivity activity )
	{
		Bitmap fitted = ( (BitmapDrawable) ( (ImageView) activity.findViewById( R.id.ImageViewMosaicImage ) ).getDrawable() ).getBitmap();
		Bitmap scrolled = ( (BitmapDrawable) ( (ImageView) activity.findViewById( R.id.ImageViewMosaicImageScroll ) ).getDrawable() ).getBitmap();
		// Both views must hold the very same Bitmap object, not just equal ones.
		assertSame( fitted, scrolled );
		return fitted;
	}
}
