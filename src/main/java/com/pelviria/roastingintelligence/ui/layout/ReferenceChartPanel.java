/*
 * Displays one roast's lot id tag, its profile name and a supplied JFreeChart, plus a button that
 * opens the roast's page in the system browser. The constructor loads the FXML layout first, so
 * the injected controls exist before their bindings are set. init fills the controls and may be
 * called again on the same panel; the reset-axes item is added to the chart's context menu only
 * once.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.BorderPane;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.fx.ChartViewer;

public class ReferenceChartPanel extends BorderPane implements Initializable {

	@FXML
	private Label idTagLabel;
	
	@FXML
	private Label profileLabel;
	
	@FXML
	private Button openInBrowserButton;
	
	@FXML
	private ChartViewer chartViewer;
	
	/**
	 * One shared item, so that repeated init calls can check whether it is already in the chart's
	 * context menu.
	 */
	private final MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
	
	public ReferenceChartPanel() {
		JavaFxUtil.loadComponent(this);
		// A hidden button also gives up its layout space.
		openInBrowserButton.managedProperty().bind(openInBrowserButton.visibleProperty());
		// The button stays hidden until init sets an action, so a panel that was never initialised
		// shows no browser button.
		openInBrowserButton.visibleProperty().bind(openInBrowserButton.onActionProperty().isNotNull());
	}
	
	public void init(AppModel appModel, Roast roast, JFreeChart chart) {
		idTagLabel.setText(roast.getLot().getIdTag());
		// Shows "?" when the roast's profile key is not in the loaded profiles map.
		profileLabel.setText(appModel.getData().getProfiles().containsKey(roast.getProfile()) ? appModel.getData().getProfiles().get(roast.getProfile()).getName() : "?");
		// The path starts with "/", so resolve replaces any path on the base URI. For example, lot
		// id 42 becomes "/r/roast/42" on the host that getUri returns.
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		openInBrowserButton.setOnAction(e -> {
			RoastingIntelligenceApp.showDocument(uri);
		});
		chartViewer.setChart(chart);
		ChartUtils.replaceZoomHandler(chartViewer.getCanvas());
		// Guard against adding the reset item a second time when init runs again.
		if(!chartViewer.getContextMenu().getItems().contains(resetMenuItem)) {
			resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());
			resetMenuItem.setOnAction(e -> {
				ChartUtils.restoreZoom(chartViewer);
			});
			chartViewer.getContextMenu().getItems().add(resetMenuItem);
		}
	}

	public ChartViewer getChartViewer() {
		return chartViewer;
	}

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		JavaFxUtil.setDefaultLineSpacing(this);
	}
}
