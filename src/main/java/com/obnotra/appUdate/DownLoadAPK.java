/*
 * Downloads an APK on a background thread into UpdateUtile.SAVE_PATH + APP_NAME and reports to the
 * static listener list held by UpdateVersion through a Handler. The worker thread sends progress
 * messages. When the stream ends it sends DOWNLOAD_OVER, and the handler then calls installApk.
 * installApk opens the system installer only after isSignedLikeThisApp accepts the file and the
 * given services are stopped. Any failure goes through loadFail, which posts DOWNLOAD_INTERCEPT so
 * listeners get cancelUpdate(false) on the handler's thread.
 */
package com.obnotra.appUdate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Description：Apk下载类 <br>
 */
public class DownLoadAPK implements DownLoad {
	/**
	 * Last percentage computed on the download thread; each value is also copied into the
	 * message's arg1.
	 */
	private int progress = 0;
	@SuppressLint("HandlerLeak")
	private Handler handler;
	private final int DOWNLOAD_ING = 1;
	private final int DOWNLOAD_OVER = 2;

	private final int DOWNLOAD_INTERCEPT = 3;
	/**
	 * Checked after each chunk is written; when true the loop breaks without sending
	 * DOWNLOAD_OVER, so no install happens.
	 */
	boolean interceptFlag = false;
	private Context context;
	
	/**
	 * Service classes stopped just before the installer starts; null skips that step.
	 */
	private List<Class>  services = null;
	public DownLoadAPK(Context context,List<Class> services) {
		this.context = context;
		this.services = services;
		// The no-argument Handler binds to the Looper of the constructing thread, so the
		// constructor must run on a thread with a Looper, and listener callbacks run on that
		// thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case DOWNLOAD_ING:
					for(UpdateListener lis:UpdateVersion.getUpdateListener()){
						lis.updateProgress(msg.arg1);
					}
					break;
				case DOWNLOAD_OVER:
					for(UpdateListener lis:UpdateVersion.getUpdateListener()){
						lis.updateProgress(100);
					}
					installApk();
					break;
				case DOWNLOAD_INTERCEPT:
					for(UpdateListener lis:UpdateVersion.getUpdateListener()){
						lis.cancelUpdate(false);
					}
					break;
				}
			}
		};
	}

	@Override
	public void load(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL uri = new URL(url);
					Log.d("开始下载新版本,远程地址{}", url);
					HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(5 * 1000);
					
					int code = conn.getResponseCode();
					// Any other status skips the download and reports failure with a null
					// exception, so only the code is logged.
					if (code == 200) {
						// 根据响应获取文件大小
						int len = conn.getContentLength();
						InputStream is = conn.getInputStream();
						File file = new File(UpdateUtile.SAVE_PATH);
						// 判断文件目录是否存在
						if (!file.exists()) {
							file.mkdirs();
						}
						File apkfile = new File(UpdateUtile.SAVE_PATH + UpdateUtile.APP_NAME);
						// Opening the stream truncates any earlier download at the same path.
						FileOutputStream fos = new FileOutputStream(apkfile);
						int count = 0;
						// 缓存
						byte[] buf = new byte[1024];
						// 写入到文件中
						do {
							int numread = is.read(buf);
							// read returns -1 at end of stream; clamping to 0 keeps the byte count
							// from dropping.
							count += Math.max(numread, 0);
							// With Content-Length 2048, the first 1024-byte chunk gives
							// (1024/2048)*100 = 50; an unknown length (-1) keeps progress at 0
							// until the end message sends 100.
							progress = len > 0 ? (int) (((float) count / len) * 100) : 0;
							// 更新进度
							Message msg = Message.obtain();
							msg.what = DOWNLOAD_ING;
							msg.arg1 = progress;
							handler.sendMessage(msg);
							// End of data is seen only here, after that iteration's progress
							// message, so DOWNLOAD_OVER always follows the last progress update.
							if (numread <= 0) {
								// 下载完成通知安装
								handler.sendEmptyMessage(DOWNLOAD_OVER);
								System.out.println("------下载完成------");
								break;
							}
							fos.write(buf, 0, numread);
							if (!interceptFlag) {// 判断是否取消更新
								System.out.println("------正在下载------");
							} else {
								System.out.println("------取消下载------");
								break;
							}
						} while (true);
						// 关闭文件
						is.close();
						fos.close();
					} else {
						Log.d("远程连接状态异常{}", code + "");
						loadFail(null);
					}
				} catch (MalformedURLException e) {
					loadFail(e);
				} catch (IOException e) {
					loadFail(e);
				}
			}
		}).start();
	}

	 @Override
	 public void loadSucceed() {
	 installApk();
	 }

	/**
	 * Safe to call from the worker thread because it only posts a message; e may be null.
	 */
	@Override
	public void loadFail(Exception e) {
		if(e!=null){
			Log.d("", e.getMessage() == null ? "" : e.getMessage());
		}
		Message msg = Message.obtain();
		msg.what = DOWNLOAD_INTERCEPT;
		handler.sendMessage(msg);
	}

	private void installApk() {
		File apkfile = new File(UpdateUtile.SAVE_PATH + UpdateUtile.APP_NAME);
		if (!apkfile.exists()) {
			return;
		}
		try {
			// A file that fails the package or signature check is left on disk and nothing is
			// installed.
			if (!isSignedLikeThisApp(apkfile)) {
				Log.d("", "apk package or signature does not match the installed application");
				return;
			}
			//停止services中的服务
			if(services!=null){
				for(Class cs :services){
					Intent stopIntent = new Intent(context, cs);
					context.stopService(stopIntent);
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.d("", e.getMessage() == null ? "" : e.getMessage());
		}
	}

	/**
	 * Returns false when the archive cannot be parsed, has no signatures, or names another
	 * package. Otherwise Arrays.equals compares both signature arrays element by element and in
	 * order. A NameNotFoundException for the running package falls through to installApk's catch.
	 */
	private boolean isSignedLikeThisApp(File apkfile) throws PackageManager.NameNotFoundException {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
		PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		return Arrays.equals(archive.signatures, installed.signatures);
	}

}
