package com.talnovan.photomosaic;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Test stand-in for the host's media store, which Robolectric lacks: registered for the
 * authority "media", it answers every query with one row whose DATA column holds the path
 * of the test's own picked photo.
 */
public class MediaStoreStandIn extends ContentProvider {
	String pickedPath;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
	{
		MatrixCursor cursor = new MatrixCursor( new String[] { MediaStore.Images.Media.DATA } );
		cursor.addRow( new Object[] { pickedPath } );
		return cursor;
	}

	@Override
	public String getType( Uri uri )
	{
		return null;
	}

	@Override
	public Uri insert( Uri uri, ContentValues values )
	{
		return null;
	}

	@Override
	public int delete( Uri uri, String selection, String[] selectionArgs )
	{
		return 0;
	}

	@Override
	public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
	{
		return 0;
	}
}
