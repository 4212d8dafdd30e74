/*
 * Shows a between-batch chart, or a placeholder when no chart is set, and fades the chart when
 * dimmed. setChart swaps the chart into the center. It also binds the chart's opacity and its Stop
 * and Restart menu items to the placeholder's visibility and the dimmed flag. initialize builds
 * the opacity value that the chart's opacity follows.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.jfree.chart.fx.ChartViewer;

public class BetweenBatchPanel extends BorderPane implements Initializable {

    @FXML
    private VBox placeholder;

    private BooleanProperty dimmedProperty = new SimpleBooleanProperty(false);
    /**
     * Starts at 0 and is bound in initialize: 0.3 when dimmed with a chart shown, otherwise 1.0.
     */
    private DoubleProperty chartOpacityProperty = new SimpleDoubleProperty(0.0d);

    private BetweenBatchChartWrapper chartWrapper = null;

    public BetweenBatchPanel() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Passing null shows the placeholder again; in either case the previous chart is removed from
     * the children.
     */
    public void setChart(BetweenBatchChartWrapper chartWrapper) {
        if (this.chartWrapper != null) {
            getChildren().remove(this.chartWrapper);
        }

        this.chartWrapper = chartWrapper;

        if (chartWrapper != null) {
            placeholder.setVisible(false);
            chartWrapper.updateCrosshairs();
            chartWrapper.getChartViewer().opacityProperty().bind(chartOpacityProperty);
            // The placeholder was just hidden, so Stop ends up disabled only while dimmed; both
            // items become disabled if the placeholder is shown again.
            chartWrapper.getStopMenuItem().disableProperty().bind(placeholder.visibleProperty().or(dimmedProperty));
            chartWrapper.getRestartMenuItem().disableProperty().bind(placeholder.visibleProperty());

            setCenter(chartWrapper);
        } else {
            placeholder.setVisible(true);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        JavaFxUtil.setDefaultLineSpacing(this);

        this.chartOpacityProperty.bind(Bindings.createDoubleBinding(() -> {
            // Example: dimmed true with the placeholder hidden gives 0.3; dimmed true with the
            // placeholder visible gives 1.0, since there is no chart to fade.
            return (dimmedProperty.get() && ! placeholder.isVisible()) ? 0.3 : 1.0;
        }, dimmedProperty, placeholder.visibleProperty()));
    }

    public BetweenBatchChartWrapper getChartWrapper() {
        return chartWrapper;
    }

    /**
     * This, getStopMenuItem and showContextMenu dereference chartWrapper, so they need a chart to
     * be set first; getChartViewer instead returns null when there is none.
     */
    public MenuItem getRestartMenuItem() {
        return chartWrapper.getRestartMenuItem();
    }

    public MenuItem getStopMenuItem() {
        return chartWrapper.getStopMenuItem();
    }

    @FXML
    private void showContextMenu(ActionEvent e) {
        chartWrapper.getMoreButton().getContextMenu().show(chartWrapper.getMoreButton(), Side.BOTTOM, 0d, 0d);
    }

    public BooleanProperty dimmedProperty() {
        return dimmedProperty;
    }

    public boolean isDimmed() {
        return dimmedProperty.get();
    }

    public void setDimmed(boolean dimmed) {
        dimmedProperty.set(dimmed);
    }

    public ReadOnlyDoubleProperty chartOpacityProperty() {
        return chartOpacityProperty;
    }

    public double getChartOpacity() {
        return chartOpacityProperty.get();
    }

    public ChartViewer getChartViewer() {
        return chartWrapper != null ? chartWrapper.getChartViewer() : null;
    }
}
