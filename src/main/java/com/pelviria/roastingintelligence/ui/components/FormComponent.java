/*
 * Lays out a form row as a BorderPane with a title label, a note flow, a description flow and a
 * horizontal box of input nodes. The constructors load the layout, then fill in the title, note,
 * spacing, description and nodes. initialize adds a listener that widens a lone input node and
 * undoes that when others join. It also ties the visibility of each text part to whether that part
 * has content. FXML children go into the input box through the default property.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;

@DefaultProperty("nodes")
public class FormComponent extends BorderPane implements Initializable {
  /**
   * Key under which a Region's max width is kept in its properties map while it is the only child,
   * so the width can be restored later.
   */
  private static final String ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY = "originalMaximumWidthProperty";

  @FXML
  private HBox contentHBox;
  @FXML
  private TextFlow descriptionTextFlow;
  @FXML
  private TextFlow noteTextFlow;
  @FXML
  private Label titleLabel;

  private final BooleanProperty required = new SimpleBooleanProperty(false);

  /**
   * The shorter constructors delegate to the five-argument one, passing null for missing texts and
   * 0 for spacing.
   */
  public FormComponent() {
    this(null, null, null, 0);
  }

  public FormComponent(Node... nodes) {
    this(null, null, null, 0, nodes);
  }

  public FormComponent(String title, Node... nodes) {
    this(title, null, null, 0, nodes);
  }

  public FormComponent(String title, String note, Node... nodes) {
    this(title, note, null, 0, nodes);
  }

  public FormComponent(String title, String note, String description, Node... nodes) {
    this(title, note, description, 0, nodes);
  }

  public FormComponent(double spacing) {
    this(null, null, null, spacing);
  }

  public FormComponent(String title, double spacing, Node... nodes) {
    this(title, null, null, spacing, nodes);
  }

  public FormComponent(String title, String note, double spacing, Node... nodes) {
    this(title, note, null, spacing, nodes);
  }

  public FormComponent(String title, String note, String description, double spacing,
      Node... nodes) {
    // Must come first, because every following line uses fields that the layout loading provides.
    JavaFxUtil.loadComponent(this);

    titleLabel.setText(title);
    // Always called, even with null, so the note flow starts with exactly one hint Text and
    // getNote and noteProperty do not throw after construction; a null note gives that Text no
    // visible text, so the note stays hidden.
    setNote(note);
    contentHBox.setSpacing(spacing);
    // The description Text is only added for non-null input; an empty description flow is hidden
    // by the binding in initialize.
    if (description != null) {
      descriptionTextFlow.getChildren().add(new Text(description));
    }
    if (nodes != null && nodes.length > 0) {
      contentHBox.getChildren().addAll(nodes);
    }
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Example: a lone Region with max width 150 has 150 stored and is widened to Double.MAX_VALUE
    // to fill the row; adding a second node runs the else branch, which restores 150, drops the
    // key and sets both nodes to never grow. An emptied list also takes the else branch and does
    // nothing.
    this.contentHBox.getChildren().addListener((ListChangeListener<Node>) e -> {
      ObservableList<? extends Node> children = e.getList();
      // expand the child if there is only one
      if (children.size() == 1) {
        Node node = children.get(0);
        HBox.setHgrow(node, Priority.ALWAYS);

        // save the original property for restoring on next change
        if (node instanceof Region region) {
          node.getProperties().put(
              FormComponent.ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY,
              region.getMaxWidth());
          region.setMaxWidth(Double.MAX_VALUE);
        }
      } else {
        children.forEach(n -> {
          // restore the maximum width saved while it was the only child
          if (n instanceof Region region &&
              region.getProperties().containsKey(FormComponent.ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY)) {
            region
                .setMaxWidth(
                    (double) region.getProperties().get(FormComponent.ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY));
            region.getProperties().remove(FormComponent.ORIGINAL_MAXIMUM_WIDTH_PROPERTY_KEY);
          }

          HBox.setHgrow(n, Priority.NEVER);
        });
      }
    });

    // Bindings.isNotEmpty counts a null string as empty, so a null or "" title hides the label.
    this.titleLabel.visibleProperty().bind(Bindings.isNotEmpty(this.titleLabel.textProperty()));
    // Hidden when there are no notes, or when the single note is a Text or Labeled with null or
    // empty text; anything else is shown. The only dependency is the children list, so the value
    // is recomputed when nodes are added, removed or replaced, as setNote does, and not when an
    // existing node's text is edited in place.
    this.noteTextFlow.visibleProperty().bind(Bindings.createBooleanBinding(() -> {
      ObservableList<Node> notes = getNotes();
      if (notes.isEmpty()) {
        return false;
      }
      if (notes.size() == 1) {
        Node child = notes.get(0);
        if (child instanceof Text) {
          return StringUtils.isNotEmpty(((Text) child).getText());
        }
        if (child instanceof Labeled) {
          return StringUtils.isNotEmpty(((Labeled) child).getText());
        }
      }
      return true;
    }, this.noteTextFlow.getChildren()));
    this.descriptionTextFlow.visibleProperty()
        .bind(Bindings.isNotEmpty(this.descriptionTextFlow.getChildren()));

    JavaFxUtil.setDefaultLineSpacing(this);
  }

  public ObservableList<Node> getNodes() {
    return this.contentHBox.getChildren();
  }

  public ObservableList<Node> getDescription() {
    return this.descriptionTextFlow.getChildren();
  }

  public TextFlow getDescriptionTextFlow() {
    return descriptionTextFlow;
  }

  public HBox getNodesContainer() {
    return this.contentHBox;
  }

  public Label getTitleLabel() {
    return this.titleLabel;
  }

  public TextFlow getNoteTextFlow() {
    return this.noteTextFlow;
  }

  public ObservableList<Node> getNotes() {
    return this.noteTextFlow.getChildren();
  }

  /**
   * A binding made to this property follows only the current first child; a later setNote puts in
   * a new Text, and the binding stays on the old one. Throws when the flow is empty or starts with
   * something other than Text or Labeled.
   */
  public StringProperty noteProperty() {
    if (this.noteTextFlow.getChildren().isEmpty()) {
      throw new IllegalStateException("Empty 'noteTextFlow'.");
    }
    Node firstChild = this.noteTextFlow.getChildren().get(0);
    if (firstChild instanceof Text) {
      return ((Text) firstChild).textProperty();
    } else if (firstChild instanceof Labeled) {
      return ((Labeled) firstChild).textProperty();
    } else {
      throw new IllegalStateException(
          "First child of 'noteTextFlow' is not a Text or Labeled element.");
    }
  }

  /**
   * Uses the same first-child lookup as noteProperty, with the same two failure cases.
   */
  public String getNote() {
    if (this.noteTextFlow.getChildren().isEmpty()) {
      throw new IllegalStateException("Empty 'noteTextFlow'.");
    }
    Node firstChild = this.noteTextFlow.getChildren().get(0);
    if (firstChild instanceof Text) {
      return ((Text) firstChild).getText();
    } else if (firstChild instanceof Labeled) {
      return ((Labeled) firstChild).getText();
    } else {
      throw new IllegalStateException(
          "First child of 'noteTextFlow' is not a Text or Labeled element.");
    }
  }

  /**
   * Clearing and re-adding changes the children list, which recomputes the note visibility
   * binding.
   */
  public void setNote(String note) {
    Text noteText = new Text(note);
    noteText.getStyleClass().add("hint");
    ObservableList<Node> notes = this.getNotes();
    notes.clear();
    notes.add(noteText);
  }

  public DoubleProperty spacingProperty() {
    return this.contentHBox.spacingProperty();
  }

  public double getSpacing() {
    return this.contentHBox.getSpacing();
  }

  public void setSpacing(double spacing) {
    this.contentHBox.setSpacing(spacing);
  }

  public StringProperty titleProperty() {
    return this.titleLabel.textProperty();
  }

  public String getTitle() {
    return this.titleLabel.getText();
  }

  public void setTitle(String title) {
    this.titleLabel.setText(title);
  }

  public BooleanProperty requiredProperty() {
    return required;
  }

  public boolean isRequired() {
    return required.get();
  }

  public void setRequired(boolean required) {
    this.required.set(required);
  }
}
