/*
 * Checks the app's reactions to the new-version broadcast and to PostRunnable. A broadcast with a
 * version must post notification 1, whose tap opens MainActivity carrying that version. A
 * broadcast without a version must post nothing. PostRunnable must show a dialog while it works,
 * then either hand on the result or show the error message as a toast.
 */
package com.yzh.fop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.obnotra.appUdate.JClientVersiontbl;
import com.obnotra.appUdate.PostRunnable;
import com.obnotra.appUdate.UpdateUtile;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Sends the broadcast and runs the main looper so the receiver runs. It then returns
	 * notification 1, or null if none was posted.
	 */
	private Notification broadcast(JClientVersiontbl version) {
		context.sendBroadcast(new Intent(UpdateUtile.ACTION_HAS_NEW_VERSION).putExtra("version", version));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void newVersionBroadcastPostsTheNotification() {
		// Gson sets the fields directly because the class has no setters; downloadUrl stays null.
		Notification notification = broadcast(new Gson().fromJson("{\"version\": \"1.1\"}", JClientVersiontbl.class));
		assertEquals("发现新版本", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("版本号:1.1", notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		// getSavedIntent returns the intent wrapped by the tap's PendingIntent.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1.1", ((JClientVersiontbl) tap.getSerializableExtra("version")).getVersion());
	}

	@Test
	public void broadcastWithoutVersionPostsNothing() {
		assertNull(broadcast(null));
	}

	@Test
	public void postRunnableHandsOnTheResultOrShowsTheError() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		AtomicReference<Object> result = new AtomicReference<>();
		// The first pass succeeds; the second throws an exception whose message the toast must
		// show.
		for (Exception error : new Exception[] {null, new Exception("服务器无响应")}) {
			// Constructing the object is enough: the next assert already expects its dialog to be
			// showing.
			new PostRunnable(activity, true) {
				@Override
				public Object doPost() throws Exception {
					if (error != null) {
						throw error;
					}
					return "done";
				}

				@Override
				public void onPostExecute(Object done) {
					result.set(done);
				}
			};
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000));
			// getAndSet puts a marker back between passes. Pass one expects "done". Pass two
			// expects null, not the marker, so onPostExecute must run with null when doPost fails.
			assertEquals(error == null ? "done" : null, result.getAndSet("not called"));
		}
		assertEquals("服务器无响应", ShadowToast.getTextOfLatestToast());
	}
}
