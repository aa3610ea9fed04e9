/*
 * Checks that LogVMS writes one file per instance under vms/Logs/NAME, in a day folder, with the
 * file named by the instance's start time. Each line is stamped with date and time. An exception
 * adds a line with its message and then its stack lines. Each run uses a random folder name and
 * removes what it created afterwards.
 */
package art.servers.log;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogVMSTest {

	/**
	 * The random suffix keeps runs apart. LogVMS is given only the last name part, and the file is
	 * expected under vms/Logs relative to the working directory.
	 */
	private final Path folder = Path.of("vms", "Logs", "LogVMSTest-" + UUID.randomUUID());

	@AfterEach
	void removeCreatedFolders() throws Exception {
		// Sorting in reverse order deletes files before the folders that hold them.
		if (Files.exists(folder))
			Files.walk(folder).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		new File("vms/Logs").delete(); // only when empty
		new File("vms").delete();
	}

	private static void assertWithin(long from, long to, String text, String pattern) throws Exception {
		long time = new SimpleDateFormat(pattern).parse(text).getTime();
		assertTrue(from <= time && time <= to, text);
	}

	@Test
	void writesStampedLinesToAFilePerInstance() throws Exception {
		// Truncated to the second, since the file name carries no milliseconds: 12:00:05.700
		// becomes 12:00:05.000, so a name stamped in the same second still lies within the range.
		long before = System.currentTimeMillis() / 1000 * 1000;
		LogVMS log = new LogVMS(folder.getFileName().toString());
		log.escribir("first");
		log.escribir("second");
		log.escribir("failed", new Exception("boom"));
		// Closing flushes the stream before the file is read back.
		log.out.close();
		long after = System.currentTimeMillis();

		List<Path> files = Files.walk(folder).filter(Files::isRegularFile).toList();
		assertEquals(1, files.size());
		String name = folder.relativize(files.get(0)).toString();
		assertTrue(name.matches("\\d\\d-\\d\\d-\\d{4}/\\d\\d-\\d\\d-\\d\\d\\.dat"), name);
		// The folder and file names together give the start time, for example 05-03-2024/12-00-05.
		assertWithin(before, after, name, "dd-MM-yyyy/HH-mm-ss");

		List<String> lines = Files.readAllLines(files.get(0));
		String stamp = "\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3} - ";
		assertTrue(lines.get(0).matches(stamp + "first"), lines.get(0));
		assertTrue(lines.get(1).matches(stamp + "second"), lines.get(1));
		assertWithin(before, after, lines.get(0), "dd/MM/yyyy HH:mm:ss.SSS");
		assertTrue(lines.get(2).matches(stamp + "failed"), lines.get(2));
		assertTrue(lines.get(3).matches(stamp + "boom"), lines.get(3));
		// The stack trace's first line is the exception's toString, stamped like the others.
		assertTrue(lines.get(4).matches(stamp + "java\\.lang\\.Exception: boom"), lines.get(4));
	}
}
