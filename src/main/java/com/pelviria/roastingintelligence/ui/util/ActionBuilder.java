/*
 * Builds ControlsFX Actions step by step and turns them into Buttons that keep following the
 * action. The builder methods and the static update helpers all write directly into one Action.
 * The id and style classes go into the action's properties map under ID_PROPERTY and
 * STYLE_CLASS_PROPERTY. When from() makes a button it reads those keys, then keeps listening to
 * the map for later changes. Each button shows its own copy of the action graphic, rebuilt
 * whenever the action's graphic changes.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.ObjectBinding;
import javafx.collections.MapChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCombination;

import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.controlsfx.tools.Duplicatable;
import org.girod.javafx.svgimage.SVGContent;
import org.girod.javafx.svgimage.SVGImage;

public class ActionBuilder {

	/**
	 * Keys in the action's properties map; from() reads them and its map listener reacts only to
	 * these two keys.
	 */
	public static final String ID_PROPERTY = "id";
	public static final String STYLE_CLASS_PROPERTY = "style-class";
	private final Action action;

	public static Button from(Action action, ActionUtils.ActionTextBehavior actionTextBehavior) {
		Button button = ActionUtils.createButton(action, actionTextBehavior);

		// The cast requires the id value to be a String; if no id was set, the button gets a null
		// id.
		button.setId((String) action.getProperties().get(ID_PROPERTY));

		// Clears any binding on the graphic property so that the copying binding below can be
		// installed.
		button.graphicProperty().unbind();
		// the button shows its own copy of the action graphic
		button.graphicProperty().bind(new ObjectBinding<Node>() {
			{
				// Registers the action graphic as a dependency, so any change to it invalidates
				// the binding and the next read builds a new copy.
				bind(action.graphicProperty());
			}

			@Override
			protected Node computeValue() {
				// A JavaFX Node can have only one parent, so sharing one graphic across several
				// buttons would move it between them; each button gets a copy instead.
				return copyNode(action.graphicProperty().get());
			}

			@Override
			public void removeListener(InvalidationListener listener) {
				// Once any listener is removed, the binding stops tracking the action graphic, so
				// later graphic changes no longer reach this button.
				super.removeListener(listener);
				unbind(action.graphicProperty());
			}
		});

		// A missing style-class entry is skipped, and a present one must be a String array.
		Optional.ofNullable((String[]) action.getProperties().get(STYLE_CLASS_PROPERTY)).ifPresent(styleClass -> button.getStyleClass().addAll(styleClass));
		// A map replacement shows up as a change that is both removed and added; a plain put of a
		// new key is only added.
		action.getProperties().addListener(new MapChangeListener<Object, Object>() {
			@Override
			public void onChanged(MapChangeListener.Change<?, ?> change) {
				if (ID_PROPERTY.equals(change.getKey())) {
					if (change.wasRemoved() && change.wasAdded()) {
						// The id follows the new value only while the button still has the old
						// action id, so an id set directly on the button is kept.
						if (Objects.equals(button.getId(), change.getValueRemoved())) {
							button.setId((String) change.getValueAdded());
						}
					} else if (change.wasRemoved()) {
						if (Objects.equals(button.getId(), change.getValueRemoved())) {
							button.setId(null);
						}
					} else {
						// A newly added id is applied only when the button has no id yet (null,
						// empty or whitespace).
						if (StringUtils.isBlank(button.getId())) {
							button.setId((String) change.getValueAdded());
						}
					}
				} else if (STYLE_CLASS_PROPERTY.equals(change.getKey())) {
					// A replacement swaps class sets: styleClass("a","b") followed by
					// styleClass("c") removes a and b, then adds c.
					if (change.wasRemoved() && change.wasAdded()) {
						String[] sClass = (String[]) change.getValueRemoved();
						if (sClass != null) {
							button.getStyleClass().removeAll(sClass);
						}
						sClass = (String[]) change.getValueAdded();
						if (sClass != null) {
							button.getStyleClass().addAll(sClass);
						}
					} else if (change.wasRemoved()) {
						String[] sClass = (String[]) change.getValueRemoved();
						if (sClass != null) {
							button.getStyleClass().removeAll(sClass);
						}
					} else {
						String[] sClass = (String[]) change.getValueAdded();
						if (sClass != null) {
							button.getStyleClass().addAll(sClass);
						}
					}
				}
			}
		});
		return button;
	}

	/**
	 * Every update overload throws NullPointerException for a null action, passes null graphics or
	 * accelerators through unchanged, and returns the same action so calls can be chained.
	 */
	public static Action update(Action action, Node graphics, KeyCombination accelerator) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setGraphic(graphics);
		return action;
	}

	public static Action update(Action action, Node graphics, String longText, KeyCombination accelerator) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setGraphic(graphics);
		action.setLongText(longText);
		return action;
	}

	public static Action update(Action action, Node graphics, KeyCombination accelerator, boolean disabled, boolean selected) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setDisabled(disabled);
		action.setGraphic(graphics);
		action.setSelected(selected);
		return action;
	}

	public static Action update(Action action, Node graphics, String longText, KeyCombination accelerator, boolean disabled, boolean selected) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setDisabled(disabled);
		action.setGraphic(graphics);
		action.setLongText(longText);
		action.setSelected(selected);
		return action;
	}

	public static Action update(Action action, Node graphics, String longText, KeyCombination accelerator, boolean disabled, boolean selected, String style) {
		Objects.requireNonNull(action);
		action.setAccelerator(accelerator);
		action.setDisabled(disabled);
		action.setGraphic(graphics);
		action.setLongText(longText);
		action.setSelected(selected);
		action.setStyle(style);
		return action;
	}

	/**
	 * Copies only three kinds of graphic: ImageView (sharing its Image), Duplicatable nodes, and
	 * SVGImage (reloaded from its URL or rebuilt from its content).
	 */
	private static Node copyNode(Node node) {
		if (node instanceof ImageView) {
			return new ImageView(((ImageView) node).getImage());
		} else if (node instanceof Duplicatable){
			return (Node) ((Duplicatable) node).duplicate();
		} else if (node instanceof SVGImage) {
			SVGContent svgContent = ((SVGImage) node).getSVGContent();
			if (svgContent.isFromURL()) {
				return JavaFxUtil.loadSvg(svgContent.url);
			} else {
				return new SVGImage(svgContent);
			}
		}
		// Any other node type, and null, gives no graphic on the button.
		return null;
	}

	/**
	 * Each builder wraps a single Action, so calls made after build() still change the action that
	 * was returned.
	 */
	public ActionBuilder(String text) {
		action = new Action(text);
	}

	public ActionBuilder(Consumer<ActionEvent> eventHandler) {
		action = new Action(eventHandler);
	}

	public ActionBuilder(String text, Consumer<ActionEvent> eventHandler) {
		action = new Action(text, eventHandler);
	}

	public ActionBuilder accelerator(KeyCombination accelerator) {
		action.setAccelerator(accelerator);
		return this;
	}

	public Action build() {
		return action;
	}

	public ActionBuilder disabled(boolean disabled) {
		action.setDisabled(disabled);
		return this;
	}

	public ActionBuilder graphics(Node graphics) {
		action.setGraphic(graphics);
		return this;
	}

	/**
	 * Writing to the properties map fires the listeners that from() put on earlier buttons, which
	 * also updates their ids.
	 */
	public ActionBuilder id(String id) {
		action.getProperties().put(ID_PROPERTY, id);
		return this;
	}

	public ActionBuilder longText(String longText) {
		action.setLongText(longText);
		return this;
	}

	public ActionBuilder selected(boolean selected) {
		action.setSelected(selected);
		return this;
	}

	public ActionBuilder style(String style) {
		action.setStyle(style);
		return this;
	}

	/**
	 * Stores the whole array as one map value; from() and its listener add or remove these classes
	 * as a group.
	 */
	public ActionBuilder styleClass(String... styleClasses) {
		action.getProperties().put(STYLE_CLASS_PROPERTY, styleClasses);
		return this;
	}
}
