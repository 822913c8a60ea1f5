/*
 * Provides the device and user side around the app in Robolectric runs. It builds signed releases
 * and starts the release server as child processes, and sets the installed package's signatures
 * from a keystore. It also records every UpdateListener call and pumps the main looper while
 * polling a condition. Device shadows the package manager so that archive reads report real
 * signing certificates. Tests build releases and start the server once, then call signInstalledApp
 * and listen before starting an activity, and call runUntil afterwards.
 */
package com.yzh.fop;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.obnotra.appUdate.UpdateListener;
import com.obnotra.appUdate.UpdateVersion;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/** The device's and the user's part around the app under Robolectric, for the tests and the start example. */
public class Host {

	/** Starts stubs/VersionServer.java on a free loopback port; returns its address. */
	public static String startServer(File folder) throws Exception {
		// Port 0 lets the OS pick a free port. The socket is closed when the try ends, so the
		// child process can bind the same number.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process server = new ProcessBuilder("java", "stubs/VersionServer.java", folder.getPath(), "" + port).start();
		// Kills the server process when the JVM exits, so no server outlives the run.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Blocks until the server prints its first line, which it does only after server.start().
		// Without this, the first request could arrive before anything listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return "http://localhost:" + port;
	}

	/** A release made and signed by stubs/make-release.sh. */
	public static void release(File keystore, String version, File apk, String... renamedPackage) throws Exception {
		// Any extra arguments, such as a different package name, come after the keystore, version
		// and output path.
		List<String> command = new ArrayList<>(List.of("bash", "stubs/make-release.sh", keystore.getPath(), version, apk.getPath()));
		Collections.addAll(command, renamedPackage);
		// inheritIO puts the script's output in the run's log. A non-zero exit becomes an
		// exception, so no test runs against a missing release.
		if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("make-release.sh failed");
		}
	}

	/** The installed app, as signed with the key in the keystore. */
	public static void signInstalledApp(File keystore) throws Exception {
		// The keystore must open with this password string and hold its certificate under the same
		// string as alias.
		KeyStore store = KeyStore.getInstance(keystore, "release".toCharArray());
		// This is the package manager's own record of the app, so the signatures set below are
		// what the app later reads for itself.
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		installed.signatures = new Signature[] {new Signature(store.getCertificate("release").getEncoded())};
	}

	/** Every call the app makes to its UpdateListeners, in order. */
	public static List<String> listen() {
		// Synchronized because listener calls can come from worker threads while the test thread
		// polls the list in runUntil.
		List<String> calls = Collections.synchronizedList(new ArrayList<>());
		UpdateVersion.setUpdateListener(new UpdateListener() {
			@Override
			public void cancelUpdate(boolean isHasNewVersion) {
				calls.add("cancelUpdate(" + isHasNewVersion + ")");
			}

			@Override
			public void updateProgress(int progress) {
				calls.add("updateProgress(" + progress + ")");
			}
		});
		return calls;
	}

	/** Lets the main looper run until done, or for at most the given time. */
	public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// The sleep gives background threads time to post work. idle() then runs whatever is
			// queued on the main looper, which would not run while the test thread waits.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more after the loop, so a timeout gives false unless the condition became
		// true at the last moment.
		return done.getAsBoolean();
	}

	/**
	 * The device reads an archive: package and version from the archive itself, its signing certificates
	 * checked by the JDK's jar verifier (Robolectric's own parser returns nothing with GET_SIGNATURES).
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class Device extends ShadowApplicationPackageManager {
		/** How many times the app has asked for an archive's info. */
		public static volatile int archivesRead;

		@Implementation
		@Override
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			// Counted before parsing, so a test can wait for "the app looked at the file" even
			// when the file is not a valid archive.
			archivesRead++;
			// Parses with flags 0. Signatures are filled in separately below, and only when the
			// caller asked for GET_SIGNATURES.
			PackageInfo archive = super.getPackageArchiveInfo(copy(path), 0);
			// An unparsable file gives null, and no signer lookup is done for it.
			if (archive != null && (flags & PackageManager.GET_SIGNATURES) != 0) {
				archive.signatures = signers(path);
			}
			return archive;
		}

		/** Robolectric's parser keeps the first archive it read at a path: it reads a copy of each download. */
		private static String copy(String path) {
			// If the copy fails, the original path is parsed instead.
			try {
				File copy = File.createTempFile("archive", ".apk");
				copy.deleteOnExit();
				Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return copy.getPath();
			} catch (IOException e) {
				return path;
			}
		}

		/**
		 * Returns the first certificate of the first signed entry. An unsigned archive or any read
		 * failure gives null.
		 */
		private static Signature[] signers(String path) {
			try (JarFile jar = new JarFile(path, true)) {
				for (JarEntry entry : Collections.list(jar.entries())) {
					// A jar entry's code signers are known only after its bytes have been read to
					// the end, so each entry is read in full first.
					jar.getInputStream(entry).readAllBytes();
					if (entry.getCodeSigners() != null) {
						return new Signature[] {new Signature(
								entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded())};
					}
				}
			} catch (Exception e) {
				// not a signed archive
			}
			return null;
		}
	}
}
