package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/** The rules under updates, support requests and the terminal. */
class SupportRulesTest {
	private static final Path UPDATES = Path.of("target/rules/update");
	private static final Path UPLOADS = Path.of("target/rules/uploads");
	private static StandIn standIn;

	@BeforeAll
	static void server() throws Exception {
		Files.createDirectories(UPDATES);
		standIn = new StandIn(0, 0, UPDATES.toFile(), UPLOADS.toFile());
		standIn.start();
		System.setProperty("tova.server", "http://localhost:" + standIn.getHttpPort());
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
		// Clearing the property stops later tests in the same JVM from reaching a stopped server.
		System.clearProperty("tova.server");
	}

	@Test
	void versionsCompareNumberByNumber() throws Exception {
		// A missing part counts as zero, and parts compare as numbers, so 8.10 is newer than 8.9.
		assertEquals(0, DownloadUpdate.compare("8.1", "8.1.0"));
		assertTrue(DownloadUpdate.compare("8.10.0", "8.9.9") > 0);
		assertTrue(DownloadUpdate.compare("7.99", "8.0.0") < 0);
		// These checks need the program's own version to be at least 7.9.9 and below 8.0.1.
		Files.writeString(UPDATES.resolve("version.txt"), "7.9.9\n");
		assertNull(DownloadUpdate.check(null));
		Files.writeString(UPDATES.resolve("version.txt"), "8.0.1\n");
		assertEquals("8.0.1", DownloadUpdate.check(null).getAvailableVersion());
		// An answer that is not a version, such as an HTML page, is an IOException rather than
		// null.
		Files.writeString(UPDATES.resolve("version.txt"), "<html>\n");
		assertTrue(assertThrows(IOException.class, () -> DownloadUpdate.check(null)).getMessage()
				.contains("gave no version"));
	}

	@Test
	void multipartBodyHoldsTheTextThenEachFile() throws Exception {
		File log = new File("target/rules/pte.log");
		Files.writeString(log.toPath(), "line 1\nline 2");
		// The null entry in the file array is skipped, so only pte.log appears in the body.
		String answer = new MultipartFileUpload().Upload("Problem=it hangs", new File[] { null, log });
		Matcher stored = Pattern.compile("Stored as (upload\\d+\\.txt)").matcher(answer);
		assertTrue(answer.contains(", file pte.log.") && stored.find(), answer);
		String body = Files.readString(UPLOADS.resolve(stored.group(1)), StandardCharsets.UTF_8);
		// The boundary is taken from the first line, after its leading "--".
		String b = body.substring(2, body.indexOf("\r\n"));
		assertTrue(b.matches("----TOVA[0-9a-f]+"), b);
		// The text part comes first. The file keeps its own line ends, with no newline added.
		// Every part body ends with CRLF, and the closing boundary ends with "--".
		assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"text\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\nProblem=it hangs\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"pte.log\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\nline 1\nline 2\r\n--" + b + "--\r\n", body);
	}

	@Test
	void terminalHistoryRecallsCommandsThenWhatWasTyped() {
		TerminalCommandBuffer buffer = new TerminalCommandBuffer();
		// With an empty history, the text given comes back unchanged.
		assertEquals("x", buffer.getPrevious("x"));
		buffer.add("serial");
		buffer.add("credit");
		// The first step back keeps the typed "ver", so stepping forward past the newest command
		// gives it back.
		assertEquals("credit", buffer.getPrevious("ver"));
		assertEquals("serial", buffer.getPrevious("credit"));
		// Going back stops at the oldest command.
		assertEquals("serial", buffer.getPrevious("serial"));
		assertEquals("credit", buffer.getNext("serial"));
		assertEquals("ver", buffer.getNext("credit"));
		// Going forward stops at the typed text.
		assertEquals("ver", buffer.getNext("ver"));
		// Adding a command resets the position, so the next step back gives the newest command.
		buffer.getPrevious("ver");
		buffer.add("user");
		assertEquals("user", buffer.getPrevious(""));
	}
}
