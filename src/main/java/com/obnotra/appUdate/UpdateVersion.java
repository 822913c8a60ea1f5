/*
 * Drives one update check. Begin fetches the latest version through VersionBO, either on a
 * PostRunnable thread or on the calling thread. comparableVersion then compares it with the
 * installed versionName. A newer version is downloaded at once or after a confirmation dialog. The
 * static listener list is shared with DownLoadAPK, which reports progress and failures to the same
 * listeners.
 */
package com.obnotra.appUdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：自动更新 <br>
 */
public class UpdateVersion {
	private boolean isAsyn = true;// 默认异步
	private boolean isAutoDownLoad = false;

	/**
	 * Static, so it guards against overlapping checks across all instances.
	 */
	private static boolean isUpdating=false;
	
	/**
	 * Listeners are only ever added, so they stay registered for the life of the process.
	 */
	private static List<UpdateListener> listener=new ArrayList<UpdateListener>();
	private String roleType ;//角色类型
	private Context context=null;
	private DownLoadAPK downLoadAPK = null;
	
	
	public UpdateVersion(Context context,boolean isAsyn, boolean isAutoDownLoad,List<Class> services) {
		this.isAsyn = isAsyn;
		this.isAutoDownLoad = isAutoDownLoad;
		this.context=context;
		// Created here, so the DownLoadAPK Handler binds to the Looper of the thread running this
		// constructor.
		this.downLoadAPK = new DownLoadAPK(context,services);
	}
	/**
	 * 开始检查更新
	 */
	public void Begin(){
		if(isUpdating){
			//正在更新
			return;
		}
		isUpdating=true;
		Log.d("正在进行升级检查，執行方法{}", "getNewVersionCode");
		final VersionBO versionBO = new VersionBO(context);
		if (isAsyn) {
			// Constructing the PostRunnable starts the fetch immediately; false means no waiting
			// dialog.
			new PostRunnable(context, false) {
				@Override
				public void onPostExecute(Object result) {
					// A null result covers both a failed fetch, where VersionBO returns null, and
					// an exception thrown by doPost.
					if (result != null) {
						JClientVersiontbl version = (JClientVersiontbl) result;
						comparableVersion(version);
					}else{
						for(UpdateListener lis:listener){
							lis.cancelUpdate(false);
						}
					}
					isUpdating=false;
				}

				@Override
				public Object doPost() throws Exception {
					return versionBO.getLastVersion();
				}
			};
		} else {//同步
			// VersionBO returns null on failure; comparableVersion then throws a
			// NullPointerException on getVersion, and its catch reports cancelUpdate(true).
			try {
				JClientVersiontbl version = versionBO.getLastVersion();
				comparableVersion(version);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// In asynchronous mode this runs right after the worker thread starts, before
		// onPostExecute.
		isUpdating=false;
	}
	/**
	 * 比较版本信息
	 * @param version 版本实体
	 */
	private void comparableVersion(JClientVersiontbl version) {
		try {
			String oldVersion = UpdateUtile.getOldVersionCode(context);// 获取版本
			String newVersion = version.getVersion();
			Log.d("升级检查完成，返回答复", newVersion);
			final String load_url = version.getDownloadUrl();// 下载地址

			// "1.3" vs "1.2.9" differs at index 1 (3 > 2) and triggers an update; a null installed
			// version also compares as older.
			if (UpdateUtile.compare(newVersion, oldVersion) > 0) {
				// 大于
				Log.d("需要更新", "");
				if (isAutoDownLoad) {
					downLoadAPK.load(load_url);
					return;
				}
				// The dialog has only a confirm button; dismissing it starts nothing and notifies
				// no listener.
				new AlertDialog.Builder(context).setTitle("更新提示").setMessage("程序发布最新版本，点击确定自动更新")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								downLoadAPK.load(load_url);
							}
						}).show();
			} else {
				for(UpdateListener lis:listener){
					lis.cancelUpdate(false);
				}
			}
		} catch (NumberFormatException e) {
			for(UpdateListener u:listener){
				u.cancelUpdate(true);
			}
		} catch (Exception e) {
			for(UpdateListener u:listener){
				u.cancelUpdate(true);
			}
		}
	}

	public static void setUpdateListener(UpdateListener updateListener){
		listener.add(updateListener);
    }
    
    public static List<UpdateListener> getUpdateListener(){
    	return listener;
    }
}
