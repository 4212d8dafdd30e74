/*
 * Places a flick prediction panel over the right edge of a roast chart and adds a prediction panel
 * to the left toolbar. init creates both panels. Only when flick prediction is possible does it
 * register size and plot listeners, and each of them calls setFlickPredictionPanelPosition, which
 * sizes the panel's two padding regions from the chart's last rendering info.
 */
package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;

import java.awt.geom.Rectangle2D;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.layout.AnchorPane;

import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.fx.ChartViewer;

public class RoastChartWrapper extends ChartWrapper {

  /**
   * Kept in a field so the WeakChangeListener wrappers registered in init stay reachable while
   * this wrapper lives, without the observed properties holding the wrapper alive.
   */
  private final ChangeListener<Number> chartSizeListner = (observable, oldValue, newValue) -> {
    onChartSizeChanged(observable, oldValue, newValue);
  };

  private FlickPredictionPanel flickPredictionPanel;

  private PredictionPanel predictionPanel;


  public void init (CurveChart curveChart, boolean isFLickPredictionPossible){
    init(curveChart);

    ChartViewer roastingChartViewer = getChartViewer();
    roastingChartViewer.setMinSize(300, 300);
    predictionPanel = new PredictionPanel();
    addToLeftToolbarSide(predictionPanel);

    // Setup Flick Prediction
    if (isFLickPredictionPossible) {
      flickPredictionPanel = new FlickPredictionPanel();
      getChartAnchorPane().getChildren().add(flickPredictionPanel);
      roastingChartViewer.heightProperty()
              .addListener(new WeakChangeListener<>(chartSizeListner));
      roastingChartViewer.widthProperty()
              .addListener(new WeakChangeListener<>(chartSizeListner));
      flickPredictionPanel.getFlickPredictionMessage().heightProperty()
              .addListener(new WeakChangeListener<>(chartSizeListner));

      @SuppressWarnings("checkstyle:LineLength")
      PlotChangeListener plotChangeListener = pce -> {
        // Only GENERAL plot changes trigger repositioning.
        if (!pce.getType().equals(ChartChangeEventType.GENERAL)) {
          return;
        }
        setFlickPredictionPanelPosition();
      };

      roastingChartViewer.getChart().getXYPlot().addChangeListener(plotChangeListener);
      AnchorPane.setRightAnchor(flickPredictionPanel, 0.0);
      AnchorPane.setTopAnchor(flickPredictionPanel, 0.0);
      AnchorPane.setBottomAnchor(flickPredictionPanel, 0.0);
    }
  }

  private void setFlickPredictionPanelPosition() {
    ChartViewer roastingChartViewer = getChartViewer();
    ChartRenderingInfo renderingInfo = roastingChartViewer.getCanvas().getRenderingInfo();
    // Rendering info and the data area are missing before the chart is first drawn. The method
    // then does nothing and waits for a later size or plot event.
    if (renderingInfo == null) {
      return;
    }
    Rectangle2D dataArea = renderingInfo.getPlotInfo().getSubplotInfo(0).getDataArea();
    if (dataArea == null) {
      return;
    }
    // Pinning min, max and pref width to the gap right of the data area makes the panel content
    // start where the plot ends: a viewer 800 wide with a data area ending at 740 gives 60.
    double rightOffset = roastingChartViewer.widthProperty().get() - dataArea.getMaxX();
    flickPredictionPanel.getRightPadding().minWidthProperty().set(rightOffset);
    flickPredictionPanel.getRightPadding().maxWidthProperty().set(rightOffset);
    flickPredictionPanel.getRightPadding().prefWidthProperty().set(rightOffset);

    // Offsets the message by half the data area's bottom coordinate minus half its own height,
    // plus the viewer's top padding: padding 10, maxY 400 and a 40-high message give 10 + 200 - 20
    // = 190.
    double topOffset = roastingChartViewer.getPadding().getTop()
            + dataArea.getMaxY() / 2 - flickPredictionPanel.getFlickPredictionMessage().getHeight()
            / 2;
    flickPredictionPanel.getTopPadding().minHeightProperty().set(topOffset);
    flickPredictionPanel.getTopPadding().maxHeightProperty().set(topOffset);
    flickPredictionPanel.getTopPadding().prefHeightProperty().set(topOffset);
  }

  public FlickPredictionPanel getFlickPredictionPanel() {
    return flickPredictionPanel;
  }

  public PredictionPanel getPredictionPanel() {
    return predictionPanel;
  }

  private void onChartSizeChanged(ObservableValue observable, Number oldValue, Number newValue) {
    setFlickPredictionPanelPosition();
  }
}
