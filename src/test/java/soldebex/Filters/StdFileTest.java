/*
 * Checks StdFile's modes against a three-byte temporary file. Reading and appending see the
 * existing size, writing empties the file, and a missing file or an unsupported mode throws
 * PDFNetException.
 */
package soldebex.Filters;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import soldebex.Common.PDFNetException;

class StdFileTest {
	static {
		// Runs once when the class is initialised, before any StdFile native call.
		System.loadLibrary("soldebexengine");
	}

	@Test
	void opensInEachModeAndTellsTheSize() throws Exception {
		Path path = Files.createTempFile("std", ".bin");
		Files.write(path, new byte[] { 1, 2, 3 });
		assertEquals(3, new StdFile(path.toString(), StdFile.e_read_mode).fileSize());
		assertEquals(3, new StdFile(path.toString(), StdFile.e_append_mode, 4096).fileSize());
		// Runs after the append check, because opening for writing empties the file that the
		// earlier checks rely on.
		assertEquals(0, new StdFile(path.toString(), StdFile.e_write_mode).fileSize(), "writing starts the file anew");
		assertThrows(PDFNetException.class, () -> new StdFile(path + ".missing", StdFile.e_read_mode));
		assertThrows(PDFNetException.class, () -> new StdFile(path.toString(), 7));
	}
}
