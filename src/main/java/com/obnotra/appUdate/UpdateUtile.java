/*
 * Holds mutable static update settings: the broadcast action name, the download directory and the
 * APK file name. Also reads the installed versionName and compares version strings segment by
 * segment.
 */
package com.obnotra.appUdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

public class UpdateUtile {
	public  static String ACTION_HAS_NEW_VERSION="HAS_NEW_VERSION";//广播方式
	/**
	 * Computed once when the class loads; the trailing slash lets APP_NAME be appended directly.
	 */
	public static  String SAVE_PATH =  Environment.getExternalStorageDirectory().getPath()+"/CST/";//下载文件路径
	public static  String APP_NAME  = "fop.apk";//升级包文件名
	/**
	 * 获得当前软件程序或应用程序的versionName
	 *
	 * @param context
	 * @return
	 */
	public static String getOldVersionCode(Context context) {
		// Returns versionName, or null if the lookup throws.
		String versionCode = null;
		PackageManager mPackageManager = context.getPackageManager();
	  	PackageInfo mPackageInfo;
	  	try {
	  		mPackageInfo = mPackageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
	  		versionCode = mPackageInfo.versionName;
	  	} catch (Exception e) {
	  		e.printStackTrace();
	  	}
		return versionCode;
	}
	/**
	 * 比较版本号
	 * @param ver1
	 * @param ver2
	 * @return
	 */
	public static int compare(String ver1, String ver2) {
	    // null sorts below any string, and two nulls are equal.
	    if (ver1 == null && ver2 == null) {
	        return 0;
	    }else if (ver1 == null) {
	        return -1;
	    } else if (ver2 == null) {
	        return 1;
	    } else {
	        // Splits on runs of non-alphanumerics, e.g. "1.2-rc3" gives ["1","2","rc3"].
	        String[] left = ver1.split("[^a-zA-Z0-9]+");
	        String[] right = ver2.split("[^a-zA-Z0-9]+");

	        int minLength = Math.min(left.length, right.length);
	        // Runs to minLength inclusive so the index can reach the end of the shorter array:
	        // "1.2" vs "1.2.0" hits index 2 == left.length and returns -1.
	        for (int index = 0; index <= minLength; ++index) {
	            if (index == left.length) {
	                if (index == right.length) {
	                    return 0;
	                } else {
	                    return -1;
	                }
	            } else if (index == right.length) {
	                return 1;
	            } else {
	                // A segment that is not an int counts as Integer.MAX_VALUE, so "beta" vs "2"
	                // gives MAX_VALUE - 2 > 0, and two text segments fall through to string order.
	                int leftValue = Integer.MAX_VALUE;
	                try{
	                    leftValue = Integer.parseInt(left[index]);
	                }catch(Exception e){
	                }
	                int rightValue = Integer.MAX_VALUE;
	                try{
	                    rightValue = Integer.parseInt(right[index]);
	                }catch(Exception e){
	                }
	                if (leftValue != rightValue) {
	                    // Both values are non-negative, so the subtraction cannot overflow; only
	                    // the sign matters, e.g. "1.2.10" vs "1.2.9" returns 1.
	                    return leftValue - rightValue;
	                }
	                // Reached when the numbers match but the text differs, e.g. "01" vs "1", or
	                // for two non-numeric segments.
	                int comp = left[index].compareTo(right[index]);
	                if (comp != 0) {
	                    return comp;
	                }
	            }
	        }
	    }

	    return 0;
	}
}
