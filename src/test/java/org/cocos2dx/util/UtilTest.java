/*
 * Checks that Util.deleteDirectory removes a non-empty nested tree and returns true, and returns
 * false for a path that no longer exists or for null.
 */
package org.cocos2dx.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UtilTest {

	@Test
	public void deleteDirectoryRemovesNestedTreeAndRefusesMissingOrNullPath() throws Exception {
		File root = Files.createTempDirectory("util").toFile();
		new File(root, "a/b").mkdirs();
		new File(root, "top.txt").createNewFile();
		new File(root, "a/b/leaf.txt").createNewFile();

		assertTrue(Util.deleteDirectory(root.getPath()));
		assertFalse(root.exists());
		// This returns false because root was already removed by the first call.
		assertFalse(Util.deleteDirectory(root.getPath()));
		assertFalse(Util.deleteDirectory(null));
	}
}
