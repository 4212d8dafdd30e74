/*
 * Adds the controls for between-batch recording to the generic chart wrapper. After the base init
 * has built the chart and its toolbar, init adds a hints popover on the right and a "more" button
 * on the left, whose context menu holds the stop and restart items. No action handlers are set on
 * these items here; the getters expose them. The buttons only exist in the toolbar once init has
 * run.
 */
package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.components.HintsButton;
import com.pelviria.roastingintelligence.ui.components.HintsFooterElement;
import com.pelviria.roastingintelligence.ui.components.LineBreak;
import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.event.ActionEvent;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Text;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;

public class BetweenBatchChartWrapper extends ChartWrapper {
	private final HintsButton hintsButton = new HintsButton();
	private final Button moreButton = new Button(null, Icon.SEE_MORE.load());
	private final MenuItem restartMenuItem = new MenuItem(Messages.m_("Restart recording"), Icon.RESET.load());
	private final MenuItem stopMenuItem = new MenuItem(Messages.m_("Stop recording"), Icon.STOP.load());

	@Override
	public void init(CurveChart curveChart) {
		// This must come first, because super.init creates the toolbar that addToRightToolbarSide
		// and addToLeftToolbarSide add to. Called before it, they would find a null toolbar.
		super.init(curveChart);

		Label footerTitle = new Label(Messages.m_("Actions, usage and keyboard shortcuts"));
		footerTitle.getStyleClass().add("hints-footer-title");

		hintsButton.setArrowLocation(PopOver.ArrowLocation.LEFT_TOP);
		// The literal 15L is passed as the argument for the {0} placeholder in the second hint
		// text.
		hintsButton.getContent().addAll(
			new Text(Messages.m_("Use the available actions to control the recording of your protocol in preparation " +
				"for the following roast.")),
			new LineBreak(),
			new LineBreak(),
			new Text(Messages.m_("Since only up to {0} minutes of between batch data can be saved, you " +
				"can restart the recording from scratch at any time.",
				15L
			))
		);
		// The footer holds a title followed by a single entry that describes the more button and
		// shows its icon.
		hintsButton.getFooter().addAll(
			footerTitle,
			new HintsFooterElement(
				Messages.m_("More actions (button)"),
				null,
				null,
				Icon.SEE_MORE.load("icon--link")
			)
		);

		// That's where the hints button is displayed.
		addToRightToolbarSide(hintsButton);

		// Toolbar more button.
		moreButton.getStyleClass().add("button--small-more");
		// The menu lists the stop item above the restart item.
		moreButton.setContextMenu(new ContextMenu(
			stopMenuItem,
			restartMenuItem
		));
		// With only setContextMenu, the menu would open just on a context-menu request such as a
		// right click. This handler also opens it on a plain click, directly below the button with
		// no offset.
		moreButton.setOnAction(this::showContextMenu);
		// addToLeftToolbarSide inserts at index 0, so the more button is placed ahead of every
		// node already in the toolbar list.
		addToLeftToolbarSide(moreButton);
	}

	private void showContextMenu(ActionEvent e) {
		moreButton.getContextMenu().show(moreButton, Side.BOTTOM, 0d, 0d);
	}

	public HintsButton getHintsButton() {
		return hintsButton;
	}

	public Button getMoreButton() {
		return moreButton;
	}

	public MenuItem getRestartMenuItem() {
		return restartMenuItem;
	}

	public MenuItem getStopMenuItem() {
		return stopMenuItem;
	}
}
