/*
 * Running it writes the stored Double into the named field of the source through setValue, at
 * whatever time the runnable is executed.
 */
package com.pelviria.roastingintelligence.task.control;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;

/**
 * A write command.
 */
public class WriteCommand extends Command<Double> {

	public WriteCommand(MeasurementReaderWriter writableSource, String field, Double value) {
		super(writableSource, field, value);
	}

	@Override
	public void run() {
		source.setValue(field, value);
	}
}
