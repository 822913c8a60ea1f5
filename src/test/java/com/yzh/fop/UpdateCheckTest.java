/*
 * Checks the update check against a local server whose cs folder the tests fill with release
 * files. A newer release must show the dialog. The same version, or no server, must end in
 * cancelUpdate(false). Auto-download must fetch the file without a dialog. UpdateUtile.compare
 * must order versions part by part.
 */
package com.yzh.fop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.obnotra.appUdate.UpdateUtile;
import com.obnotra.appUdate.UpdateVersion;
import com.obnotra.util.HttpUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private static final File releases = new File("target/test-releases/check");
	private static String server;
	private List<String> calls;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			// Created before the server starts, because the server lists this folder to find the
			// newest release.
			new File(releases, "cs").mkdirs();
			server = Host.startServer(releases);
		}
		// Emptied before each test, since the newest file in the folder wins and leftovers would
		// change the result.
		for (File old : new File(releases, "cs").listFiles()) {
			old.delete();
		}
		HttpUtil.BASE_URL = server;
		calls = Host.listen();
	}

	private void release(String version, byte[] content) throws Exception {
		Files.write(new File(releases, "cs/" + version + ".apk").toPath(), content);
	}

	@Test
	public void newerReleaseShowsTheDialog() throws Exception {
		// An empty file is enough here: only the file name, 1.1, takes part in the check. The
		// same-version test shows the installed version is 1.0.
		release("1.1", new byte[0]);
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("更新提示", dialog.getTitle());
		assertEquals("程序发布最新版本，点击确定自动更新", dialog.getMessage());
		// No listener call is made while the dialog waits for the user.
		assertEquals(List.of(), calls);
	}

	@Test
	public void sameVersionTellsListenersAndShowsNoDialog() throws Exception {
		release("1.0", new byte[0]);
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(Host.runUntil(() -> !calls.isEmpty(), 20000));
		assertEquals(List.of("cancelUpdate(false)"), calls);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noServerEndsInCancelUpdate() throws Exception {
		// Nothing is expected to listen on port 1, so the request fails.
		HttpUtil.BASE_URL = "http://localhost:1";
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(Host.runUntil(() -> !calls.isEmpty(), 20000));
		assertEquals(List.of("cancelUpdate(false)"), calls);
	}

	@Test
	public void autoDownloadSkipsTheDialogAndDownloads() throws Exception {
		// 3000 bytes takes more than one 1024-byte read, and the saved file's length is compared
		// with it below.
		byte[] content = new byte[3000];
		release("2.0", content);
		Activity activity = Robolectric.setupActivity(Activity.class);
		// With these arguments the test expects no dialog and a complete download.
		new UpdateVersion(activity, false, true, null).Begin();
		assertTrue(Host.runUntil(() -> calls.contains("updateProgress(100)"), 20000));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(content.length, new File(UpdateUtile.SAVE_PATH + UpdateUtile.APP_NAME).length());
	}

	@Test
	public void compareOrdersVersions() {
		// Any separators other than letters and digits count alike, so these two compare equal.
		assertEquals(0, UpdateUtile.compare("1.2.3", "1-2-3"));
		assertTrue(UpdateUtile.compare("1.2.1", "1.2") > 0);
		assertTrue(UpdateUtile.compare("1.2", "1.2.1") < 0);
		// Numeric parts compare by value, so 10 > 9 even though "1.10" sorts before "1.9" as text.
		assertTrue(UpdateUtile.compare("1.10", "1.9") > 0);
		// A text part ranks above any number.
		assertTrue(UpdateUtile.compare("1.beta", "1.9") > 0);
		assertTrue(UpdateUtile.compare("1.alpha", "1.beta") < 0);
		// null counts as equal to null and sorts before any version.
		assertEquals(0, UpdateUtile.compare(null, null));
		assertTrue(UpdateUtile.compare(null, "1.0") < 0);
		assertTrue(UpdateUtile.compare("1.0", null) > 0);
	}
}
