/*
 * Physical measurements of a sample, built by Jackson; the values are boxed Floats, so each is
 * null when its JSON property is missing.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Physical {

	private final Long _id;
	private final Float _moisture;
	private final Float _waterActivity;
	private final Float _density;

	@JsonCreator
	public Physical(@JsonProperty("id") Long id, @JsonProperty("moisture") Float moisture,
			@JsonProperty("waterActivity") Float waterActivity, @JsonProperty("density") Float density) {
		_id = id;
		_moisture = moisture;
		_waterActivity = waterActivity;
		_density = density;
	}

	public Long getId() {
		return _id;
	}

	public Float getMoisture() {
		return _moisture;
	}

	public Float getWaterActivity() {
		return _waterActivity;
	}

	public Float getDensity() {
		return _density;
	}
}
