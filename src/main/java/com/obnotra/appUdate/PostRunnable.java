/*
 * Runs doPost on a new thread started from the constructor, optionally behind a cancelable
 * ProgressDialog, and posts the outcome back to the main looper. On success onPostExecute gets
 * doPost's result; on an exception it gets null after a toast. Because the thread starts inside
 * this constructor, fields that an anonymous subclass initializes itself may not be set yet when
 * doPost runs.
 */
package com.obnotra.appUdate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

/**
 * 带提示框的异步处理
 * <br>
 * <br>
 * 使用方法如下:
 * <p>
 * new PostRunnable(getActivity(), true) {
 * <p/>
 * @Override public Object doPost{
 * 异步候台处理,不能修改UI
 * } <br>
 * @Override public void onPostExecute(Object result) { 返回主线程,doPost成功后,执行后修改UI等;doPost出错时result为null }
 * };
 */
public abstract class PostRunnable implements Runnable {

    /**
     * 后台执行
     */
    public abstract Object doPost() throws Exception;

    /**
     * 前台执行
     */
    public abstract void onPostExecute(Object result);

    private Context context_;

    private Handler postHandler_;

    private ProgressDialog waitingDialog_;

    public PostRunnable(Context context) {
        this(context, "Loading...", true);
    }

    public PostRunnable(Context context, String waitingMsg) {
        this(context, waitingMsg, true);
    }

    public PostRunnable(Context context, boolean isShowWait) {
        this(context, "Loading...", isShowWait);
    }

    public PostRunnable(Context context, String waitingMsg, boolean isShowWait) {
        this.context_ = context;
        if (isShowWait) {
            // ProgressDialog.show must run on the UI thread, so the waiting variant has to be
            // constructed there. Cancelling only hides the dialog; doPost still runs.
            waitingDialog_ = ProgressDialog.show(context, null, waitingMsg, true);
            waitingDialog_.setCancelable(true);
        }
        // Bound to the main looper, so both callbacks run on the UI thread whatever thread
        // constructed this object.
        postHandler_ = new Handler(this.context_.getMainLooper());
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
        	// Every doPost starts after a fixed 2.1 s pause on the worker thread.
        	Thread.sleep(2100);
            final Object obj = doPost();
            postHandler_.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the Activity is finishing, both the dismiss and onPostExecute are
                        // skipped.
                        if (context_ != null && context_ instanceof Activity && ((Activity) context_).isFinishing()) {

                        } else {
                            if (waitingDialog_ != null && waitingDialog_.isShowing()) {
                                waitingDialog_.dismiss();
                            }
                            onPostExecute(obj);
                        }
                    } catch (Exception e) {
                        Log.d("onPostExecute 出错:{}",(e.getMessage() == null ? "" : e.getMessage()));
                    }
                }
            });
        } catch (final Exception e) {
        // Error path: toasts the exception message, dismisses the dialog without an isShowing
        // check, and calls onPostExecute(null) even if the Activity is finishing.
        Log.d("doPost 出错:{}",(e.getMessage() == null ? "" : e.getMessage()));	
            final String msg = e.getMessage();
            postHandler_.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context_, msg, Toast.LENGTH_LONG).show();
                    if (waitingDialog_ != null) {
                        waitingDialog_.dismiss();
                    }
                    onPostExecute(null);
                }
            });
        }
    }
}
