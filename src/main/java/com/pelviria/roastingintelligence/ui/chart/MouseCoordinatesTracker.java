/*
 * Tracks the mouse over a JFreeChart viewer and overlays JavaFX shapes on the chart's anchor pane:
 * a vertical line at the pointer and one colored dot per tracked curve. It also writes the time,
 * bean temperature and rate-of-rise values into the coordinates pane. Tracked curves are datasets
 * whose first series key is beanTemperature, its between-batch variant or beanTemperatureRoR.
 * updateCrosshairs collects them from the subplots of a CombinedDomainXYPlot; until it runs, the
 * dot list is empty and only the line and the time move. Shape positions are canvas coordinates
 * shifted by the viewer's position in the anchor pane.
 */
package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.layout.AnchorPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;

import org.apache.commons.lang3.tuple.Triple;
import org.pelviria.roastingintelligence.util.Measures;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;

public class MouseCoordinatesTracker implements ChartMouseListenerFX {
	private static final String BEAN_TEMPERATURE_ROR = "beanTemperatureRoR";
	private static final String BEAN_TEMPERATURE_BB = Measures.curveNameForBetweenBatch("beanTemperature");
	private static final String DEFAULT_TEXT = "--";
	private static final String DEFAULT_TEXT_COLOR_STYLE = "-fx-text-fill: -fx-color-text;";
	private static final String HIGHLIGHT_STYLE_CLASS = "highlight-crosshair";
	/**
	 * The value is written with one decimal and at least one integer digit, followed directly by
	 * the axis label. In an English locale, 201.37 with the label °C becomes "201.4°C".
	 */
	private static final String NUMBER_FORMAT = "{0,number,#0.0}{1}";
	private static final double HIGHLIGH_DOT_RADIUS = 3.33d;

	private final AnchorPane anchorPane;
	private final List<DotData> dots = new ArrayList<>(2);
	private final VerticalCrosshair verticakCrosshair = new VerticalCrosshair();

	/**
	 * Holds the last pointer x inside the data area, or -1 when the pointer is outside it, so that
	 * chart changes know where to redraw.
	 */
	private double chartMouseX = -1d;

	private ChartViewer chartViewer;
	private MouseCoordinatesPane mouseCoordinatesPane;

	public MouseCoordinatesTracker(
			ChartViewer chartViewer,
			MouseCoordinatesPane mouseCoordinatesPane,
			AnchorPane anchorPane
		) {
		this.anchorPane = anchorPane;
		this.chartViewer = chartViewer;
		this.mouseCoordinatesPane = mouseCoordinatesPane;

		chartViewer.addChartMouseListener(this);
		anchorPane.getChildren().add(verticakCrosshair);
		resetLabels();

		// A JFreeChart change event fires when data or axes change. Redrawing at the stored x
		// keeps the dots on their curves while the pointer stays still.
		chartViewer.getChart().addChangeListener(e -> {
			if (chartMouseX >= 0) {
				drawCrosshairs(chartMouseX, chartViewer.getCanvas().getRenderingInfo().getPlotInfo());
			}
		});
	}

	@Override
	public void chartMouseClicked(ChartMouseEventFX event) {
		;
	}

	@Override
	public void chartMouseMoved(ChartMouseEventFX e) {
		// The rendering info describes the canvas as it was last drawn.
		final PlotRenderingInfo plotInfo = chartViewer.getCanvas().getRenderingInfo().getPlotInfo();
		final double mx = e.getTrigger().getX();
		final double my = e.getTrigger().getY();

		// Checking visibility in the else branch means the hide-and-reset work is done once, on
		// leaving the area, not on every move outside it.
		if (plotInfo.getDataArea().contains(mx, my)) {
			drawCrosshairs(mx, plotInfo);
			chartMouseX = mx;
		} else if (verticakCrosshair.isVisible()) {
			// We need to hide them.
			verticakCrosshair.setVisible(false);
			dots.forEach(d -> d.dot().setVisible(false));
			resetLabels();
			chartMouseX = -1d;
		}
	}

	private void drawCrosshairs(double mx, PlotRenderingInfo plotInfo) {
		final Rectangle2D area = plotInfo.getDataArea();

		// The chart axis, lines and so on use absolute coordinates, i.e. they are relative to the whole canvas
		// (0, 0 is the top left corner of the canvas). To place the crosshairs in the anchor pane,
		// we need the position of the chart viewer inside the anchor pane.
		final Bounds bip = chartViewer.getBoundsInParent();
		final double offsetX = bip.getMinX();
		final double offsetY = bip.getMinY();

		// Chart crosshair.
		final double cx = mx + offsetX;

		verticakCrosshair.setStartX(cx);
		verticakCrosshair.setEndX(cx);
		// The line spans the data area of the whole combined plot, so it crosses every subplot.
		verticakCrosshair.setStartY(area.getMinY() + offsetY);
		verticakCrosshair.setEndY(area.getMaxY() + offsetY);

		if (!verticakCrosshair.isVisible()) {
			verticakCrosshair.setVisible(true);
		}

		JFreeChart chart = chartViewer.getChart();
		XYPlot plot = (XYPlot)(chart.getPlot());
		ValueAxis xAxis = plot.getDomainAxis();

		// Get the time point.
		final double x = xAxis.java2DToValue(mx, area, RectangleEdge.BOTTOM);
		// The axis tick formatter is reused so the time text matches the tick labels. A non-number
		// axis, or a value outside the axis range, shows "--" instead.
		final String time = (xAxis instanceof NumberAxis numAxis) && xAxis.getRange().contains(x) ?
			numAxis.getTickUnit().valueToString(x) : DEFAULT_TEXT;

		if (!time.equals(mouseCoordinatesPane.getTimeLabel().getText())) {
			mouseCoordinatesPane.getTimeLabel().setText(time);
		}

		dots.forEach(dd -> {
			// findYValue interpolates series 0 at x and returns NaN when x is outside the series'
			// x range. A NaN y later fails the data area test and hides the dot.
			final double y = DatasetUtils.findYValue(dd.dataset(), 0, x);
			drawHorizontalCrosshair(dd, plotInfo, chart, mx, y, offsetX, offsetY);
		});

		// Runs after every dot has been placed or hidden, so the line style reflects their current
		// visibility.
		updateVerticalCrosshairStyle();
	}

	private void drawHorizontalCrosshair(
		DotData dd,
		PlotRenderingInfo plotInfo,
		JFreeChart chart,
		double dx, double y,
		double offsetX, double offsetY
	) {
		final DotCrosshair dot = dd.dot();
		final XYPlot xyp = dd.plot();
		final int datasetIndex = dd.datasetIndex();
		final XYDataset dataset = xyp.getDataset(datasetIndex);

		Object seriesKey = dataset.getSeriesKey(0);
		final boolean beanTemperature = "beanTemperature".equals(seriesKey) || BEAN_TEMPERATURE_BB.equals(seriesKey);

		// Try to find the range axis - it might be the bean temperature or the ror.
		final ValueAxis yAxis = xyp.getRangeAxisForDataset(datasetIndex);

		if (yAxis != null) {
			// The axis edge tells valueToJava2D which side and orientation to map against.
			final RectangleEdge yAxisEdge = xyp.getRangeAxisEdge(xyp.getRangeAxisIndex(yAxis));
			// The subplot's index in the combined plot selects its rendering info below. The cast
			// assumes the chart plot is a CombinedDomainXYPlot; an index of -1 hides the dot.
			final int i = ((CombinedDomainXYPlot)chart.getXYPlot()).getSubplots().indexOf(xyp);

			if (i >= 0) {
				PlotRenderingInfo subplotInfo = plotInfo.getSubplotInfo(i);
				final Rectangle2D dArea = subplotInfo.getDataArea();
				// y is mapped inside the subplot's own data area, not the combined area used for
				// x.
				final double dy = yAxis.valueToJava2D(y, dArea, yAxisEdge);

				// A NaN y, or a value outside the subplot's visible range, lands outside dArea,
				// and the dot is hidden.
				if (dArea.contains(dx, dy)) {
					drawDot(dx, offsetX, offsetY, dot, dy);

					// Set the sidebar texts.
					final boolean beanTemperatureRor = BEAN_TEMPERATURE_ROR.equals(seriesKey);

					// updateCrosshairs only adds these two kinds of dataset, so every tracked dot
					// passes this test.
					if (beanTemperature || beanTemperatureRor) {
						updateLabels(dd, y, beanTemperature, yAxis, xyp, dataset);
					}

					// Job done.
					return;
				}
			}
		}

		// Reached when there is no range axis, the plot is not a subplot, or the point lies
		// outside the subplot area.
		hideDot(dot, beanTemperature);
	}

	private void drawDot(double dx, double offsetX, double offsetY, DotCrosshair dot, double dy) {
		dot.setCenterX(dx + offsetX);
		dot.setCenterY(dy + offsetY);

		if (!dot.isVisible()) {
			dot.setVisible(true);
		}
	}

	/**
	 * Only acts when the dot was visible. A bean temperature dot resets the temperature label, and
	 * any other dot resets the ror label.
	 */
	private void hideDot(DotCrosshair dot, final boolean beanTemperature) {
		if (dot.isVisible()) {
			dot.setVisible(false);

			if (beanTemperature) {
				mouseCoordinatesPane.getTemperatureLabel().setText(DEFAULT_TEXT);
				mouseCoordinatesPane.getTemperatureLabel().setStyle(DEFAULT_TEXT_COLOR_STYLE);
			} else {
				mouseCoordinatesPane.getRorLabel().setText(DEFAULT_TEXT);
				mouseCoordinatesPane.getRorLabel().setStyle(DEFAULT_TEXT_COLOR_STYLE);
			}
		}
	}

	private void updateLabels(DotData dd, double y, final boolean beanTemperature, ValueAxis yAxis, XYPlot xyp,
			XYDataset dataset) {
		final String currentValue = beanTemperature ? mouseCoordinatesPane.getTemperatureLabel().getText() :
			mouseCoordinatesPane.getRorLabel().getText();
		final String value = yAxis.getRange().contains(y) ?
			MessageFormat.format(NUMBER_FORMAT, y, xyp.getRangeAxis().getLabel()) : DEFAULT_TEXT;

		// Unchanged text skips both the text update and the restyling.
		if (value.equals(currentValue)) {
			return;
		}

		Paint paint = xyp.getRendererForDataset(dataset).getSeriesPaint(0);
		// The label is colored with series 0's paint, which is cast to java.awt.Color.
		String textColorStyle = dd.dot().getTextColorStyle((Color)paint);

		if (beanTemperature) {
			mouseCoordinatesPane.getTemperatureLabel().setText(value);
			mouseCoordinatesPane.getTemperatureLabel().setStyle(textColorStyle);
		} else {
			mouseCoordinatesPane.getRorLabel().setText(value);
			mouseCoordinatesPane.getRorLabel().setStyle(textColorStyle);
		}
	}

	private void updateVerticalCrosshairStyle() {
		final ObservableList<String> styleClassList = verticakCrosshair.getStyleClass();
		// The highlight class is present only while at least one dot is visible.
		boolean dotVisible = dots.stream().anyMatch(dd -> dd.dot().isVisible());

		if (dotVisible) {
			if (!styleClassList.contains(HIGHLIGHT_STYLE_CLASS)) {
				styleClassList.add(HIGHLIGHT_STYLE_CLASS);
			}
		} else {
			if (styleClassList.contains(HIGHLIGHT_STYLE_CLASS)) {
				styleClassList.remove(HIGHLIGHT_STYLE_CLASS);
			}
		}
	}

	public void updateCrosshairs() {
		// Old dot nodes are removed from the pane before the rebuild, so repeated calls do not
		// pile up dots.
		dots.forEach(d -> anchorPane.getChildren().remove(d.dot()));
		dots.clear();
		// The ror columns stay hidden unless some subplot has a beanTemperatureRoR dataset.
		mouseCoordinatesPane.setRorVisible(false);

		JFreeChart chart = chartViewer.getChart();
		((CombinedDomainXYPlot)chart.getXYPlot()).getSubplots().stream()
			.flatMap(sp -> {
				XYPlot xyp = (XYPlot)sp;
				List<Triple<XYPlot, Integer, XYDataset>> datasets = new ArrayList<>();

				// Null dataset slots are skipped.
				for (int i = 0; i < xyp.getDatasetCount(); i++) {
					XYDataset ds = xyp.getDataset(i);

					if (ds != null) {
						Object k = ds.getSeriesKey(0); // We always look at the first series only.
						boolean bt = "beanTemperature".equals(k) || BEAN_TEMPERATURE_BB.equals(k);
						boolean btror = BEAN_TEMPERATURE_ROR.equals(k);

						if (btror) {
							mouseCoordinatesPane.setRorVisible(true);
						}

						if (bt || btror) {
							datasets.add(Triple.of(xyp, i, ds));
						}
					}
				}

				return datasets.stream();
			})
			.forEach(t -> {
				@SuppressWarnings("unchecked")
				Triple<XYPlot, Integer, XYDataset> triple = (Triple<XYPlot, Integer, XYDataset>)t;
				XYPlot xyp = triple.getLeft();
				XYDataset dataset = triple.getRight();
				DotCrosshair dot = new DotCrosshair((Color)xyp.getRendererForDataset(dataset).getSeriesPaint(0));

				// Dots are ordered by subplot and then by dataset index within each subplot.
				dots.add(new DotData(xyp, triple.getMiddle(), dataset, dot));
				anchorPane.getChildren().add(dot);
			});

		resetLabels();
	}

	private void resetLabels() {
		mouseCoordinatesPane.getTemperatureLabel().setText(DEFAULT_TEXT);
		mouseCoordinatesPane.getTimeLabel().setText(DEFAULT_TEXT);
		mouseCoordinatesPane.getRorLabel().setText(DEFAULT_TEXT);
	}

	private class VerticalCrosshair extends Line {

		VerticalCrosshair() {
			getStyleClass().add("vertical-crosshair");
			// Unmanaged, so the anchor pane's layout ignores the line and it stays where its
			// coordinates put it. Mouse transparency lets the chart keep receiving mouse events.
			setManaged(false);
			setMouseTransparent(true);
			setVisible(false);
		}
	}

	private class DotCrosshair extends Circle {
		DotCrosshair(Color fillColor) {
			// The dot gets a radius of 3.33, and its fill comes from the style built from the
			// series color.
			super(HIGHLIGH_DOT_RADIUS);
			getStyleClass().add("dot-crosshair");
			setStyle(getDotColorStyle(fillColor));
			setManaged(false);
			setMouseTransparent(true); // Mouse clicks are passed through to the elements behind it.
			setVisible(false);
		}

		public String getTextColorStyle(Color color) {
			return "-fx-text-fill: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color)) + ";";
		}

		private String getDotColorStyle(Color color) {
			return "-fx-fill: #" + JavaFxUtil.colorToHexString(JavaFxUtil.colorFromAwt(color)) + ";";
		}
	}

	// This will be one of the following:
	// - Temperature data.
	// - Ror data.
	// - Between batch temperature data.
	private record DotData(XYPlot plot, int datasetIndex, XYDataset dataset, DotCrosshair dot) {}
}
