/*
 * Wraps a CurveChart's JFreeChart in a JavaFX layout. A ChartViewer fills an AnchorPane in the
 * center, and a ButtonBar toolbar sits on top, holding the mouse coordinates pane on its right.
 * init builds all of this and must run before any other method, since every field stays null until
 * then. Nodes can be added to either side of the toolbar. A MouseCoordinatesTracker, created last,
 * draws its crosshair shapes into the same anchor pane as the chart. The "Reset axes" context-menu
 * item restores the zoom unless setOnResetAction replaces its handler.
 */
package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.MenuItem;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.Validate;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;

public class ChartWrapper extends BorderPane {
	private CurveChart chart;
	private AnchorPane chartAnchorPane;
	private ButtonBar chartToolbar;
	private ChartViewer chartViewer;
	private MouseCoordinatesPane mouseCoordinates;
	private MouseCoordinatesTracker mouseCoordinatesTracker;
	private MenuItem resetMenuItem;

	public void init(CurveChart curveChart) {
		this.chart = curveChart;

		// Chart itself.
		chartViewer = new ChartViewer(curveChart.getJFreeChart());

		// Device type dependent stuff.
		if (JavaFxUtil.isTouchScreenDetected()) {
			// Touch and gesture events are swallowed, so the chart
			// does not react to them.
			chartViewer.addEventFilter(TouchEvent.ANY, event -> event.consume());
			chartViewer.addEventFilter(GestureEvent.ANY, event -> event.consume());
		}

		// Zoom handling.
		ChartCanvas chartCanvas = chartViewer.getCanvas();
		ChartUtils.replaceZoomHandler(chartCanvas);

		// Context menu.
		resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
		resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());
		// The default handler restores the zoom and consumes the event. setOnResetAction replaces
		// this whole lambda, so a replacement must restore the zoom itself if that behaviour is
		// still wanted.
		resetMenuItem.setOnAction(e -> {
			ChartUtils.restoreZoom(chartViewer);
			e.consume();
		});
		chartViewer.getContextMenu().getItems().add(resetMenuItem);

		// We use the anchor pane to control the 'marker' position exactly.
		chartAnchorPane = new AnchorPane(chartViewer);
		chartAnchorPane.getStyleClass().add("pane--elevated");

		// With all four anchors at zero the viewer stretches over the whole anchor pane. The
		// tracker reads the viewer's bounds in this pane as the offset for placing its shapes.
		AnchorPane.setTopAnchor(chartViewer, 0d);
		AnchorPane.setBottomAnchor(chartViewer, 0d);
		AnchorPane.setLeftAnchor(chartViewer, 0d);
		AnchorPane.setRightAnchor(chartViewer, 0d);

		// Mouse coordinates display.
		mouseCoordinates = new MouseCoordinatesPane();
		ButtonBar.setButtonData(mouseCoordinates, ButtonBar.ButtonData.RIGHT);
		ButtonBar.setButtonUniformSize(mouseCoordinates, false);

		// Toolbar.
		chartToolbar = new ButtonBar(
			ButtonBar.ButtonData.LEFT.getTypeCode() +
			ButtonBar.ButtonData.BIG_GAP.getTypeCode() +
			ButtonBar.ButtonData.RIGHT.getTypeCode()
		);
		// The button order passed just above joins the LEFT, BIG_GAP and RIGHT type codes. Nodes
		// tagged LEFT are laid out first, then a large gap, then nodes tagged RIGHT.
		chartToolbar.setStyle("-fx-background-insets: 0 8 0 8;");
		chartToolbar.setMinHeight(32d);
		// The margins are 8 at the top and sides and 0 at the bottom, so the toolbar sits directly
		// on the chart pane.
		BorderPane.setMargin(chartToolbar, new Insets(8d, 8d, 0d, 8d));
		chartToolbar.getButtons().add(mouseCoordinates);

		setTop(chartToolbar);
		setCenter(chartAnchorPane);

		// This has to come after the viewer, the coordinates pane and the anchor pane exist. The
		// tracker's constructor registers itself as a chart mouse listener, adds its vertical line
		// to the anchor pane and resets the labels.
		mouseCoordinatesTracker = new MouseCoordinatesTracker(chartViewer, mouseCoordinates, chartAnchorPane);
	}

	public void addToLeftToolbarSide(Node leftToolbarContent) {
		Objects.requireNonNull(leftToolbarContent, "Null 'leftToolbarContent' parameter.");

		ButtonBar.setButtonData(leftToolbarContent, ButtonBar.ButtonData.LEFT);
		ButtonBar.setButtonUniformSize(leftToolbarContent, false);
		// Inserting at index 0 puts the node ahead of every existing toolbar child in the button
		// list.
		chartToolbar.getButtons().add(0, leftToolbarContent);
	}

	public void addToRightToolbarSide(Node rightToolbarContent) {
		Objects.requireNonNull(rightToolbarContent, "Null 'rightToolbarContent' parameter.");

		ButtonBar.setButtonData(rightToolbarContent, ButtonBar.ButtonData.RIGHT);
		ButtonBar.setButtonUniformSize(rightToolbarContent, false);
		// Appending puts the node after the mouse coordinates pane and any earlier nodes in the
		// button list.
		chartToolbar.getButtons().add(rightToolbarContent);
	}

	public void removeFromToolbar(Node node) {
		Objects.requireNonNull(node, "Null 'node' parameter.");
		// Validate.isTrue throws IllegalArgumentException for the coordinates pane, so that pane
		// cannot be removed.
		Validate.isTrue(node != mouseCoordinates, "Cannot remove the mouse coordinates pane.");

		// Removing a node that is not in the toolbar leaves the toolbar unchanged.
		chartToolbar.getButtons().remove(node);
	}

	public MouseCoordinatesPane getMouseCoordinates() {
		return mouseCoordinates;
	}

	public AnchorPane getChartAnchorPane() {
		return chartAnchorPane;
	}

	public ChartViewer getChartViewer() {
		return chartViewer;
	}

	public CurveChart getChart() {
		return chart;
	}

	/**
	 * Until setOnResetAction is called, this returns the zoom-restoring lambda set in init.
	 */
	public EventHandler<ActionEvent> getOnResetAction() {
		return resetMenuItem.getOnAction();
	}

	public void setOnResetAction(EventHandler<ActionEvent> action) {
		resetMenuItem.setOnAction(action);
	}

	/**
	 * Delegates to the tracker, which drops its dots and rebuilds them from the chart's current
	 * subplots and datasets.
	 */
	public void updateCrosshairs() {
		mouseCoordinatesTracker.updateCrosshairs();
	}
}
