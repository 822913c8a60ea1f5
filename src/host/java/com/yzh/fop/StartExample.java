/*
 * Runs one user session end to end and prints what happens. It points HttpUtil at the -Dserver
 * address, signs the installed app, starts MainActivity and waits for an update dialog or a
 * listener call. If a dialog appeared, it presses OK and reports the listener calls, the install
 * intent and any stopped service. It then sends a new-version broadcast itself and prints the
 * notification that results. main runs the single test through JUnit, so the class can be launched
 * as a plain program.
 */
package com.yzh.fop;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.obnotra.appUdate.UpdateUtile;
import com.obnotra.appUdate.VersionBO;
import com.obnotra.util.HttpUtil;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches MainActivity under Robolectric against the version server at -Dserver, with the
 * installed app signed by the key in -Dkeystore, and prints what a user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	/**
	 * Exit code 0 only when the test passed, so a calling script can check the outcome.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartExample.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		// Must be set before the activity is created, because onCreate starts the update check at
		// once.
		HttpUtil.BASE_URL = System.getProperty("server");
		Host.signInstalledApp(new File(System.getProperty("keystore")));
		// The listener is registered before the activity starts, so no early call is missed.
		List<String> calls = Host.listen();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The wait's result is ignored; the state after the wait decides which branch prints.
		Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || !calls.isEmpty(), 20000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null) {
			System.out.println("No update was offered. The listeners were told: " + calls);
		} else {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
			Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			System.out.println("Pressing " + ok.getText());
			ok.performClick();
			// archivesRead > 0 means the app opened the downloaded file, and cancelUpdate(false)
			// means it gave up; either one ends the wait.
			Host.runUntil(() -> Host.Device.archivesRead > 0 || calls.contains("cancelUpdate(false)"), 20000);
			System.out.println("The listeners were told: " + calls);
			// getNextStartedActivity removes the intent from the queue; null means no activity was
			// started.
			Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
			System.out.println(install == null ? "No install was started: the app refused the file."
					: "Install started: " + install.getAction() + " " + install.getData() + " " + install.getType());
			Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
			System.out.println("Services stopped: " + (stopped == null ? "none" : stopped.getComponent()));
		}
		Intent broadcast = new Intent(UpdateUtile.ACTION_HAS_NEW_VERSION);
		// The broadcast carries whatever new VersionBO(activity).getLastVersion() gives, under the
		// same "version" extra that NotificationTest sends.
		broadcast.putExtra("version", new VersionBO(activity).getLastVersion());
		activity.sendBroadcast(broadcast);
		// Runs the receiver on the main looper before the notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(1);
		System.out.println(notification == null ? "No notification was posted." : "Notification: "
				+ notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + ", its tap opens "
				+ shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
