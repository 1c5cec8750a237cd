/*
 * File-system helpers: a check that external storage is mounted with free space, and deletes that
 * log their result.
 */
package app.util;

import android.os.Environment;

import java.io.File;

import log.Logger;

public class StorageUtils {
	
	public static boolean isExternalStorageAvailable(){
		String sdcardState = Environment.getExternalStorageState();
		if (sdcardState.equals(Environment.MEDIA_MOUNTED)){
			float freeMb = (float) (Environment.getExternalStorageDirectory().getFreeSpace() / 1024.0 / 1024.0);
			// Any free space above 0 bytes passes, since freeMb can be a fraction of a megabyte.
			if (freeMb > 0.0f){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 删除一个文件
	 */
	public static boolean deleteFile(File file)
	{
		// A null file counts as deleted and returns true, while deleteFileByPath returns false for
		// a null or empty path.
		boolean ret = true;
		if (file != null)
		{
			ret = file.delete();
            Logger.debugFormat("IOUtils", "delete file %s, result: %b", file.getPath(), ret);
		}
		return ret;
	}
	
	
	public static boolean deleteFileByPath(String filePath) {
		if(MiscUtils.isEmptyString(filePath)) return false;
		return deleteFile(new File(filePath));
	}


}
