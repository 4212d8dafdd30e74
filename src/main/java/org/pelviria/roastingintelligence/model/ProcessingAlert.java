/*
 * Immutable, serializable alert read from JSON, carrying an already localized message and reason
 * with the checked value and its deviation as Measures, which are serializable too.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class ProcessingAlert implements Serializable {

	/**
	 * Fixed version id, so serialized alerts stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = -3120947461928562177L;

	private final String _localizedMessage;
	private final String _localizedReason;
	private final Measure _checkedValue;
	private final Measure _deviation;

	@JsonCreator
	public ProcessingAlert(@JsonProperty("localizedMessage") String localizedMessage, @JsonProperty("localizedReason") String localizedReason,
			@JsonProperty("checkedValue") Measure checkedValue, @JsonProperty("deviation") Measure deviation) {
		_localizedMessage = localizedMessage;
		_localizedReason = localizedReason;
		_checkedValue = checkedValue;
		_deviation = deviation;
	}

	public String getLocalizedMessage() {
		return _localizedMessage;
	}

	public String getLocalizedReason() {
		return _localizedReason;
	}

	public Measure getCheckedValue() {
		return _checkedValue;
	}

	public Measure getDeviation() {
		return _deviation;
	}
}
