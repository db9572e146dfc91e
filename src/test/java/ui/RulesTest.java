package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ui.Swing.day;
import static ui.Swing.subject;
import static ui.Swing.until;

import data.FieldDef;
import data.SubjectInfo;
import data.TestInfo;

import db.HibernateQueryTableModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.criterion.Restrictions;
import org.junit.jupiter.api.Test;

import util.SmartCalendarFormat;

/** The rules under the subject jobs. */
class RulesTest {
	/**
	 * Reads one column row by row. The model may still be filling, so callers poll the result with
	 * until rather than checking it once.
	 */
	private static List<Object> column(HibernateQueryTableModel<?> model, int column) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < model.getRowCount(); i++) {
			values.add(model.getValueAt(i, column));
		}
		return values;
	}

	@Test
	void tableModelSortsAndFilters() {
		// Saved out of id order (C, A, B), so a sorted result cannot come from insertion order.
		Swing.save(subject(9403, "Sorter, C", day(2005, 1, 1), true), subject(9401, "Sorter, A", day(2005, 1, 2), true),
				subject(9402, "Sorter, B", day(2005, 1, 3), true));
		HibernateQueryTableModel<SubjectInfo> model = new HibernateQueryTableModel<SubjectInfo>(SubjectInfo.class,
				"subject", "lastName", "firstName");
		model.setCriterion(Restrictions.eq("lastName", "Sorter"));
		model.sort(2);
		until(() -> column(model, 2).equals(List.of("A", "B", "C")));
		// Sorting the same column a second time reverses the order.
		model.sort(2);
		until(() -> column(model, 2).equals(List.of("C", "B", "A")));
		model.sort(0);
		until(() -> column(model, 0).equals(List.of(9401, 9402, 9403)));
		// The id sort from sort(0) stays in force while the criterion changes.
		model.setCriterion(Restrictions.eq("firstName", "B"));
		until(() -> column(model, 0).equals(List.of(9402)));
		assertEquals("Sorter", Swing.edt(() -> model.getRow(0).getLastName()));
	}

	/**
	 * Keeps only the two last names this test stores, since the shared database also holds
	 * subjects from other tests.
	 */
	private static Set<String> found(SubjectTableModel model) {
		Set<String> names = new TreeSet<String>();
		for (int i = 0; i < model.getRowCount(); i++) {
			names.add(model.getRow(i).getLastName());
		}
		names.retainAll(Set.of("Finder", "Seeker"));
		return names;
	}

	@Test
	void searchTermsOfEachKind() {
		FieldDef hobby = new FieldDef("Hobby");
		FieldDef room = new FieldDef("Room");
		SubjectInfo olga = subject(9501, "Finder, Olga", day(2004, 3, 5), false);
		olga.getCustomFields().put(hobby, "Chess");
		SubjectInfo paul = subject(9502, "Seeker, Paul", day(2004, 3, 6), true);
		TestInfo test = new TestInfo();
		test.setSubject(paul);
		test.setDate(day(2021, 7, 8));
		test.getCustomFields().put(room, "Blue7");
		Swing.save("SubjectFieldDef", hobby, "SessionFieldDef", room, olga, paul, test);
		DateFormat shortDate = DateFormat.getDateInstance(DateFormat.SHORT);
		SubjectTableModel model = new SubjectTableModel();
		Set<String> olgaOnly = Set.of("Finder");
		Set<String> paulOnly = Set.of("Seeker");
		Set<String> both = Set.of("Finder", "Seeker");
		// Each case is a search term and whose rows it should find. They cover a case-insensitive
		// part of a name, an id, a birth date and a test date in short form, a subject field, and
		// a session field. "finder 9502" shows that several words match either subject. A blank
		// term finds both.
		String[][] cases = {{"indE", "Finder"}, {"9502", "Seeker"}, {shortDate.format(day(2004, 3, 5).getTime()), "Finder"},
				{shortDate.format(day(2021, 7, 8).getTime()), "Seeker"}, {"Chess", "Finder"}, {"Blue7", "Seeker"},
				{"finder 9502", "both"}, {"nobody", "none"}, {"  ", "both"}};
		for (String[] c : cases) {
			Set<String> expected = c[1].equals("both") ? both : c[1].equals("none") ? Set.of()
					: c[1].equals("Finder") ? olgaOnly : paulOnly;
			Swing.run(() -> model.setSearchTerm(c[0]));
			// The model filters off the calling thread, so the expected set is polled for.
			until(() -> found(model).equals(expected));
		}
	}

	@Test
	void smartCalendarFormatReadsEveryForm() throws ParseException {
		SmartCalendarFormat format = SmartCalendarFormat.getDateInstance(-1);
		Calendar day = day(2015, 3, 4);
		for (int style : new int[] {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL}) {
			String text = DateFormat.getDateInstance(style).format(day.getTime());
			// Every locale style, padded with spaces, must read back to the same day.
			assertEquals(day.getTimeInMillis(), format.parseObject(" " + text + " ").getTimeInMillis(), text);
		}
		assertEquals(day.getTimeInMillis(), format.parseObject("2015-03-04").getTimeInMillis());
		assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime()), format.format(day));
		String shortText = DateFormat.getDateInstance(DateFormat.SHORT).format(day.getTime());
		// A bare number, a plain word, trailing text, an impossible day and an empty string must
		// each fail. A lenient Calendar would turn 2015-02-30 into a March date instead.
		for (String bad : new String[] {"12", "Smith", shortText + "x", "2015-02-30", ""}) {
			assertThrows(ParseException.class, () -> format.parseObject(bad), bad);
		}
		SmartCalendarFormat dateTime = SmartCalendarFormat.getDateTimeInstance(-50);
		Calendar at = day(2015, 3, 4);
		at.set(Calendar.HOUR_OF_DAY, 13);
		at.set(Calendar.MINUTE, 45);
		assertEquals(at.getTimeInMillis(), dateTime.parseObject(dateTime.format(at)).getTimeInMillis());
		// The date-time format also takes a date alone, giving midnight of that day.
		assertEquals(day.getTimeInMillis(), dateTime.parseObject(shortText).getTimeInMillis());
	}

	@Test
	void subjectNameAndAge() {
		// Surrounding and repeated spaces are trimmed. The first word after the comma is the first
		// name, and the rest is the middle name.
		SubjectInfo s = subject(1, "  Doe ,  Jane   Quincy Q ", day(2000, 1, 15), false);
		assertEquals(List.of("Doe", "Jane", "Quincy Q"), List.of(s.getLastName(), s.getFirstName(), s.getMiddleName()));
		assertEquals("Doe, Jane Quincy Q", s.getName());
		s.setName("Cher");
		// Without a comma the whole text is the last name, and the other parts become empty
		// strings, not null.
		assertEquals(List.of("Cher", "", ""), List.of(s.getLastName(), s.getFirstName(), s.getMiddleName()));
		assertEquals("Cher", s.getName());
		// 2000-01-15 to 2010-08-01 is 3653 + 198 = 3851 days. Age is days over the mean Gregorian
		// year, 3851 / 365.2425 ≈ 10.544.
		assertEquals(3851 / 365.2425, s.getAge(day(2010, 8, 1)), 0.001);
		// 0.544 of a year is 6.5 months, shown as 6, so the months are truncated.
		assertEquals("10 years, 6 months", SubjectInfo.ageString(s.getAge(day(2010, 8, 1))));
		// Without an argument the age is measured up to now.
		assertTrue(s.getAge() > 20);
	}
}
