/*
 * Exercises lengyantool and lengyantoolobb on Robolectric external storage. readZipFile fills
 * lydata or obbdata and writes a marker file; while the marker is there, later calls leave the
 * folder alone, and once it is removed the next call empties the folder and unpacks again. data
 * keeps files already present and writes no marker when unpacking fails. Recursive delete, the
 * long toast and decode are checked in both classes.
 */
package com.galrenex.ly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class lengyantoolTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, String text) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** A folder under external storage with a file "sub" where the archive has a folder. */
	private static File blockedFolder(String name) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		folder.mkdirs();
		// A plain file named "sub" stops the folder "sub" from being created, so unpacking fails
		// partway.
		write(new File(folder, "sub"), "a file where a folder goes");
		return folder;
	}

	@Test
	public void readZipFileUnpacksOnceUntilTheMarkerIsGone() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "lydata");
		lengyantool.readZipFile(context);
		assertEquals("inner ly", read(new File(folder, "sub/inner.txt")));
		assertEquals("deep ly", read(new File(folder, "deep/x.txt")));
		assertTrue(new File(folder, "galrenex_data").exists());

		File top = new File(folder, "top.txt");
		assertTrue(top.delete());
		lengyantool.readZipFile(context);
		// The marker is still present, so this call does nothing and the deleted file stays gone.
		assertFalse(top.exists());

		assertTrue(new File(folder, "galrenex_data").delete());
		File stale = new File(folder, "stale.txt");
		write(stale, "old");
		lengyantool.readZipFile(context);
		// Without the marker, the folder is wiped first, so a file not in the archive disappears.
		assertFalse(stale.exists());
		assertEquals("top ly", read(top));
	}

	@Test
	public void dataKeepsAFileThatExists() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "mine");
		folder.mkdirs();
		write(new File(folder, "top.txt"), "kept");
		lengyantool.data(context, folder.getPath());
		// An existing file is not overwritten, while missing ones such as sub/inner.txt are still
		// added.
		assertEquals("kept", read(new File(folder, "top.txt")));
		assertEquals("inner ly", read(new File(folder, "sub/inner.txt")));

		File blocked = blockedFolder("blocked");
		lengyantool.data(context, blocked.getPath());
		// A failed unpack must leave no marker behind.
		assertFalse(new File(blocked, "galrenex_data").exists());
	}

	@Test
	public void obbReadZipFileUnpacksOnceUntilTheMarkerIsGone() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "obbdata");
		lengyantoolobb.readZipFile(context);
		assertEquals("inner obb", read(new File(folder, "sub/inner.txt")));
		assertEquals("deep obb", read(new File(folder, "deep/x.txt")));

		File top = new File(folder, "top.txt");
		assertTrue(top.delete());
		lengyantoolobb.readZipFile(context);
		assertFalse(top.exists());

		assertTrue(new File(folder, "galrenex_obb").delete());
		lengyantoolobb.readZipFile(context);
		assertEquals("top obb", read(top));

		File blocked = blockedFolder("obbblocked");
		lengyantoolobb.data(context, blocked.getPath());
		assertFalse(new File(blocked, "galrenex_obb").exists());
	}

	@Test
	public void deleteToastAndDecodeInBothClasses() throws Exception {
		File root = new File(Environment.getExternalStorageDirectory(), "tree");
		new File(root, "a/b").mkdirs();
		write(new File(root, "a/b/c.txt"), "c");
		// A non-empty tree two levels deep is removed in full, and the obb class is checked the
		// same way below.
		lengyantool.delete(root);
		assertFalse(root.exists());
		new File(root, "a").mkdirs();
		write(new File(root, "a/d.txt"), "d");
		lengyantoolobb.delete(root);
		assertFalse(root.exists());

		lengyantool.galrenex(context);
		assertEquals("愿解如来真实义", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// Reset so the next check reads the obb class's toast, not the earlier one.
		ShadowToast.reset();
		lengyantoolobb.galrenex(context);
		assertEquals("愿解如来真实义", ShadowToast.getTextOfLatestToast());

		// Both classes must give the same output for the same input.
		assertEquals("a", lengyantool.decode("b"));
		assertEquals("a", lengyantoolobb.decode("b"));
	}
}
