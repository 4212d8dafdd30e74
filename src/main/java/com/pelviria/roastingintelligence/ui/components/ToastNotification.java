/*
 * A fluent builder that collects a title, text, action buttons, a close action and an optional
 * timeout. showInfo and showWarning then build a Popup for the focused window, or failing that the
 * first showing window, placed near its bottom-right corner. The static TAGGED map, shared by all
 * instances, keeps the current popup for each tag. Showing a tagged toast first hides the previous
 * one with that tag, and hide(tag) closes it from anywhere. When no window is showing, nothing is
 * displayed.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Window;
import javafx.util.Duration;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;

/**
 * A small notification shown at the bottom right of the program's window. Notifications with a tag replace the
 * previous one of the same tag and can be hidden by it.
 */
public class ToastNotification {
	/**
	 * Maps each tag to its current popup. Only tagged toasts are entered.
	 */
	private static final Map<String, Popup> TAGGED = new HashMap<>();

	private String tag;
	private String title;
	private String text;
	private final List<Action> actions = new ArrayList<>();
	private Action closeAction;
	private Duration hideAfter;

	public static ToastNotification create() {
		return new ToastNotification();
	}

	/**
	 * An unknown tag does nothing. The entry is removed before hiding, so the popup's hidden
	 * handler later finds nothing to remove.
	 */
	public static void hide(String tag) {
		Popup popup = TAGGED.remove(tag);
		if (popup != null) {
			popup.hide();
		}
	}

	public ToastNotification tag(String tag) {
		this.tag = tag;
		return this;
	}

	public ToastNotification title(String title) {
		this.title = title;
		return this;
	}

	public ToastNotification text(String text) {
		this.text = text;
		return this;
	}

	public ToastNotification action(Action action) {
		// Null actions are skipped, so callers may pass an optional action directly.
		if (action != null) {
			actions.add(action);
		}
		return this;
	}

	public ToastNotification closeAction(Action closeAction) {
		this.closeAction = closeAction;
		return this;
	}

	public ToastNotification hideAfter(Duration hideAfter) {
		this.hideAfter = hideAfter;
		return this;
	}

	public void showInfo() {
		show("toast--info", Icon.INFO);
	}

	public void showWarning() {
		show("toast--warning", Icon.WARNING);
	}

	private void show(String styleClass, Icon icon) {
		// Prefers the focused window and otherwise takes the first showing one.
		Window owner = Window.getWindows().stream().filter(Window::isFocused).findFirst()
				.orElse(Window.getWindows().stream().filter(Window::isShowing).findFirst().orElse(null));
		if (owner == null) {
			return;
		}
		if (tag != null) {
			// Replaces an earlier toast with the same tag.
			hide(tag);
		}
		Popup popup = new Popup();
		VBox box = new VBox(4);
		box.getStylesheets().add(JavaFxController.STYLE_SHEET);
		box.getStyleClass().addAll("toast", styleClass);
		Label titleLabel = new Label(title, icon.load());
		titleLabel.getStyleClass().add("label--bold");
		Button closeButton = new Button(null, Icon.CLOSE.load("icon--link"));
		closeButton.getStyleClass().add("button--transparent");
		// The close action runs only from this button; it does not run when the toast times out,
		// is replaced, or an action button is used.
		closeButton.setOnAction(e -> {
			popup.hide();
			if (closeAction != null) {
				closeAction.handle(new ActionEvent());
			}
		});
		box.getChildren().add(new HBox(8, titleLabel, new Spacer(), closeButton));
		if (text != null) {
			Label textLabel = new Label(text);
			textLabel.setWrapText(true);
			textLabel.setMaxWidth(320);
			box.getChildren().add(textLabel);
		}
		for (Action action : actions) {
			Button button = ActionBuilder.from(action, ActionUtils.ActionTextBehavior.SHOW);
			// Every action button also hides the toast, in addition to running its own action.
			button.addEventHandler(ActionEvent.ACTION, e -> popup.hide());
			box.getChildren().add(button);
		}
		popup.getContent().add(box);
		// The two-argument remove drops the entry only if it still maps to this popup, so an older
		// toast hiding later does not unmap a newer one with the same tag.
		popup.setOnHidden(e -> TAGGED.remove(tag, popup));
		if (tag != null) {
			TAGGED.put(tag, popup);
		}
		popup.show(owner);
		// Shown first and then placed 24 px in from the owner's right and bottom edges. Example:
		// owner x 100, width 1200, box width 300 gives x = 100 + 1200 - 300 - 24 = 976.
		popup.setX(owner.getX() + owner.getWidth() - box.prefWidth(-1) - 24);
		popup.setY(owner.getY() + owner.getHeight() - box.prefHeight(-1) - 24);
		// With no duration set, the toast stays until it is closed, replaced or hidden by its tag.
		if (hideAfter != null) {
			PauseTransition pause = new PauseTransition(hideAfter);
			pause.setOnFinished(e -> popup.hide());
			pause.play();
		}
	}
}
