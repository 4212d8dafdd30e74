/*
 * Base class for sidebars that live inside a SlidingPanel and can move to their own Stage and
 * back. showWindow takes the sidebar out of its SlidingPanel and puts it in a window built on
 * first use; hideWindow puts it back, using the parent field saved by showWindow. The
 * constructor's listener rejects any other parent. The button disable states are flipped on each
 * move, so showWindow and hideWindow must alternate.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.Tooltip;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.util.Messages;

public abstract class DetachableSidebar extends BorderPane implements Initializable {

	private final BooleanProperty detached = new SimpleBooleanProperty();

    @FXML
    protected VBox headerBox;
    @FXML
    protected Button attachButton;
    @FXML
    protected Button detachButton;

    private final StringProperty title = new SimpleStringProperty();

    /**
     * Saved by showWindow and used by hideWindow and attach to restore the sidebar; null until the
     * first detach.
     */
    private SlidingPanel parent;
	private Stage detachedWindow;
	private BorderPane detachedRoot;
	/**
	 * Created on first call to getFooterBox.
	 */
	private HBox footerBox = null;

    public DetachableSidebar() {
		parentProperty().addListener((ChangeListener<Parent>) (s, o, n) -> {
			// allow only SlidingPanel or detached root as parent
			if (n != null && !(n instanceof SlidingPanel) && n != detachedRoot) {
				throw new IllegalStateException(String.format("Parent of %s must not be changed!", getClass().getSimpleName()));
			}
		});
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		attachButton.setTooltip(new Tooltip(Messages.m_("Attach sidebar")));
		detachButton.setTooltip(new Tooltip(Messages.m_("Detach sidebar")));
		JavaFxUtil.configureTooltips(this);
		JavaFxUtil.setDefaultLineSpacing(this);
	}

	public HBox getFooterBox() {
		// The first call creates the footer and installs it at the bottom, and later calls return
		// the same box.
		if (footerBox == null) {
			footerBox = new HBox();
			footerBox.getStyleClass().add("sidebar-footer");
			footerBox.setAlignment(Pos.CENTER_LEFT);
			setBottom(footerBox);
		}
		return footerBox;
	}

    public StringProperty titleProperty() {
    	return title;
	}

	public String getTitle() {
    	return title.get();
	}

	public void setTitle(String title) {
    	this.title.set(title);
	}

	public void showWindow() {
		// Requires the sidebar to sit in a SlidingPanel; calling this while it is already detached
		// fails the cast, since the parent is then detachedRoot.
		parent = (SlidingPanel) getParent();

    	// remove itself from parent
    	parent.getChildren().remove(this);

		// The window and its root are built once and reused on later detaches.
		if (detachedWindow == null) {
			// create detached window

			detachedRoot = new BorderPane();
			detachedRoot.getStyleClass().add("root--detached-sidebar");

			detachedWindow = new Stage();
			detachedWindow.titleProperty().bind(titleProperty());
			detachedWindow.setMinWidth(200);
			detachedWindow.setMinHeight(400);
			detachedWindow.setScene(new Scene(detachedRoot));
			detachedWindow.getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);

			// Closing the window reattaches the sidebar and then hides it, so it returns to the
			// panel but is not shown.
			detachedWindow.setOnCloseRequest(e -> {
				hideWindow();

				setVisible(false);
			});
		}

		// add to window
    	detachedRoot.setCenter(this);

    	// toggle button state
		attachButton.setDisable(!attachButton.isDisabled());
		detachButton.setDisable(!detachButton.isDisabled());

		detached.set(true);

		detachedWindow.show();
	}

    @FXML
	void detach() {
		// showWindow must run first because it records the parent that slide is called on.
		showWindow();

		parent.slide();
    }

    public void hideWindow() {
		// Requires an earlier showWindow; otherwise detachedWindow and parent are still null.
		detachedWindow.hide();

    	// remove from detachedWindow
    	detachedRoot.setCenter(null);

    	// toggle button state
		attachButton.setDisable(!attachButton.isDisabled());
		detachButton.setDisable(!detachButton.isDisabled());

		// re-assign as child of parent
		parent.getChildren().add(this);

		detached.set(false);
	}

    @FXML
	void attach() {
		hideWindow();

		// Brings this sidebar to the front in the panel and slides the panel open only if it is
		// hidden.
		parent.switchPanel(this);

		if (!parent.isVisible()) {
			parent.slide();
		}
    }

	public ReadOnlyBooleanProperty detachedProperty() {
    	return detached;
	}

	public boolean isDetached() {
    	return detached.get();
	}
}
