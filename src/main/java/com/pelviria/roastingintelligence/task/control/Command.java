/*
 * Holds the measurement source, field name and value that a runnable command acts on; subclasses
 * supply run() and decide how these three are used.
 */
package com.pelviria.roastingintelligence.task.control;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;

/**
 * An abstract command.
 */
public abstract class Command<T> implements Runnable {
	
	protected final MeasurementReaderWriter source;
	protected final String field;
	protected final T value;

	public Command(MeasurementReaderWriter source, String field, T value) {
		this.source = source;
		this.field = field;
		this.value = value;
	}
}
