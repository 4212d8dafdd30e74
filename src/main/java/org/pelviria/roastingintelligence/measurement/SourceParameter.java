/*
 * Describes one named, typed setting of a measurement source: its current value as text, an
 * optional display name, an optional list of allowed options and a display name for each option.
 */
package org.pelviria.roastingintelligence.measurement;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SourceParameter {

	private final String _name;
	private final Class<?> _type;
	private String _value;
	private String _displayName;
	private String[] _options;
	private final Map<String, String> _optionDisplayNames = new HashMap<>();

	public SourceParameter(final String name, final Class<?> type, final String value) {
		_name = name;
		_type = type;
		_value = value;
	}

	public String getName() {
		return _name;
	}

	public Class<?> getType() {
		return _type;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(final String value) {
		_value = value;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(final String displayName) {
		_displayName = displayName;
	}

	public String[] getOptions() {
		return _options;
	}

	public void setOptions(final String[] options) {
		_options = options;
	}

	/**
	 * Gives null for an option that has no display name set.
	 */
	public String getOptionDisplayName(final String option) {
		return _optionDisplayNames.get(option);
	}

	public void setOptionDisplayName(final String option, final String displayName) {
		_optionDisplayNames.put(option, displayName);
	}

	/** Equal when name and value are: a configuration compares equal to the one it came from until a value changes. */
	@Override
	public boolean equals(final Object obj) {
		// Objects.equals lets two null values match.
		return obj instanceof SourceParameter && _name.equals(((SourceParameter)obj)._name)
			&& Objects.equals(_value, ((SourceParameter)obj)._value);
	}

	@Override
	public int hashCode() {
		// Hashing the name alone stays consistent with equals, since equal parameters share a
		// name, and the hash does not change when the value does.
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return _name + "=" + _value;
	}
}
