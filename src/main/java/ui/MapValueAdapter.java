package ui;

import com.jgoodies.binding.value.AbstractValueModel;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * The value of one key in a map that a value model holds, such as a custom
 * field of a subject or session.
 */
public class MapValueAdapter extends AbstractValueModel {
	private final ValueModel mapModel;
	private final Object key;

	public MapValueAdapter(ValueModel mapModel, Object key) {
		this.mapModel = mapModel;
		this.key = key;
		// Any change of the whole map is passed on as a change of this key, with the old value
		// unknown.
		mapModel.addValueChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				fireValueChange(null, getValue());
			}
		});
	}

	@Override
	public Object getValue() {
		Map<?, ?> map = (Map<?, ?>) mapModel.getValue();
		return map == null ? null : map.get(key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setValue(Object value) {
		// The map is changed in place, so only this adapter fires a change.
		Map<Object, Object> map = (Map<Object, Object>) mapModel.getValue();
		Object old = map.put(key, value);
		fireValueChange(old, value);
	}
}
