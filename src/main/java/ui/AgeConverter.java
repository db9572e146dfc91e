package ui;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import data.SubjectInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;

/**
 * The age, as text, of a birth date that a value model holds; read only.
 */
public class AgeConverter extends AbstractValueModel {
	private final ValueModel birthDate;

	public AgeConverter(ValueModel birthDate) {
		this.birthDate = birthDate;
		// A change to the birth date is relayed as a change of the age text. The null old value
		// makes the event fire.
		birthDate.addValueChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fireValueChange(null, getValue());
			}
		});
	}

	@Override
	public Object getValue() {
		Calendar date = (Calendar) birthDate.getValue();
		// The age is counted up to the current moment; the text gets a leading space.
		return date == null ? "" : " " + SubjectInfo.ageString(AgeRenderer.age(date, Calendar.getInstance()));
	}

	@Override
	public void setValue(Object value) {
		throw new UnsupportedOperationException("An age is read only");
	}
}
