/*
 * Checks that a combined curve prefers measured values and falls back to the prediction elsewhere,
 * updating when either curve fires a change.
 */
package org.pelviria.roastingintelligence.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CombinedCurveModelTest {

	@Test
	void followsTheMeasuredCurveAndThePredictionAfterItIsBuiltWithTheMeasuredValuesFirst() {
		StandardCurveModel curve = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
		StandardCurveModel prediction = new StandardCurveModel("beanTemperaturePrediction", Unit.CELSIUS);
		CombinedCurveModel combined = new CombinedCurveModel(curve, prediction);
		curve.getValues().put(0L, 100.0);
		curve.fireCurveChanged(0L);
		assertEquals(Map.of(0L, 100.0), combined.getValues());
		prediction.getValues().put(0L, 99.0);
		prediction.getValues().put(1000L, 101.0);
		prediction.fireCurveChanged();
		// At 0 the measured 100.0 beats the predicted 99.0, while 1000 has only the prediction, so
		// 101.0 shows.
		assertEquals(Map.of(0L, 100.0, 1000L, 101.0), combined.getValues());
		curve.getValues().put(1000L, 102.0);
		curve.fireCurveChanged(1000L);
		// Once the measured curve reaches 1000, its 102.0 replaces the predicted 101.0.
		assertEquals(Map.of(0L, 100.0, 1000L, 102.0), combined.getValues());
	}
}
