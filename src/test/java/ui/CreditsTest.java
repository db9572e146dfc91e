package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.answer;
import static ui.Swing.button;
import static ui.Swing.clickLater;
import static ui.Swing.edt;
import static ui.Swing.find;
import static ui.Swing.run;
import static ui.Swing.until;
import static ui.SupportTest.frame;
import static ui.SupportTest.label;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandIn;

/**
 * Credits: the device has none and grants none. The order endpoint is on port 80,
 * the one CreditsFrame names.
 */
class CreditsTest {
	private static final String RANGE = "Please enter a number between 1 and 4095.";
	private static StandIn standIn;
	private CreditsFrame credits;

	@BeforeAll
	static void server() throws Exception {
		// The server is started once for all tests and stopped after them.
		standIn = new StandIn(80, 0, new File("stubs/update"), new File("target/credits/uploads"));
		standIn.start();
	}

	@AfterAll
	static void stop() throws Exception {
		standIn.stop();
	}

	@BeforeEach
	void open() {
		// Each test gets a new frame, which starts at 0 credits.
		credits = edt(CreditsFrame::new);
		assertTrue(label(credits, "You have 0 credits."));
	}

	@AfterEach
	void close() {
		run(credits::dispose);
	}

	@Test
	void orderOnlineSendsEachMessageAndShowsTheRefusal() throws Exception {
		// the device keeps its last 16 order messages
		int messages = Math.min(16, credits.usbd.getMessages(0).size() + 1);
		run(() -> credits.setCredits(10));
		// clickLater is used because the click opens modal dialogs, which would block a
		// synchronous click until answered.
		clickLater(button(credits, "Order online"));
		// Each message brings its own refusal dialog, and each must be answered before the next
		// appears.
		for (int i = 0; i < messages; i++) {
			assertEquals(" refused: this stand-in server sells no credits", answer(JOptionPane.OK_OPTION));
		}
		assertTrue(label(credits, "You have 0 credits."));
	}

	@Test
	void orderOfflineShowsSavesAndAppliesRefusedAuthorization() throws Exception {
		run(() -> credits.setCredits(4095));
		// The offline order opens a frame rather than a modal dialog, so a synchronous click
		// returns.
		run(() -> button(credits, "Order offline").doClick());
		OfflineCreditsFrame offline = frame(OfflineCreditsFrame.class, "Offline Credit Order");
		try {
			assertTrue(label(offline, "Serial Number: SIM00001"));
			assertTrue(edt(() -> find(offline, JLabel.class,
					l -> l.getText().matches("Message: \\d+ 4095")) != null));

			run(() -> find(offline, JTextField.class, f -> true).setText("12345,678"));
			clickLater(button(offline, "OK"));
			assertEquals("Invalid authorization. Error: authorization refused", answer(JOptionPane.OK_OPTION));
			// A refused authorization leaves the device at 0 credits.
			assertEquals(0, credits.usbd.getRemainingCredits());

			// Only the name is kept. The file is deleted, so a length above 0 means the save has
			// happened.
			File order = Files.createTempFile("order", ".txt").toFile();
			order.delete();
			clickLater(button(offline, "Save to file"));
			SessionsTest.choose(order);
			until(() -> order.length() > 0);
			List<String> lines = Files.readAllLines(order.toPath());
			assertEquals("Serial Number: SIM00001", lines.get(0));
			assertTrue(lines.get(lines.size() - 1).matches("Message: \\d+ 4095"), lines.toString());
		} finally {
			run(offline::dispose);
		}
	}

	@Test
	void authorizationIsRefusedAndAskedAgain() {
		clickLater(button(credits, "Enter credit authorization"));
		assertEquals("Enter credit authorization:", answer(JOptionPane.OK_OPTION, "12345,678"));
		assertEquals("Invalid authorization. Try again?", answer(JOptionPane.YES_OPTION));
		assertEquals("Enter credit authorization:", answer(JOptionPane.OK_OPTION, "no numbers"));
		assertEquals("Invalid authorization. Try again?", answer(JOptionPane.NO_OPTION));
		assertTrue(label(credits, "You have 0 credits."));
	}

	@Test
	void helpShowsKeySpaceOffsets() {
		clickLater(button(credits, "Help"));
		assertTrue(answer(JOptionPane.OK_OPTION).matches("Device offset: \\d+, Server offset: \\d+"));
	}

	@Test
	void countMustBeOneTo4095() {
		// null, 0 and 4096 must each be refused by both order buttons.
		for (Integer n : new Integer[] { null, 0, 4096 }) {
			for (String order : new String[] { "Order online", "Order offline" }) {
				run(() -> credits.credits.setValue(n));
				clickLater(button(credits, order));
				assertEquals(RANGE, answer(JOptionPane.OK_OPTION), order + " " + n);
			}
		}
	}
}
