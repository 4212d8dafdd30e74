/*
 * Button that opens a pop-over of hints when clicked. Its text and action are fixed after
 * construction, and each click builds a new PopOverBubble from the title, the content nodes, the
 * optional footer and the arrow location. Text content is split into styled pieces on the way in,
 * while other nodes pass through unchanged. The button stays disabled while the pop-over is open.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.stream.Stream;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.util.Messages;

@DefaultProperty("content")
public class HintsButton extends Button {
  private final ObjectProperty<PopOver.ArrowLocation> arrowLocation = new SimpleObjectProperty<>(
      PopOver.ArrowLocation.TOP_CENTER);
  private final ObservableList<Node> content = FXCollections.observableArrayList();
  private final DoubleProperty contentExtraHorizontalPadding = new SimpleDoubleProperty(0);
  private final DoubleProperty contentExtraVerticalPadding = new SimpleDoubleProperty(0);
  private final VBox footer = new VBox();
  /**
   * invalidated fires only when the value actually changes, so each switch to true adds the style
   * class once and each switch back removes it.
   */
  private final BooleanProperty small = new SimpleBooleanProperty(false) {
    @Override
    protected void invalidated() {
      if (get()) {
        HintsButton.this.getStyleClass().add("button--small-transparent");
      } else {
        HintsButton.this.getStyleClass().remove("button--small-transparent");
      }
    }
  };
  private final StringProperty title = new SimpleStringProperty(Messages.m_("About this feature"));

  public HintsButton() {
    super();

    setGraphic(Icon.INFO.load("icon--link"));
    getStyleClass().add("hints-button");
    // The initializer value does not trigger invalidated, so the starting state is applied here by
    // hand.
    if (this.small.get()) {
      getStyleClass().add("button--small-transparent");
    }
    setText(Messages.m_("Hints"));

    // Registered after the initial setText, so that text is accepted and any later change reaches
    // this throwing listener.
    textProperty().addListener(e -> {
      throw new IllegalStateException("Hints text cannot be changed.");
    });

    this.footer.setAlignment(Pos.TOP_LEFT);
    this.footer.setFillWidth(true);
    this.footer.setSpacing(8);

    // Same ordering: the pop-over handler is installed before the listener that rejects any
    // replacement.
    setOnAction(this::showHintsPopOver);
    onActionProperty().addListener(e -> {
      throw new IllegalStateException("On action callback cannot be changed.");
    });
  }

  /**
   * Runs the default setup first, then overrides the default title and arrow location.
   */
  public HintsButton(String title, PopOver.ArrowLocation arrowLocation) {
    this();

    this.title.set(title);
    this.arrowLocation.set(arrowLocation);
  }

  public ObjectProperty<PopOver.ArrowLocation> arrowLocationProperty() {
    return this.arrowLocation;
  }

  public DoubleProperty contentExtraHorizontalPaddingProperty() {
    return this.contentExtraHorizontalPadding;
  }

  public DoubleProperty contentExtraVerticalPaddingProperty() {
    return this.contentExtraVerticalPadding;
  }

  public PopOver.ArrowLocation getArrowLocation() {
    return this.arrowLocation.get();
  }

  public ObservableList<Node> getContent() {
    return this.content;
  }

  public double getContentExtraHorizontalPadding() {
    return this.contentExtraHorizontalPadding.get();
  }

  public double getContentExtraVerticalPadding() {
    return this.contentExtraVerticalPadding.get();
  }

  public ObservableList<Node> getFooter() {
    return this.footer.getChildren();
  }

  public String getTitle() {
    return this.title.get();
  }

  public boolean isSmall() {
    return this.small.get();
  }

  public void setArrowLocation(PopOver.ArrowLocation arrowLocation) {
    this.arrowLocation.set(arrowLocation);
  }

  public void setContentExtraHorizontalPadding(double contentExtraHorizontalPadding) {
    this.contentExtraHorizontalPadding.set(contentExtraHorizontalPadding);
  }

  public void setContentExtraVerticalPadding(double contentExtraVerticalPadding) {
    this.contentExtraVerticalPadding.set(contentExtraVerticalPadding);
  }

  public void setSmall(boolean small) {
    this.small.set(small);
  }

  public void setTitle(String title) {
    this.title.set(title);
  }

  public BooleanProperty smallProperty() {
    return this.small;
  }

  public StringProperty titleProperty() {
    return this.title;
  }

  private void showHintsPopOver(ActionEvent event) {
    PopOverBubble.Builder builder = PopOverBubble.builder()
        .detachable(false)
        .minimumWidth(192.0)
        .maximumWidth(360.0)
        .withHeader(getTitle(), Icon.INFO.load("icon--muted"));
    if (!getContent().isEmpty()) {
      // Each Text child is split by splitStyledText and each piece becomes its own node through
      // createText; for example, a Text split into three pieces yields three nodes in its place.
      // Extra padding is only applied when there is content.
      builder.withContent(
          getContent().stream().flatMap(n -> n instanceof Text
              ? Stream.of(JavaFxUtil.splitStyledText(((Text) n).getText()))
                  .flatMap(t -> Stream.<Node>of(JavaFxUtil.createText(t)))
              : Stream.of(n))
              .toArray(Node[]::new));
      builder.withContentExtraPadding(getContentExtraHorizontalPadding(),
          getContentExtraVerticalPadding());
    }
    // The same footer VBox is passed on every show, and its children are set to grow vertically
    // each time.
    if (!this.footer.getChildren().isEmpty()) {
      this.footer.getChildren().forEach(n -> VBox.setVgrow(n, Priority.ALWAYS));
      builder.withFooter(this.footer);
    }
    PopOverBubble popover = builder.build();

    popover.setOnHiding(e -> setDisable(false));

    popover.showAt(this, getArrowLocation());

    // Disabling the button blocks a second click from opening another pop-over until the hiding
    // handler re-enables it.
    setDisable(true);
  }
}
