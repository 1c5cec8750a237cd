/*
 * Writes bitmaps to files by compressing them at quality 100 into memory and then writing the
 * bytes. It returns false on null input or I/O failure, and it also decodes images from byte
 * arrays.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import log.Logger;

public class BitmapUtils 
{
	///保存图像
	public static boolean saveBitmap(Bitmap bmp, File file, CompressFormat compressFormat)
	{
		if (bmp == null || file == null) {
			Logger.error("BitmapUtil","bmp or file is null");
			return false;
		}
		ByteArrayOutputStream outStr = new ByteArrayOutputStream();
		// Quality 100 is the highest setting. The format decides whether it has any effect, since
		// PNG ignores it.
		bmp.compress(compressFormat, 100, outStr);
		return writeBytes(outStr.toByteArray(), file);
	}

	public static boolean writeBytes(byte[] bytes, File file)
	{
		try ( FileOutputStream fout = new FileOutputStream(file) )
		{
			fout.write(bytes);
			fout.flush();
		} 
		catch (IOException e1)
		{
			return false;
		}
		return true;
	}

	/**
	 * Null when the bytes are not a decodable image.
	 */
	public static Bitmap decodeFromBytes(byte[] data)
	{
		// A null array throws NullPointerException, because data.length is read first.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static boolean  saveJpeg(Bitmap bmp, File file) {
		return saveBitmap(bmp, file, CompressFormat.JPEG);
	}
	
}
