package ui;

import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.util.Calendar;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an age in a table cell.  Without a birth date model the cell holds
 * a birth date and shows the age now; with one the cell holds a session's
 * date and shows the age on that day.
 */
public class AgeRenderer extends DefaultTableCellRenderer {
	private final ValueModel birthDate;

	public AgeRenderer() {
		this(null);
	}

	public AgeRenderer(ValueModel birthDate) {
		this.birthDate = birthDate;
	}

	/**
	 * @return the age in years on a day of someone born on another
	 */
	static double age(Calendar birth, Calendar day) {
		// The age goes through SubjectInfo, so it follows the same rules as stored ages.
		SubjectInfo s = new SubjectInfo();
		s.setBirthDate(birth);
		return s.getAge(day);
	}

	@Override
	protected void setValue(Object value) {
		// With no birth date model, the cell value is the birth date and the day is today.
		// Otherwise the cell value is the day.
		Calendar birth = birthDate == null ? (Calendar) value : (Calendar) birthDate.getValue();
		Calendar day = birthDate == null ? Calendar.getInstance() : (Calendar) value;
		// The cell is blank when either date is missing.
		setText(birth == null || day == null ? "" : SubjectInfo.ageString(age(birth, day)));
	}
}
