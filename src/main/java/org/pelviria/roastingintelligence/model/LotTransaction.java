/*
 * Immutable record of a lot id and a weight, built by Jackson from JSON, with the weight exposed
 * through the Weighable interface.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LotTransaction implements Weighable {

	private final Long _lot;
	private final Measure _weight;

	@JsonCreator
	public LotTransaction(@JsonProperty("lot") Long lot, @JsonProperty("weight") Measure weight) {
		_lot = lot;
		_weight = weight;
	}

	public Long getLot() {
		return _lot;
	}

	@Override
	public Measure getWeight() {
		return _weight;
	}
}
