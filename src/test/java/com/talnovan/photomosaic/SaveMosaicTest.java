/*
 * Tests the Save button once a mosaic has been made. It saves into a PhotoMosaic folder on
 * external storage, and a toast names the file only when the write succeeds. With no mosaic, it
 * neither opens a dialog nor creates the folder.
 */
package com.talnovan.photomosaic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveMosaicTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mosaicIsSavedAsPng() throws IOException
	{
		// The photo name "beach.day.png" is saved as "beach_mosaic.png", which keeps only the part
		// before the first dot.
		File photo = MakeMosaicTest.photos( folder, "beach.day.png", 60, 40, 2 );
		MakeMosaicActivity activity = StartTest.launch().get();
		MakeMosaicTest.pick( activity, photo );
		Bitmap mosaic = MakeMosaicTest.shownMosaic( activity );

		activity.findViewById( R.id.ButtonSaveImage ).performClick();
		MakeMosaicTest.waitForDismiss( (ProgressDialog) ShadowDialog.getLatestDialog() );

		File saved = new File( Environment.getExternalStorageDirectory(), "PhotoMosaic/beach_mosaic.png" );
		Bitmap decoded = BitmapFactory.decodeFile( saved.getPath() );
		assertEquals( mosaic.getWidth(), decoded.getWidth() );
		assertEquals( mosaic.getHeight(), decoded.getHeight() );
		// The toast text ends with the saved file's absolute path.
		assertEquals( "照片保存为 " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast() );
	}

	@Test
	public void failedSaveIsNotReportedAsSaved() throws IOException
	{
		MakeMosaicActivity activity = StartTest.launch().get();
		MakeMosaicTest.pick( activity, MakeMosaicTest.photos( folder, "beach.png", 60, 40, 0 ) );
		// A folder where the file would go makes the write fail.
		new File( Environment.getExternalStorageDirectory(), "PhotoMosaic/beach_mosaic.png" ).mkdirs();

		activity.findViewById( R.id.ButtonSaveImage ).performClick();
		MakeMosaicTest.waitForDismiss( (ProgressDialog) ShadowDialog.getLatestDialog() );

		// With the write blocked, no toast at all may appear.
		assertNull( ShadowToast.getLatestToast() );
	}

	@Test
	public void saveWithoutMosaicDoesNothing()
	{
		MakeMosaicActivity activity = StartTest.launch().get();

		// The button is still hidden here; performClick fires its listener anyway.
		activity.findViewById( R.id.ButtonSaveImage ).performClick();

		assertNull( ShadowDialog.getLatestDialog() );
		// Not even the PhotoMosaic folder may be created.
		assertFalse( new File( Environment.getExternalStorageDirectory(), "PhotoMosaic" ).exists() );
	}
}
