package ui;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows a Calendar that a value model holds as a Date, which DateFormats
 * and date fields take.
 */
public class CalendarConverter extends AbstractValueModel {
	private final ValueModel calendar;

	public CalendarConverter(ValueModel calendar) {
		this.calendar = calendar;
		calendar.addValueChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// A change to the Calendar is relayed as a change of the Date.
				fireValueChange(null, getValue());
			}
		});
	}

	@Override
	public Object getValue() {
		Calendar c = (Calendar) calendar.getValue();
		// Null maps to null in both directions.
		return c == null ? null : c.getTime();
	}

	@Override
	public void setValue(Object value) {
		Calendar c = null;
		if (value != null) {
			// A new Calendar in the default zone is stored, instead of changing the held one, so
			// the model sees a new value.
			c = Calendar.getInstance();
			c.setTime((Date) value);
		}
		calendar.setValue(c);
	}
}
