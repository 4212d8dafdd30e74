/*
 * Static helpers for JFreeChart viewers: mouse-wheel zoom that works only while the shortcut key
 * is held, and a reset of zoom on both axes.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.awt.geom.Point2D;

import javafx.scene.input.ScrollEvent;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ScrollHandlerFX;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.Zoomable;

public final class ChartUtils {

	public static void replaceZoomHandler(ChartCanvas chartCanvas) {
		// Replaces the handler registered as "scroll" with one that zooms only when Ctrl or Cmd is
		// held; other scroll events are ignored.
		chartCanvas.removeAuxiliaryMouseHandler(chartCanvas.getMouseHandler("scroll"));
		chartCanvas.addAuxiliaryMouseHandler(new ScrollHandlerFX("scroll") {
			@Override
			public void handleScroll(ChartCanvas canvas, ScrollEvent e) {
				if (e.isShortcutDown()) {
					super.handleScroll(canvas, e);
				}
			}
		});
	}

	/**
	 * Returns without doing anything if the viewer, chart, plot or canvas is missing; the plot
	 * must implement Zoomable, or the cast throws ClassCastException.
	 */
	public static void restoreZoom(ChartViewer chartViewer) {
		if (chartViewer == null) {
			return;
		}
		JFreeChart chart = chartViewer.getChart();
		if (chart == null) {
			return;
		}
		Plot plot = chart.getPlot();
		if (plot == null) {
			return;
		}
		ChartCanvas canvas = chartViewer.getCanvas();
		if (canvas == null) {
			return;
		}

		// Turns notification off so the two axis changes below do not each fire a change event;
		// the saved flag is restored afterwards.
		boolean savedNotify = plot.isNotify();
		plot.setNotify(false);

		Point2D endPoint = new Point2D.Double(0.0d, 0.0d);
		Zoomable z = (Zoomable) plot;
		PlotRenderingInfo pri = canvas.getRenderingInfo().getPlotInfo();

		// A zoom factor of 0.0 makes JFreeChart value axes switch back to auto-range instead of
		// resizing.
		z.zoomDomainAxes(0.0d, pri, endPoint);
		z.zoomRangeAxes(0.0d, pri, endPoint);

		plot.setNotify(savedNotify);
	}

	private ChartUtils() {
		// static access only
	}
}
