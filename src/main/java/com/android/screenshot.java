/*
 * One static call reads a whole screen of raw bytes, turns each 4-byte pixel into an opaque ARGB
 * int, builds a Bitmap from those ints and compresses it to the given file. Width and height come
 * from the system display metrics, so the source must hold at least width * height * 4 bytes.
 * There is no shared state, and a failure anywhere is logged rather than thrown.
 */
package com.android;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the screen from the framebuffer device, 4 bytes a pixel (R, G, B, one ignored). The
 * device is /dev/graphics/fb0; here a file of raw pixels named by the system property
 * screenshot.framebuffer stands in for it.
 */
public class screenshot {

	/** save the screen as it is now to path, as JPEG when it ends with .jpg, else PNG */
	public static void setName(String path, int quality) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int width = metrics.widthPixels, height = metrics.heightPixels;
		// For example, a 320 x 470 display needs 601,600 bytes; a shorter source makes readFully
		// throw EOFException, which lands in the catch, and then no file is written.
		byte[] buffer = new byte[width * height * 4];
		int[] colors = new int[width * height];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(
					System.getProperty("screenshot.framebuffer", "/dev/graphics/fb0")));
			try {
				in.readFully(buffer);
			} finally {
				in.close();
			}
			// Byte 0 goes to bits 16-23 (red), byte 1 to green, byte 2 to blue, and alpha is
			// forced to 0xff; the & 0xff stops sign extension, so byte -1 becomes 255 rather than
			// 0xffffffff.
			for (int i = 0; i < colors.length; i++)
				colors[i] = 0xff000000 | (buffer[4 * i] & 0xff) << 16
						| (buffer[4 * i + 1] & 0xff) << 8 | (buffer[4 * i + 2] & 0xff);
			Bitmap bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
			FileOutputStream out = new FileOutputStream(path);
			// PNG is lossless and ignores quality, so quality only matters for .jpg paths.
			bitmap.compress(path.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG
					: Bitmap.CompressFormat.PNG, quality, out);
			out.close();
		} catch (IOException e) {
			// The caller gets no signal of failure; only the log records it.
			Log.e("screenshot", e.toString());
		}
	}
}
