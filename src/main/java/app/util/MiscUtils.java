/*
 * Static helpers: null-tolerant string, collection and byte checks, hex encoding, int parsing with
 * a fallback, dp conversion, a cached status bar height, a shared Gson, and app-context lookups
 * for the version name and for launching another app's activity or a web page. The static fields
 * statusBarHeight, gson and random are shared by all callers.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Random;

import app.common.AppProperties;
import log.Logger;

public class MiscUtils {

	/**
	 * 返回两个字符串是否相等，该方法是null安全的
	 * @param s1 字符串1
	 * @param s2 字符串2
	 * @return 判断结果，true，如果两个字符串相等，false->不相等
	 */
	public static boolean equalsNullSafe(String s1, String s2)
	{
		if (s1 == null && s2 == null) return true;
		if (s1 == null || s2 == null) return false;
		return s1.equals(s2);
	}



	public static String nullToEmpty(String s)
	{
		if (s == null) return "";
		else return s;
	}


	public static boolean isEmptyString(String s) {
		return s == null || s.length() == 0;
	}


	static char toHexChar(byte b) {
		// Maps a nibble 0..15 to a lowercase hex digit: 9 gives '9', 10 gives 'a' and 15 gives
		// 'f'.
		return b <= 9 ? (char)(b + '0') : (char)(b - 10 + 'a');
	}

	public static String bytesToHex(byte[] arr, int offset, int len) {
		if (arr == null) return "";
		// A negative len passes this check; the loop then runs zero times and an empty string is
		// returned.
		if (offset < 0 || offset + len > arr.length) throw new IndexOutOfBoundsException("");
		StringBuilder sb = new StringBuilder();
		for (int i = offset; i < offset + len; i++) {
			int v = arr[i] & 0xff;
			// Each byte becomes two digits, high nibble first. For 0xAB, v=171, 171/16=10 gives
			// 'a' and 171%16=11 gives 'b', so the result is "ab".
			sb.append(toHexChar((byte)(v / 16)));
			sb.append(toHexChar((byte)(v % 16)));
		}
		return sb.toString();
	}

	public static String bytesToHex(byte[] arr) {
		return bytesToHex(arr, 0, arr.length);
	}

	public static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 25dp at density
		// 2.75 is 68.75, plus 0.5 is 69.25, which gives 69.
		return (int) (dp * scale + 0.5f);
	}
	
	static int statusBarHeight = -1;
	public static int getStatusBarHeight(Context context) {
		// -1 marks the cache as unset. The first call stores a 25dp estimate, then tries to
		// replace it with the platform's internal status_bar_height dimension found by reflection,
		// and keeps the estimate if any step throws.
		if(-1 == statusBarHeight){
			statusBarHeight = dpToPx(context, 25);
			try {
				Class<?> c;
				Object obj;
				Field field;
				int resId;
				c = Class.forName("com.android.internal.R$dimen");
				obj = c.newInstance();
				field = c.getField("status_bar_height");
				
				resId = Integer.parseInt(field.get(obj).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(resId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return statusBarHeight;

	}
	
	public static boolean isEmptyCollection(Collection array) {
		return array == null || array.size() == 0;
	}

	public static boolean isEmptyBytes(byte[] s) {
		return s == null || s.length == 0;
	}


	public static String getVersionName(){
		String versionName = null;
		try {
            Context context = AppProperties.getInstance().getContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionName = info.versionName;
		} catch (Exception e) {
			Logger.error("MiscUtils", "getVersionName failed ");
		}
		
		return versionName;
	}

	static Gson gson = new Gson();

	public static Gson getGson() {
		return gson;
	}

	static Random random;
	public static void setRandomSeed(long seed) {
		synchronized (MiscUtils.class) {
			if (random == null) {
				random = new Random();
			}
		}
		random.setSeed(seed);
	}

	public static int parseInt(String s)
	{
		return parseIntOrDefault(s, 0);
	}

	public static int parseIntOrDefault(String s, int def) {
		try
		{
			// On success def is overwritten with the parsed value. On any failure it keeps the
			// caller's default, so "12a" with def 5 returns 5. A null input fails without being
			// logged.
			def = Integer.parseInt(s);
		}
		catch (Exception e)
		{
			if (s != null) Logger.exception("MiscUtils", "parserInt error " + s, e);
		}
		return def;
	}

	public static boolean isTrue(Boolean b) {
		return b != null && b;
	}

	public static void startComponentOrMarket(final String packageName, String className) {
        Context context = AppProperties.getInstance().getContext();
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(packageName, className));
		// The named activity is launched only when the package manager resolves it. Otherwise a
		// web page for the package is opened with ACTION_VIEW.
		if (intent.resolveActivityInfo(context.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY) != null) {
			context.startActivity(intent);
		}
		else {
			String uriStr = "http://a.app.qq.com/o/simple.jsp?pkgname=" + packageName;
			Uri uri = Uri.parse(uriStr);
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Logger.warn("MiscUtils", "Activity not found");
			}
		}
	}


}
