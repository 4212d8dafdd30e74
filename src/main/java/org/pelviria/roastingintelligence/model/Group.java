/*
 * Immutable holder for a group code that Jackson builds from JSON through the annotated
 * constructor.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Group {

	private final String _code;

	@JsonCreator
	public Group(@JsonProperty("code") String code) {
		_code = code;
	}

	public String getCode() {
		return _code;
	}
}
