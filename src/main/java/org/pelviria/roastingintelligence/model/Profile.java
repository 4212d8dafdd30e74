/*
 * Roast profile read from JSON: id and name come through the constructor, while weight change,
 * batch size, reference and blend components are filled in afterwards.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Profile implements Identifiable {

	private final Long _id;
	private final String _name;
	private final List<BlendComponent> _components = new ArrayList<>();
	private BigDecimal _weightChange;
	private Measure _batchSize;
	private Long _reference;

	@JsonCreator
	public Profile(@JsonProperty("id") Long id, @JsonProperty("name") String name) {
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

	/**
	 * Returns the stored list itself, so adding to it changes this profile.
	 */
	public List<BlendComponent> getComponents() {
		return _components;
	}

	public BigDecimal getWeightChange() {
		return _weightChange;
	}

	public void setWeightChange(BigDecimal weightChange) {
		_weightChange = weightChange;
	}

	public Measure getBatchSize() {
		return _batchSize;
	}

	public void setBatchSize(Measure batchSize) {
		_batchSize = batchSize;
	}

	/**
	 * DataLoader treats the reference as a lot id and loads that lot's processing record and
	 * latest cupping analysis.
	 */
	public Long getReference() {
		return _reference;
	}

	public void setReference(Long reference) {
		_reference = reference;
	}

	@Override
	public String toString() {
		return _name;
	}
}
