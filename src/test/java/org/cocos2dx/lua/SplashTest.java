/*
 * Runs Splash under Robolectric against a zip written as the main OBB on mounted external storage,
 * then checks what lands in files/data and what "big_version_key" holds in the "shared_setting"
 * preferences. Each test sets up earlier state with writeObb and unpackedBefore, or leaves the OBB
 * out. It then calls launch, which waits until Splash has started AppActivity, and asserts on
 * files and the preference. The cases cover a first unpack, an unchanged version, a changed
 * version, a missing or truncated OBB, and an entry whose path climbs out of data.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.galberen.skyqlz.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private Context context;
	private File data;
	private SharedPreferences sp;

	@Before
	public void setUp() {
		// Reports external storage as mounted before each test, so the OBB path under
		// getExternalStorageDirectory is in use.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		data = new File(context.getFilesDir(), "data");
		sp = context.getSharedPreferences("shared_setting", Context.MODE_PRIVATE);
	}

	/** Writes the main OBB as a zip of name, content pairs; a name ending in / is a folder. */
	private File writeObb(String... entries) throws Exception {
		File obb = new File(Environment.getExternalStorageDirectory(),
				"Android/obb/com.galberen.skyqlz/main.11.com.galberen.skyqlz.obb");
		obb.getParentFile().mkdirs();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(obb))) {
			// Entries are read in name, content pairs, so an odd count throws
			// ArrayIndexOutOfBoundsException at entries[i + 1]. Folder names get an empty content
			// string and are written with zero bytes.
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes("UTF-8"));
			}
		}
		return obb;
	}

	/** Launches Splash and idles the main looper until it has started the game screen. */
	private Splash launch() throws Exception {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent started = null;
		// Polls for up to 20 seconds, sleeping in real time between idles so that work outside the
		// main looper can progress. If nothing starts in time, started stays null and the
		// assertion below fails with a NullPointerException.
		for (long end = System.currentTimeMillis() + 20000; started == null && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(splash).getNextStartedActivity();
		}
		// One more sleep and idle lets any UI updates posted around the start run before the
		// caller reads views such as the progress text.
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
		return splash;
	}

	/** Stores the unpacked version and leaves an empty file in files/data/. */
	private File unpackedBefore(String version, String name) throws Exception {
		// commit writes the value synchronously, so the preference is in place before Splash is
		// built.
		sp.edit().putString("big_version_key", version).commit();
		data.mkdirs();
		File file = new File(data, name);
		file.createNewFile();
		return file;
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8");
	}

	@Test
	public void firstLaunchUnpacksObbWithProgressAndOpensGame() throws Exception {
		// Mixes a folder entry before its file ("sub/"), a nested empty folder ("x/y/") and a file
		// with no folder entry ("deep/c.txt"), so parent folders must be created during unpacking.
		writeObb("a.txt", "alpha", "sub/", "", "sub/b.txt", "beta", "x/y/", "", "deep/c.txt", "gamma");
		Splash splash = launch();
		assertEquals("alpha", read("a.txt"));
		assertEquals("beta", read("sub/b.txt"));
		assertTrue(new File(data, "x/y").isDirectory());
		assertEquals("gamma", read("deep/c.txt"));
		String tip = ((TextView) splash.findViewById(R.id.init)).getText().toString();
		// The tip is passed as the message so that a failure shows the actual text.
		assertTrue(tip, tip.endsWith("100.00%"));
		assertEquals("1.0", sp.getString("big_version_key", ""));
	}

	@Test
	public void sameVersionOpensGameWithoutWipingOrUnpacking() throws Exception {
		// With the stored version equal to the one saved after unpacking, a surviving kept.txt and
		// a missing a.txt show that nothing was wiped or unpacked.
		File kept = unpackedBefore("1.0", "kept.txt");
		writeObb("a.txt", "alpha");
		launch();
		assertTrue(kept.exists());
		assertFalse(new File(data, "a.txt").exists());
	}

	@Test
	public void changedVersionWipesDataAndUnpacksAgain() throws Exception {
		File stale = unpackedBefore("0.9", "stale.txt");
		writeObb("a.txt", "alpha");
		launch();
		assertFalse(stale.exists());
		assertEquals("alpha", read("a.txt"));
		assertEquals("1.0", sp.getString("big_version_key", ""));
	}

	@Test
	public void missingObbOpensGameWithoutSavingVersion() throws Exception {
		launch();
		assertFalse(sp.contains("big_version_key"));
	}

	@Test
	public void brokenObbOpensGameWithoutSavingVersion() throws Exception {
		try (RandomAccessFile obb = new RandomAccessFile(writeObb("a.txt", "alpha"), "rw")) {
			// Cutting the file to 37 bytes leaves an archive that cannot be read as a whole zip.
			obb.setLength(37);
		}
		launch();
		assertFalse(sp.contains("big_version_key"));
	}

	@Test
	public void entryLeavingDataIsSkipped() throws Exception {
		writeObb("../evil.txt", "evil", "a.txt", "alpha");
		launch();
		// "../evil.txt" would resolve to files/evil.txt, beside data; it must not be written
		// there, while the later a.txt still is.
		assertFalse(new File(data.getParentFile(), "evil.txt").exists());
		assertEquals("alpha", read("a.txt"));
	}
}
