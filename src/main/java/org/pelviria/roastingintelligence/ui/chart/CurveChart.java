/*
 * Draws curve models as lines in a chart over a shared time axis. Primary curves go into a dataset
 * on the left value axis, and secondary curves into a second dataset mapped to a second axis. Each
 * added model registers this chart as its listener, and every change notice rebuilds that model's
 * series from its sorted value map, shifted by the time origin supplier. Markers and annotations
 * for start, end, comments, areas, between-batch time, first crack and prediction spans all go on
 * the one plot, and the fields holding them let later calls replace or remove them.
 */
package org.pelviria.roastingintelligence.ui.chart;

import com.pelviria.util.model.Unit;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.function.LongSupplier;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;

public class CurveChart implements CurveModelListener {

	public static final Font FONT_MEDIUM = new Font(Font.SANS_SERIF, Font.PLAIN, 12);

	public static class RoastingData extends XYSeriesCollection {
		private Long _maxTime;

		/**
		 * Fires a dataset change so the plot redraws with the new cut-off; null shows every point.
		 */
		public void setMaxTime(Long maxTime) {
			_maxTime = maxTime;
			fireDatasetChanged();
		}

		@Override
		public int getItemCount(int series) {
			int count = super.getItemCount(series);
			// the reference curves stay whole, only the roast's own curves end at the end time
			if (_maxTime == null || getSeriesKey(series).toString().startsWith(Measures.REFERENCE_PREFIX)) {
				return count;
			}
			// Counts the leading points whose x is at or below the maximum, relying on the series
			// being sorted by x. Example: points at 0, 5000 and 10000 with a maximum of 7000 give
			// a count of 2.
			XYSeries s = getSeries(series);
			int i = 0;
			while (i < count && s.getX(i).longValue() <= _maxTime) {
				i++;
			}
			return i;
		}
	}

	private final int _strokeWidth;
	private final Font _font;
	private final RoastingData _roastingData = new RoastingData();
	private final XYSeriesCollection _secondaryData = new XYSeriesCollection();
	private final XYLineAndShapeRenderer _primaryRenderer = new XYLineAndShapeRenderer(true, false);
	private final XYLineAndShapeRenderer _secondaryRenderer = new XYLineAndShapeRenderer(true, false);
	private final NumberAxis _timeAxis = new NumberAxis();
	private final NumberAxis _valueAxis = new NumberAxis();
	private final NumberAxis _secondaryAxis = new NumberAxis();
	private final XYPlot _plot;
	private final JFreeChart _chart;
	private final Map<String, CurveModel> _models = new HashMap<>();
	/**
	 * Keyed by identity, so two comments that are equal but distinct objects each keep their own
	 * annotation.
	 */
	private final Map<RoastingComment, XYPointerAnnotation> _comments = new IdentityHashMap<>();
	private final ValueMarker _startMarker = new ValueMarker(0);
	private final ValueMarker _endMarker = new ValueMarker(0);
	/**
	 * Used for the prediction annotation created at the next rebuild of the prediction curve;
	 * changing it doesn't recolour one already shown.
	 */
	private Color _predictionColor = Color.GRAY;
	private FirstCrackAnnotation _firstCrackAnnotation;
	private BetweenBatchAnnotation _betweenBatchAnnotation;
	/**
	 * Subtracted from every model time when a series is rebuilt. It is asked again at each
	 * rebuild, so a changed origin takes effect with the next change notice.
	 */
	private LongSupplier _timeOrigin = () -> 0L;

	public CurveChart(int strokeWidth, Font font) {
		_strokeWidth = strokeWidth;
		_font = font;
		// The plot starts with no domain axis of its own; the combined plot below supplies the
		// time axis.
		_plot = new XYPlot(_roastingData, null, _valueAxis, _primaryRenderer);
		_plot.setRangeAxis(1, _secondaryAxis);
		_plot.setRenderer(1, _secondaryRenderer);
		// Draws dataset 1, filled by the secondary curves, against range axis 1 with renderer 1.
		_plot.mapDatasetToRangeAxis(1, 1);
		java.text.NumberFormat timeFormat = new java.text.DecimalFormat("0") {
			@Override
			public StringBuffer format(double ms, StringBuffer b, java.text.FieldPosition p) {
				// Formats milliseconds as minutes and two-digit seconds, rounded to the whole
				// second. Example: -75400 rounds to -75 s and prints as -1:15; 125000 prints as
				// 2:05.
				long s = Math.round(ms / 1000.0);
				return b.append(s < 0 ? "-" : "").append(Math.abs(s) / 60).append(':').append(String.format("%02d", Math.abs(s) % 60));
			}
		};
		org.jfree.chart.axis.TickUnits timeUnits = new org.jfree.chart.axis.TickUnits();
		for (int s : new int[] { 10, 15, 30, 60, 120, 300, 600 }) {
			// Tick spacings from 10 seconds to 10 minutes, given in milliseconds because the time
			// axis values are milliseconds.
			timeUnits.add(new org.jfree.chart.axis.NumberTickUnit(s * 1000, timeFormat));
		}
		_timeAxis.setStandardTickUnits(timeUnits);
		_timeAxis.setTickLabelFont(font);
		_valueAxis.setTickLabelFont(font);
		_secondaryAxis.setTickLabelFont(font);
		CombinedDomainXYPlot combined = new CombinedDomainXYPlot(_timeAxis);
		combined.add(_plot);
		_chart = new JFreeChart(null, font, combined, false);
		_chart.setBackgroundPaint(Color.WHITE);
	}

	public JFreeChart getJFreeChart() {
		return _chart;
	}

	public RoastingData getRoastingData() {
		return _roastingData;
	}

	public void putPrimaryCurveModel(CurveModel model, Color color) {
		putCurveModel(_roastingData, _primaryRenderer, model, color);
	}

	public void putSecondaryCurveModel(CurveModel model, Color color) {
		putCurveModel(_secondaryData, _secondaryRenderer, model, color);
		// Sets dataset 1 again on each add, since removing the last secondary curve detaches it.
		_plot.setDataset(1, _secondaryData);
	}

	private void putCurveModel(XYSeriesCollection data, XYLineAndShapeRenderer renderer, CurveModel model, Color color) {
		// Removes any model already under this name first, so a name maps to exactly one series
		// and one listener registration.
		removeCurveModel(model.getName());
		// The series keeps its points sorted by x and doesn't allow a repeated x; the model's map
		// keys are distinct, so each add in a rebuild gets a new x.
		XYSeries series = new XYSeries(model.getName(), true, false);
		data.addSeries(series);
		// The new series is the last in its dataset, so its paint and stroke go to the last index.
		renderer.setSeriesPaint(data.getSeriesCount() - 1, color);
		renderer.setSeriesStroke(data.getSeriesCount() - 1, new BasicStroke(_strokeWidth));
		_models.put(model.getName(), model);
		model.addListener(this);
		// Fills the series at once from the model's current values instead of waiting for its next
		// change.
		notifyCurveChanged(model);
	}

	public void removeCurveModel(String name) {
		CurveModel model = _models.remove(name);
		if (model != null) {
			model.removeListener(this);
		}
		for (XYSeriesCollection data : new XYSeriesCollection[] { _roastingData, _secondaryData }) {
			int index = data.getSeriesIndex(name);
			if (index >= 0) {
				XYLineAndShapeRenderer renderer = data == _roastingData ? _primaryRenderer : _secondaryRenderer;
				// Renderer paints and strokes are held by series index, so before the series is
				// removed each later entry moves one place down to stay with its series. Example:
				// with A, B and C at 0, 1 and 2, removing B copies C's paint to index 1. The false
				// arguments hold back change events.
				for (int i = index; i < data.getSeriesCount() - 1; i++) {
					renderer.setSeriesPaint(i, renderer.getSeriesPaint(i + 1), false);
					renderer.setSeriesStroke(i, renderer.getSeriesStroke(i + 1), false);
				}
				data.removeSeries(index);
			}
		}
		// An empty secondary dataset is detached from the plot.
		if (_secondaryData.getSeriesCount() == 0) {
			_plot.setDataset(1, null);
		}
	}

	/**
	 * Looks in the primary dataset before the secondary one; returns null when the name is in
	 * neither, for example for a model already removed.
	 */
	private XYSeries series(String name) {
		int i = _roastingData.getSeriesIndex(name);
		if (i >= 0) {
			return _roastingData.getSeries(i);
		}
		i = _secondaryData.getSeriesIndex(name);
		return i >= 0 ? _secondaryData.getSeries(i) : null;
	}

	@Override
	public void notifyCurveChanged(CurveModel curveModel, long seconds) {
		// The changed time is not used; the whole series is rebuilt.
		notifyCurveChanged(curveModel);
	}

	/**
	 * Synchronised on the chart so two rebuilds can't interleave on the same series. Change events
	 * stay off while the series is cleared and refilled, and one event follows when notification
	 * is switched back on.
	 */
	@Override
	public synchronized void notifyCurveChanged(CurveModel curveModel) {
		XYSeries series = series(curveModel.getName());
		if (series == null) {
			return;
		}
		SortedMap<Long, Double> values = curveModel.getValues();
		long origin = _timeOrigin.getAsLong();
		series.setNotify(false);
		series.clear();
		// Holds the value map's monitor while reading it, so writers that lock the same map can't
		// change it mid-copy.
		synchronized (values) {
			values.forEach((t, v) -> series.add(t - origin, v, false));
			// For the prediction curve, the previous prediction annotation is replaced by one
			// spanning the curve's first to last time, shifted by the same origin; an empty curve
			// leaves none.
			if (Measures.PREDICTION.equals(curveModel.getName())) {
				removePredictionAnnotation();
				if (!values.isEmpty()) {
					_plot.addAnnotation(new PredictionAnnotation(values.firstKey() - origin, values.lastKey() - origin, _predictionColor));
				}
			}
		}
		series.setNotify(true);
	}

	public void setTimeOrigin(LongSupplier timeOrigin) {
		_timeOrigin = timeOrigin;
	}

	public void setTimeAxisLabel(String label) {
		_timeAxis.setLabel(label);
	}

	public void setValueAxisLabel(Unit unit, String label) {
		_valueAxis.setLabel(label);
		// The secondary axis gets the same label with a per-minute suffix.
		_secondaryAxis.setLabel(label + "/min");
	}

	public void setValueAutoRange(boolean autoRange) {
		_valueAxis.setAutoRange(autoRange);
		_secondaryAxis.setAutoRange(autoRange);
	}

	public void setValueRange(Unit unit, double min, double max) {
		_valueAxis.setRange(min, max);
	}

	public void setSecondaryValueRange(Unit unit, double min, double max) {
		_secondaryAxis.setRange(min, max);
	}

	public void setTimeRange(long minSeconds, long maxSeconds) {
		// Converts the seconds to the axis's milliseconds.
		_timeAxis.setRange(minSeconds * 1000.0, maxSeconds * 1000.0);
	}

	public double getTimeRangeUpperBound() {
		return _timeAxis.getUpperBound();
	}

	public void setTimeRangeUpperBound(double upperBound) {
		_timeAxis.setUpperBound(upperBound);
	}

	public void setDetectingMarker() {
		_startMarker.setValue(0);
		_startMarker.setLabel(Messages.m_("Detecting start"));
		_startMarker.setLabelFont(_font);
		// Removing before adding keeps the plot from holding the same marker twice when this is
		// called again.
		_plot.removeDomainMarker(_startMarker);
		_plot.addDomainMarker(_startMarker);
	}

	public void setStartMarker(Long time) {
		_startMarker.setLabel(null);
		// A null time puts the marker at zero.
		_startMarker.setValue(time != null ? time : 0);
		_plot.removeDomainMarker(_startMarker);
		_plot.addDomainMarker(_startMarker);
	}

	public void setEndMarker(Long time) {
		_endMarker.setValue(time != null ? time : 0);
		_plot.removeDomainMarker(_endMarker);
		_plot.addDomainMarker(_endMarker);
	}

	public void resetMarkerOffset() {
		_plot.removeDomainMarker(_startMarker);
		_plot.removeDomainMarker(_endMarker);
	}

	public void addTimeMarker(long time, String label) {
		ValueMarker marker = new ValueMarker(time);
		marker.setLabel(label);
		marker.setLabelFont(_font);
		_plot.addDomainMarker(marker);
	}

	public void addComment(RoastingComment comment, String curveName) {
		addComment(comment, Color.BLACK, Color.DARK_GRAY, curveName);
	}

	/**
	 * Replaces any annotation for this comment. The arrow points at the named curve's value at the
	 * comment time, or at the value axis's lower bound when that curve or value is missing. An
	 * angle of minus a quarter turn puts the text above that point.
	 */
	public void addComment(RoastingComment comment, Color color, Color textColor, String curveName) {
		removeComment(comment, curveName);
		CurveModel model = _models.get(curveName);
		Double value = model != null ? model.getValue(comment.getTime()) : null;
		XYPointerAnnotation annotation = new XYPointerAnnotation(commentLabel(comment), comment.getTime(), value != null ? value : _valueAxis.getLowerBound(), -Math.PI / 2);
		annotation.setArrowPaint(color);
		annotation.setPaint(textColor);
		annotation.setFont(_font);
		_comments.put(comment, annotation);
		_plot.addAnnotation(annotation);
	}

	public void updateComment(RoastingComment comment) {
		XYPointerAnnotation annotation = _comments.get(comment);
		if (annotation != null) {
			annotation.setText(commentLabel(comment));
		}
	}

	private static String commentLabel(RoastingComment comment) {
		// An event comment shows its translated event name; any other comment shows its own text.
		return comment.getEvent() != null ? Messages.m_(comment.getEvent()) : comment.getText();
	}

	public void removeComment(RoastingComment comment, String curveName) {
		XYPointerAnnotation annotation = _comments.remove(comment);
		if (annotation != null) {
			_plot.removeAnnotation(annotation);
		}
	}

	public AreaAnnotation annotateArea(Long start, Long end, Long referenceTime, String text, Color color) {
		AreaAnnotation annotation = new AreaAnnotation(start, end, _font, color);
		annotation.setToolTipText(text);
		_plot.addAnnotation(annotation);
		return annotation;
	}

	public void removeAreaAnnotatation(AreaAnnotation annotation) {
		_plot.removeAnnotation(annotation);
	}

	/**
	 * Keeps only one between-batch annotation: any earlier one is removed first.
	 */
	public void setBetweenBatchAnnotation(long start, long end) {
		if (_betweenBatchAnnotation != null) {
			_plot.removeAnnotation(_betweenBatchAnnotation);
		}
		_betweenBatchAnnotation = new BetweenBatchAnnotation(start, end, _font);
		_plot.addAnnotation(_betweenBatchAnnotation);
	}

	public void setPredictionColor(Color color) {
		_predictionColor = color;
	}

	public void removePredictionAnnotation() {
		// Collects every prediction annotation into a list before removing them one by one.
		_plot.getAnnotations().stream().filter(a -> a instanceof PredictionAnnotation).toList().forEach(_plot::removeAnnotation);
	}

	/**
	 * Replaces the previous first-crack annotation with one built from the three given times.
	 */
	public void setFirstCrackPredictionAnnotation(long percentile10, long percentile50, long percentile90) {
		removeFirstCrackPredictionAnnotation();
		_firstCrackAnnotation = new FirstCrackAnnotation(percentile10, percentile50, percentile90);
		_plot.addAnnotation(_firstCrackAnnotation);
	}

	public void removeFirstCrackPredictionAnnotation() {
		if (_firstCrackAnnotation != null) {
			_plot.removeAnnotation(_firstCrackAnnotation);
			_firstCrackAnnotation = null;
		}
	}
}
