/*
 * Immutable project name, created by Jackson from the name JSON property.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Project {

	private final String _name;

	@JsonCreator
	public Project(@JsonProperty("name") String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}
}
