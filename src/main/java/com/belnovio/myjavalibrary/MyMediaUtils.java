/*
 * Static helpers that query a ContentResolver about media files. One path maps a file path to a
 * MediaStore audio content Uri through its row id. Others read a Uri's display name, or read its
 * title, artist and album either into an array or into one joined string, where the string form
 * delegates to the array form. scanMediaFile asks the system media scanner to index a single file.
 */
package com.belnovio.myjavalibrary;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

public class MyMediaUtils
{
	static private String logtag = "myjavalibrary";
	
	/**
	 * Returns -1 when no row matches or when anything throws, including a null cursor, which fails
	 * inside the try.
	 */
	static private long getAudioIdFromFilePath(String filePath, ContentResolver resolver)
	{
		long 	audioId 	= -1;
		
		try {
			Uri 		uriTmp 		= MediaStore.Audio.Media.getContentUri("external");
			String[] 	projection 	= {"_id"};
			Cursor 		cursor 		= resolver.query(uriTmp, projection, "_data LIKE ?", new String[]{filePath}, null);
			
			if (cursor.moveToFirst())
				audioId = cursor.getLong(cursor.getColumnIndex(projection[0]));
			cursor.close();
		} catch (Exception e) {
			audioId = -1;
		}
		
		return audioId;	
	}
	
	static public Uri getAudioUriFromFilePath(String filePath, ContentResolver resolver)
	{
		try {
			Uri uriTmp = MediaStore.Audio.Media.getContentUri("external");
			
			long audioId = getAudioIdFromFilePath(filePath, resolver);
			if (audioId == -1)
				return null;
			// The row id becomes the last path segment, so id 42 gives the external audio Uri
			// followed by /42.
			return Uri.withAppendedPath(uriTmp, String.format("%d", audioId));
		} catch (Exception e) {
			return null;
		}		
	}	

	
	public static String getDisplayName(Uri uri, ContentResolver resolver)
	{
		String[] 	projection;
		Cursor 		cursor;
		String 		name;
		
		projection = new String[] { OpenableColumns.DISPLAY_NAME };
		cursor = resolver.query(uri, projection, null, null, null);
		// The result stays an empty string, not null, when the cursor is null or has no rows.
		name = "";
		if (cursor != null) 
		{
			try
			{
				if (cursor.moveToFirst())
				name = cursor.getString(0);
			}
			finally
			{
				cursor.close();
			}
		}
		
		return name;
	}

	public static String getID3Info(Uri uri, ContentResolver resolver)
	{
		String 		title;
		String 		album;
		String 		artist;
		String 		ret;

		title 	= "";
		album 	= "";
		artist 	= "";
		
		{
			String[] 	id3s 	= new String[3];
			
			id3s[0] = title;
			id3s[1] = album;
			id3s[2] = artist;
			
			// The array form fills index 0 with the title, 1 with the artist and 2 with the album,
			// which is why artist is read back from index 1 below.
			getID3Info(uri, resolver, id3s);
			title 	= id3s[0];
			artist 	= id3s[1];
			album 	= id3s[2];
		}
		
		ret = "";
		if (title != null && album != null && artist != null)
		{
			if (title.length() != 0)
				ret += title;
			// Album and artist are appended only after a nonempty title: title "A", album "" and
			// artist "C" give "A - C", while an empty title gives "".
			if (ret.length() != 0 && album.length() != 0)
			{
				ret += " - ";
				ret += album;
			}
			if (ret.length() != 0 && artist.length() != 0)
			{
				ret += " - ";
				ret += artist;
			}
		}
		return ret;
	}
	public static void getID3Info(Uri uri, ContentResolver resolver, String[] id3s)
	{
		String 		title;
		String 		album;
		String 		artist;
		
		title 	= "";
		album 	= "";
		artist 	= "";
		// A null scheme throws inside the try, so, as with any non-content scheme, the array ends
		// up holding empty strings.
		String 	scheme 	= uri.getScheme();
		try
		{
			if (scheme.equals("content") == true)
			{
				String[] 	projection 	=
				{
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM,
				};
				Cursor 		cursor 		= resolver.query(uri, projection, null, null, null);
				
				// the query can return a null cursor
				if (cursor != null && cursor.getCount() > 0) 
				{
					String 	column;
					
					cursor.moveToFirst();
					column = MediaStore.Audio.Media.TITLE;
					if (cursor.getColumnIndex(column) != -1)
					{
						title = cursor.getString(cursor.getColumnIndex(column));
					}
					column = MediaStore.Audio.Media.ARTIST;
					if (cursor.getColumnIndex(column) != -1)
					{
						artist = cursor.getString(cursor.getColumnIndex(column));
					}
					column = MediaStore.Audio.Media.ALBUM;
					if (cursor.getColumnIndex(column) != -1)
					{
						album = cursor.getString(cursor.getColumnIndexOrThrow(column));
					}
				}
				try
				{
					if (cursor != null && cursor.isClosed() == false)
						cursor.close();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		// A null column value keeps the caller's existing entry; otherwise the entry is
		// overwritten, with an empty string when nothing was read.
		if (title != null)
			id3s[0] = title;
		if (artist != null)
			id3s[1] = artist;
		if (album != null)
			id3s[2] = album;
	}
	public static void scanMediaFile(Activity activity, String filename)
	{
		if (activity != null)
			MediaScannerConnection.scanFile(activity, new String[] {filename}, null, null);
	} 
}
