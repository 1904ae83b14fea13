/*
 * Loads bitmaps from a URL, a file path or a resource. The URL and file loaders log failures and
 * return null instead of throwing; the URL path buffers the whole download in memory through copy
 * before decoding, and closeStream logs close errors rather than throwing them.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageUtils {

	private static final String TAG = "ImageUtils";

	/**
	 * The default buffer size ({@value}) to use for
	 * {@link #copy(InputStream, OutputStream)}
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	
	public static Bitmap getImageBitmap(String url) {
	    Bitmap bm = null;

	    BufferedInputStream in = null;
	    BufferedOutputStream out = null;
	    try {
	        URL aURL = new URL(url);
	        in = new BufferedInputStream(aURL.openStream(), DEFAULT_BUFFER_SIZE);

	        final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
	        out = new BufferedOutputStream(dataStream, DEFAULT_BUFFER_SIZE);
	        copy(in, out);
	        // Flushing before toByteArray matters: the buffered stream can hold up to 4096 bytes
	        // not yet passed on to dataStream.
	        out.flush();

	        final byte[] data = dataStream.toByteArray();
	        bm = BitmapFactory.decodeByteArray(data, 0, data.length);
	    } catch (Throwable e) {
	        // Catching Throwable also turns errors such as OutOfMemoryError during decoding into a
	        // null result.
	        Log.e("IO", "Could not load image: " + url, e);
	    } finally {
	       closeStream(in);
	       closeStream(out);
	    }

	    return bm;
	}
	
	private static void copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int read;

		// Copies in chunks of up to 4096 bytes until read returns -1 at end of stream.
		while ((read = input.read(buffer)) != -1)
			output.write(buffer, 0, read);
	}
	
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				QLog.e(TAG, "Could not close stream", e);
			}
		}
	}
	
	public static Bitmap loadBitmap(String filename) {
		InputStream is = null;
		try {
			// A missing file returns null without logging.
			if (new File(filename).exists()) {
				is = new FileInputStream(filename);

				Bitmap bitmap = BitmapFactory.decodeStream(is);
				closeStream(is);
				return bitmap;
			}
		} catch (Throwable t) {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					QLog.w(TAG, "Can't close file" + e.toString());
				}
			}

			QLog.e(TAG, "Can't load image from file", t);
		}
		return null;
	}
	
	public static Bitmap loadBitmap(Context context, int resourceId,
			int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.outHeight = height;
		opts.outWidth = width;

		Bitmap bitmap = BitmapFactory
				.decodeResource(context.getResources(), resourceId, opts);
		// A resource that fails to decode yields null; otherwise the result is resampled with
		// filtering to exactly width by height.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
