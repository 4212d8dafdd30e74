/*
 * Exercises CurveChart through the JFreeChart objects it builds. Curve models put on the chart
 * become series of dataset 0 in the first subplot and follow their values whenever the model fires
 * a change. The span of a prediction and each comment become annotations there, and time and value
 * ranges reach the axes. JUnit creates a new test instance for each method, so each test starts
 * from its own empty chart.
 */
package org.pelviria.roastingintelligence.ui.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;
import java.awt.Color;
import java.awt.Font;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.Measures;

class CurveChartTest {

	private final CurveChart chart = new CurveChart(2, new Font(Font.SANS_SERIF, Font.PLAIN, 12));

	private XYPlot plot() {
		// The chart's plot is a CombinedDomainXYPlot. The tests read curves and annotations from
		// its subplot 0.
		return ((CombinedDomainXYPlot) chart.getJFreeChart().getXYPlot()).getSubplots().get(0);
	}

	@Test
	void curveFollowsModelAndIsCutAtMaxTime() {
		CurveModel model = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
		chart.putPrimaryCurveModel(model, Color.RED);
		model.getValues().put(0L, 100.0);
		model.getValues().put(1000L, 110.0);
		// The values go into the model's map directly, and the test calls fireCurveChanged to have
		// the chart pick them up.
		model.fireCurveChanged();
		CurveModel reference = new StandardCurveModel(Measures.REFERENCE_PREFIX + "beanTemperature", Unit.CELSIUS);
		chart.putPrimaryCurveModel(reference, Color.GRAY);
		reference.getValues().put(0L, 90.0);
		reference.getValues().put(1000L, 105.0);
		reference.fireCurveChanged();
		assertEquals(2, plot().getDataset(0).getItemCount(0));
		// With a maximum time of 500 ms, only the point at 0 stays in series 0, because 1000 lies
		// beyond the roast's end.
		chart.getRoastingData().setMaxTime(500L);
		assertEquals(1, plot().getDataset(0).getItemCount(0));
		// the reference is not cut at the roast's end
		assertEquals(2, plot().getDataset(0).getItemCount(1));
		// Both curves are removed by name, and dataset 0 must then hold no series at all.
		chart.removeCurveModel(reference.getName());
		chart.removeCurveModel("beanTemperature");
		assertEquals(0, plot().getDataset(0).getSeriesCount());
	}

	@Test
	void predictedCurveIsMarkedOverTheSpanItCovers() {
		CurveModel prediction = new StandardCurveModel(Measures.PREDICTION, Unit.CELSIUS);
		chart.setPredictionColor(Color.BLUE);
		chart.putPrimaryCurveModel(prediction, Color.BLUE);
		// The points lie at 60000 and 240000 ms, and the annotation is expected to run exactly
		// from the first key to the last.
		prediction.getValues().put(60000L, 150.0);
		prediction.getValues().put(240000L, 190.0);
		prediction.fireCurveChanged();
		PredictionAnnotation annotation = (PredictionAnnotation) plot().getAnnotations().get(0);
		assertEquals(60000.0, annotation.getX1());
		assertEquals(240000.0, annotation.getX2());
		chart.removePredictionAnnotation();
		assertEquals(0, plot().getAnnotations().size());
	}

	@Test
	void timeRangeIsGivenInSecondsAndShownInMilliseconds() {
		// The bounds are given in seconds, so 900 s shows up as an upper bound of 900000 ms on the
		// time axis.
		chart.setTimeRange(-60L, 900L);
		assertEquals(900000.0, chart.getTimeRangeUpperBound());
		chart.setSecondaryValueRange(Unit.CELSIUS, 0, 30);
		// The secondary value range is expected on range axis 1 of the subplot.
		assertEquals(30.0, plot().getRangeAxis(1).getUpperBound());
	}

	@Test
	void commentWithoutEventIsLabelledWithItsText() {
		// The second constructor argument is null, and the pointer annotation is expected to carry
		// the comment's text as its label.
		RoastingComment comment = new RoastingComment(30000L, null, "Smells of bread");
		chart.addComment(comment, "beanTemperature");
		XYPointerAnnotation annotation = (XYPointerAnnotation) plot().getAnnotations().get(0);
		assertEquals("Smells of bread", annotation.getText());
	}

	@Test
	void textCommentIsRelabelledAndRemovedAfterItsTextChanged() {
		RoastingComment comment = new RoastingComment(30000L, null, "Smells of bread");
		chart.addComment(comment, "beanTemperature");
		comment.setText("Smells of toast");
		// updateComment comes after setText. The existing annotation must show the new text, and
		// removeComment must still find and drop it.
		chart.updateComment(comment);
		assertEquals("Smells of toast", ((XYPointerAnnotation) plot().getAnnotations().get(0)).getText());
		chart.removeComment(comment, "beanTemperature");
		assertEquals(0, plot().getAnnotations().size());
	}
}
