package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.day;
import static ui.Swing.edt;
import static ui.Swing.run;
import static ui.Swing.subject;

import data.SubjectInfo;
import data.TestInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import usbd.USBD;

/** The rules under the session jobs: which stored subject an imported test joins, which session the device gives. */
class SessionRulesTest {
	/**
	 * Builds an unsaved test with fixed header values. Only the subject and session number vary
	 * between callers.
	 */
	private static TestInfo test(SubjectInfo s, int session) {
		TestInfo t = new TestInfo();
		t.setSubject(s);
		t.setSession(session);
		t.setDate(Calendar.getInstance());
		t.setFormat(1);
		t.setVersion("8.0");
		t.setVisual(true);
		t.setIsi(2000);
		t.setOnTime(200);
		t.setOffTime(300);
		return t;
	}

	@Test
	void duplicatesFinderMatchesOnlyTheSameSubject() {
		SubjectInfo stored = subject(7, "Same, Sam Q", day(2001, 2, 3), true);
		// Each one differs from the stored subject in exactly one respect: id, last name, first
		// name, birth date, sex, or a missing first name.
		SubjectInfo[] others = {subject(8, "Same, Sam Q", day(2001, 2, 3), true),
				subject(7, "Sane, Sam Q", day(2001, 2, 3), true), subject(7, "Same, Tom Q", day(2001, 2, 3), true),
				subject(7, "Same, Sam Q", day(2001, 2, 4), true), subject(7, "Same, Sam Q", day(2001, 2, 3), false),
				subject(7, "Same", day(2001, 2, 3), true)};
		DuplicatesFinder finder = new DuplicatesFinder();
		for (SubjectInfo o : others) {
			TestInfo t = test(o, 1);
			// A miss leaves the test's own subject in place and queues the test, with the stored
			// candidates it was offered.
			assertFalse(finder.setSubject(t, List.of(stored)), o.getName());
			assertSame(o, t.getSubject());
		}
		assertEquals(others.length, finder.getTests().size());
		assertEquals(List.of(stored), finder.getSubjects().get(0));

		// the same subject read from a file: equal values, other objects; no first name on either side
		SubjectInfo noFirst = subject(9, "Same", day(2001, 2, 3), true);
		for (SubjectInfo s : new SubjectInfo[] {stored, noFirst}) {
			// An equal copy with a different identity. A match swaps in the stored instance and
			// does not queue the test, so the count below stays the same.
			TestInfo t = test(subject(s.getSubject(), s.getName(), day(2001, 2, 3), true), 1);
			assertTrue(finder.setSubject(t, List.of(others[0], s)));
			assertSame(s, t.getSubject());
		}
		assertEquals(others.length, finder.getTests().size());
	}

	@Test
	void sessionEventsMustBeOfTheTestsSubjectSessionAndSex() throws Exception {
		SubjectInfo s = subject(42, "Device, Dan", day(2001, 2, 3), true);
		TestInfo test = test(s, 7);
		LaunchTovaFrame frame = edt(() -> new LaunchTovaFrame(null, test));
		// The method is private, so it is reached by reflection. Its refusal arrives wrapped in
		// InvocationTargetException.
		Method events = LaunchTovaFrame.class.getDeclaredMethod("getSessionEvents", USBD.class);
		events.setAccessible(true);
		try {
			USBD d = new USBD();
			d.reset();
			// The device's session differs from the frame's test in id, then session number, then
			// sex, in the same order as the refusals.
			TestInfo[] loaded = {test(subject(43, "Device, Dan", day(2001, 2, 3), true), 7), test(s, 8),
					test(subject(42, "Device, Dan", day(2001, 2, 3), false), 7)};
			String[] refusals = {"Wrong subject id 43", "Wrong session id 8", "Subject sex doesn't match: f"};
			for (int i = 0; i < loaded.length; i++) {
				d.newSession(loaded[i]);
				InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> events.invoke(frame, d));
				assertEquals(refusals[i], e.getCause().getMessage());
			}
		} finally {
			// Disposed even when an assertion fails, so the frame does not outlive the test.
			run(frame::dispose);
		}
	}
}
