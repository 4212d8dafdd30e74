/*
 * Immutable id and name pair, created by Jackson from the id and name JSON properties, serving as
 * an Identifiable.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Location implements Identifiable {

	private final Long _id;
	private final String _name;

	@JsonCreator
	public Location(@JsonProperty("id") Long id, @JsonProperty("name") String name) {
		_id = id;
		_name = name;
	}

	@Override
	public Long getId() {
		return _id;
	}

	@Override
	public String getName() {
		return _name;
	}
}
