/*
 * Checks the download-and-install path against a local release server. A release signed with the
 * installed app's key must lead to one install intent and a stopped service. A release with
 * another key or package, or a missing file, must start no install. setUp builds three releases
 * and starts the server only on the first test. On every test it signs the installed app, records
 * listener calls and creates a bare Activity. download runs an action and waits until the app has
 * read the archive or given up.
 */
package com.yzh.fop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;

import com.obnotra.appUdate.DownLoadAPK;
import com.obnotra.appUdate.UpdateUtile;
import com.obnotra.appUdate.UpdateVersion;
import com.obnotra.util.HttpUtil;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
	/**
	 * Kept apart from the folder that UpdateCheckTest empties before each of its tests.
	 */
	private static final File releases = new File("target/test-releases/install");
	private static final File appKey = new File(releases, "app.jks");
	private static final File otherKey = new File(releases, "other.jks");
	private static String server;
	private List<String> calls;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Only the first test builds the releases and starts the server; later tests reuse both.
		if (server == null) {
			Host.release(appKey, "1.1", new File(releases, "cs/1.1.apk"));
			Host.release(otherKey, "0.1", new File(releases, "refused/other-key.apk"));
			// Same app key but another package name, so only the package check can refuse this
			// release.
			Host.release(appKey, "0.2", new File(releases, "refused/other-package.apk"), "com.other.app");
			server = Host.startServer(releases);
		}
		HttpUtil.BASE_URL = server;
		// Each test gets a fresh Robolectric application, so the signature must be set again every
		// time.
		Host.signInstalledApp(appKey);
		calls = Host.listen();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/** Downloads through the app until it has read the archive or given up; returns the install it started. */
	private Intent download(Runnable start) throws Exception {
		// The counter is static and carries over from earlier tests, so only reads beyond this
		// snapshot count for this download.
		int archivesRead = Host.Device.archivesRead;
		start.run();
		// Fails the test if neither event happens within 20 seconds.
		assertTrue(Host.runUntil(() -> Host.Device.archivesRead > archivesRead || calls.contains("cancelUpdate(false)"), 20000));
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	@Test
	public void releaseSignedWithTheAppKeyIsInstalled() throws Exception {
		// The test later expects Service.class, passed in this list, to be stopped once the
		// download finishes.
		new UpdateVersion(activity, false, false, List.of(Service.class)).Begin();
		Intent install = download(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + UpdateUtile.SAVE_PATH + UpdateUtile.APP_NAME, install.getDataString());
		assertEquals(Service.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
		// The last listener call must be progress 100, so no cancelUpdate came after the download.
		assertEquals("updateProgress(100)", calls.get(calls.size() - 1));
		// Waits one second for a second install intent; false means none arrived.
		assertFalse("installed twice", Host.runUntil(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null, 1000));
	}

	@Test
	public void releaseWithAnotherKeyOrPackageIsRefused() throws Exception {
		for (String release : List.of("other-key", "other-package")) {
			// Loads each file directly with DownLoadAPK, skipping the version check. A null intent
			// means the app read the archive and refused it, and the release name labels any
			// failure.
			assertNull(release, download(() -> new DownLoadAPK(activity, null).load(server + "/refused/" + release + ".apk")));
		}
		// A refused archive must not be reported as cancelUpdate(false).
		assertFalse(calls.contains("cancelUpdate(false)"));
	}

	@Test
	public void missingDownloadTellsListenersCancelUpdate() throws Exception {
		// The server answers 404, so there is no archive to read; the only listener call must be
		// cancelUpdate(false).
		assertNull(download(() -> new DownLoadAPK(activity, null).load(server + "/cs/missing.apk")));
		assertEquals(List.of("cancelUpdate(false)"), calls);
	}
}
