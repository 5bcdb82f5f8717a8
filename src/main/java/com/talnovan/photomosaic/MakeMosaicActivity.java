package com.talnovan.photomosaic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MakeMosaicActivity extends Activity {
	private String selectedImagePath;
	public static final int SELECT_IMAGE = 1;
	public static final int THUMBNAIL_WIDTH = 25;
	public static final int THUMBNAIL_HEIGHT = 25;
	public static final int NUM_MOSAIC_IMAGES = 50;
	public static final int IMAGE_OPACITY = 195;		// ~76% of 255
	private Bitmap mosaicBitmap;
	private Bitmap thumbnailImagesCombined;
	private File outputFile;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.makemosaic);
        
        addButtonListeners();
        
        // AdMob testing
		AdManager.setTestDevices( new String[] {
				"emulator",						// Android emulator
				"TEST_DEVICE_ID_PLACEHOLDER",
				} );
	}

	/**
	 * Puts the existing mosaic back into both image views and keeps the save button visible.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		// Re-draw the bitmap to handle orientation change
		if ( mosaicBitmap != null )
		{
			ImageView iv = (ImageView) findViewById( R.id.ImageViewMosaicImage );
			iv.setImageBitmap( mosaicBitmap );
			iv = (ImageView) findViewById( R.id.ImageViewMosaicImageScroll );
			iv.setImageBitmap( mosaicBitmap );

			Button saveImage = (Button) findViewById( R.id.ButtonSaveImage );
			saveImage.setVisibility( View.VISIBLE );
		}
	}
	
	private void addButtonListeners() {
		Button selectImages = (Button) findViewById( R.id.ButtonSelectImage );
		selectImages.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Start the Activity to pick an image
				Intent photoPickIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
				startActivityForResult( photoPickIntent, SELECT_IMAGE );
			}
		} );
		
		Button saveImage = (Button) findViewById( R.id.ButtonSaveImage );
		saveImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mosaicBitmap != null )
				{
					// Indeterminate and not cancelable. The save thread dismisses it.
					final ProgressDialog pd = ProgressDialog.show( MakeMosaicActivity.this, "保存",  "保存马赛克", true, false );
					pd.setOnDismissListener( new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// outputFile is set by the save thread before it dismisses the dialog, and is
							// null when nothing was saved.
							if ( outputFile != null )
							{
								Context context = getApplicationContext();
								CharSequence text = "照片保存为 " + outputFile.getAbsolutePath();
								int duration = Toast.LENGTH_LONG;
	
								Toast toast = Toast.makeText(context, text, duration);
								toast.show();
							}
						}
					} );
					SaveImageRunnable r = new SaveImageRunnable( selectedImagePath, pd );
					Thread t = new Thread( r );
					t.start();
				}
			}
		} );

		final ScrollView sv = (ScrollView) findViewById( R.id.ScrollViewMosaicScroll );
		final ImageView iv = (ImageView) findViewById( R.id.ImageViewMosaicImage );
		final ImageView ivScroll = (ImageView) findViewById( R.id.ImageViewMosaicImageScroll );

		// A long press on the fitted image switches to the scrolling view, and a long press there
		// switches back.
		iv.setOnLongClickListener( new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				iv.setVisibility( View.GONE );
				sv.setVisibility( View.VISIBLE );
				return true;
			}
		} );
		
		ivScroll.setOnLongClickListener( new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				iv.setVisibility( View.VISIBLE );
				sv.setVisibility( View.GONE );
				return true;
			}
		} );
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		if ( requestCode == SELECT_IMAGE && resultCode == RESULT_OK )
		{
			Uri selectedImage = data.getData();
			String imagePath = getImagePickPath( selectedImage );
			// Kept so the save step can name its output after this image.
			selectedImagePath = imagePath;

			if ( imagePath != null && imagePath.length() > 0 )
			{
				final ProgressDialog pd = new ProgressDialog( this );
				pd.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
				pd.setTitle( "创建马赛克" );
				pd.setProgress( 0 );
				// One step per thumbnail plus one for the final compositing step.
				pd.setMax( NUM_MOSAIC_IMAGES + 1 );
				pd.show();

				pd.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Draw the bitmap
						if ( mosaicBitmap != null )
						{
							ImageView iv = (ImageView) findViewById( R.id.ImageViewMosaicImage );
							iv.setImageBitmap( mosaicBitmap );
							iv = (ImageView) findViewById( R.id.ImageViewMosaicImageScroll );
							iv.setImageBitmap( mosaicBitmap );

							Button saveImage = (Button) findViewById( R.id.ButtonSaveImage );
							saveImage.setVisibility( View.VISIBLE );
						}
					}
				} );
				LoadThumbnailImagesRunnable r = new LoadThumbnailImagesRunnable( imagePath, pd );
				Thread t = new Thread( r );
				t.start();
			}
		}
	}
	
	public String getImagePickPath( Uri uri )
	{
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query( uri, projection, null, null, null );
		int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
		// Reads the file path from the first row of the result.
		cursor.moveToFirst();
		String returnString = cursor.getString( column_index );
		cursor.close();

		return returnString;
	}
	
	private Bitmap getThumbnailBitmap(String path, int thumbnailWidth, int thumbnailHeight) {	 
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
 
        int inSampleSize = 1;
 
        // Doubles the sample size until the image fits within the requested box, then steps back
        // one power of two so the result is at least the box in one dimension. For 2560x1920 with
        // 640x480 the loop stops at 4 and decodes at 2, giving 1280x960.
        while ( (((float) bounds.outWidth) / inSampleSize) > thumbnailWidth || (((float) bounds.outHeight) / inSampleSize) > thumbnailHeight )
        {
            inSampleSize *= 2;
        }

        if ( inSampleSize > 1 )
        	inSampleSize /= 2;
 
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = inSampleSize;
        
        return BitmapFactory.decodeFile( path, bounds );
	} 
	
	private class LoadThumbnailImagesRunnable implements Runnable
	{
		private String imagePath;
		private ProgressDialog pd;
		
		public LoadThumbnailImagesRunnable( String imagePath, ProgressDialog pd )
		{
			this.imagePath = imagePath;
			this.pd = pd;
		}

		@Override
		public void run()
		{
			// Load thumbnail images, from the same directory as the picked image
			if ( pd == null || imagePath == null )
				return;
				
			File f = new File( imagePath );
			// Thumbnails come from every entry in the picked image's folder. Entries that are not
			// images decode to null and are retried.
			File imageDir = new File( f.getParent() );
			File[] files = imageDir.listFiles();
			
			if ( files != null && files.length >= 1 )
			{
				Bitmap[] bitmaps = new Bitmap[ NUM_MOSAIC_IMAGES ]; 
				for ( int i = 0; i < NUM_MOSAIC_IMAGES; i++ )
				{
					// Stops loading once the dialog is no longer showing.
					if ( !pd.isShowing() )
						return;
						
					// Files are chosen at random with replacement, so duplicates are possible.
					int index = (int) (Math.random() * files.length);
					bitmaps[ i ] = getThumbnailBitmap( files[ index ].toString(), THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT );
					// A file that does not decode yields null; the slot is retried with another
					// random file, so only decoded thumbnails advance the progress bar.
					if ( bitmaps[ i ] == null )
						i--;
					else
						pd.incrementProgressBy( 1 );
				}
				
				Bitmap pickBitmap = getThumbnailBitmap( imagePath, 640, 480 );

				// Create a bitmap to combine all thumbnails onto into one bitmap, new for each mosaic
				thumbnailImagesCombined = Bitmap.createBitmap( pickBitmap.getWidth(), pickBitmap.getHeight(), Bitmap.Config.ARGB_8888 );
				
				// Fill the thumbnailImagesCombined bitmap with the thumbnails as tiles, using canvas, 
				// then use canvas to draw the picked image on top
				Canvas canvas = new Canvas( thumbnailImagesCombined );
				
				// The extra row and column cover the remainder at the right and bottom edges.
				// Width 640 with 25-pixel tiles gives 26 columns, covering 650 pixels. Tile size
				// is taken from the first thumbnail, and every tile is drawn scaled to it.
				for ( int y = 0; y < thumbnailImagesCombined.getHeight() / bitmaps[ 0 ].getHeight() + 1; y++ )
					for ( int x = 0; x < thumbnailImagesCombined.getWidth() / bitmaps[ 0 ].getWidth() + 1; x++ )
					{
						Bitmap bm = bitmaps[ (int) (Math.random() * bitmaps.length) ];
						canvas.drawBitmap( bm, null, new Rect( bitmaps[ 0 ].getWidth() * x, bitmaps[ 0 ].getHeight() * y,
								bitmaps[ 0 ].getWidth() * ( x + 1 ), bitmaps[ 0 ].getHeight() * ( y + 1 ) ), null );	
					}
				
				// Drawn into a new bitmap, which replaces the shown and saved one only once it is done.
				Bitmap newMosaicBitmap = Bitmap.createBitmap( pickBitmap.getWidth() * 2, pickBitmap.getHeight() * 2, Bitmap.Config.ARGB_8888 );
				canvas = new Canvas( newMosaicBitmap );
				
				Paint paint = new Paint();
				// The same paint is used for both layers, so tiles and the picked image are both
				// drawn at 195/255 alpha, with the picked image on top.
				paint.setAlpha( IMAGE_OPACITY );
				canvas.drawBitmap( thumbnailImagesCombined , new Rect(0, 0, thumbnailImagesCombined.getWidth(), thumbnailImagesCombined.getHeight() ),
							new Rect( 0, 0, newMosaicBitmap.getWidth(), newMosaicBitmap.getHeight() ), paint );
				canvas.drawBitmap( pickBitmap, new Rect(0, 0, pickBitmap.getWidth(), pickBitmap.getHeight() ),
						new Rect( 0, 0, newMosaicBitmap.getWidth(), newMosaicBitmap.getHeight() ), paint );
				mosaicBitmap = newMosaicBitmap;
				pd.incrementProgressBy( 1 );
				// Dismissing runs the onDismiss listener, which shows mosaicBitmap and the save
				// button.
				pd.dismiss();
			}
			else
			{
				// No files in the directory: dismiss the dialog and display nothing
				pd.dismiss();
			}
		}
	}
	
	private class SaveImageRunnable implements Runnable
	{
		private String imagePath;
		private ProgressDialog pd;
		
		public SaveImageRunnable( String imagePath, ProgressDialog pd )
		{
			this.pd = pd;
			this.imagePath = imagePath;
		}

		@Override
		public void run()
		{
			if ( imagePath == null || imagePath.length() == 0 || pd == null )
				return;
				
			File extDir = Environment.getExternalStorageDirectory();
			
			// See if our directory exists, if not create it
			File dir = new File( extDir.toString() + "/PhotoMosaic/" );
			if ( !dir.exists() )
				dir.mkdirs();
			
			// Create a new file object using the name and location of the original file picked
			File inputFile = new File( imagePath );
			// The name is kept up to its first dot, so "a.b.jpg" becomes "a_mosaic.png". An
			// existing file with that name is overwritten.
			String[] split = inputFile.getName().split( "\\." );
			outputFile = new File( dir, split[ 0 ] + "_mosaic.png" );

			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream( outputFile );
				BufferedOutputStream bos = new BufferedOutputStream( fos );
				// PNG is lossless, so the quality value has no effect.
				// A failed write makes compress return false.
				if ( !mosaicBitmap.compress( Bitmap.CompressFormat.PNG, 100, bos ) )
					outputFile = null;
				bos.flush();
				bos.close();
				fos.close();
			}
			catch ( FileNotFoundException fnfe )
			{
				fnfe.printStackTrace();
				// Nothing was written, so no toast reports the file as saved.
				outputFile = null;
			}
			catch ( IOException ioe )
			{
				ioe.printStackTrace();
				outputFile = null;
			}
			finally
			{
				try
				{
					if ( fos != null )
						fos.close();
				}
				catch ( IOException ioe )
				{
					ioe.printStackTrace();
				}
			}
			
			// Dismiss the progress dialog
			pd.dismiss();
		}
	}
}
