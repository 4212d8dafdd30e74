/*
 * Lets the user assign roast label components to named label slots by drag and drop, and animates
 * hiding or showing an optional group of slots. The constructor loads the FXML layout, builds one
 * source label per component, collects the target labels from the target grid by name, and wires
 * drag handlers that carry a source id to a target. Which target holds which source is kept in one
 * target-to-source map, shared by the drop, close, unlink and mapping methods; a linked source
 * stays disabled until it is freed. Toggling reduced style plays a fade and crop animation over a
 * snapshot of the optional panel, then unlinks the optional targets.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FXML children placed inside this element go into the buttons list, which is mirrored into the
 * button bar.
 */
@DefaultProperty(value = "buttons")
public class DragAndDropLabelEditor extends BorderPane {

  /**
   * Clipboard format carrying the id of the dragged source label; the drop, drag-over and
   * drag-entered handlers only react to dragboards that hold content in this format.
   */
  private static final DataFormat DATA_FORMAT = new DataFormat("dragableLabel");

  /**
   * Names of the targets in the optional panel; they are unlinked and their sources freed once
   * reduced style has hidden that panel.
   */
  private static final String[] OPTIONAL_DRAG_TARGETS = new String[]{"C", "D.1", "D.2", "D.3", "E.1", "E.2", "E.3"};

  // duration of the optional panel animation (ms)
  private static final int ANIMATION_DURATION = 1000;
  // interval of the optional panel animation (ms)
  private static final int ANIMATION_INTERVAL = 50;

  private final Log log = LogFactory.getLog(DragAndDropLabelEditor.class);
  @FXML
  private VBox dragSourcePanel;
  @FXML
  private GridPane dragTargetPanel;
  @FXML
  private GridPane optionalPanel;
  @FXML
  private ImageView optionalPanelSnapshot;
  @FXML
  private ImageView qrCodeTop;
  @FXML
  private ImageView qrCodeBottom;
  @FXML
  private HBox buttonBar;

  private final ObjectProperty<RoastLabel.QrCodePosition> qrCodePosition = new SimpleObjectProperty<>();
  private final BooleanProperty reducedStyle = new SimpleBooleanProperty();

  /**
   * Source labels keyed by component id.
   */
  private final Map<String, DragSourceLabel> dragSources = new HashMap<>();
  /**
   * Target labels keyed by target name, filled from the target grid in the constructor.
   */
  private final Map<String, DragTargetLabel> dragTargets = new HashMap<>();
  /**
   * Current assignment from target name to source id; a target missing from this map is empty.
   */
  private final Map<String, String> dragTargetToSourceMapping= new HashMap<>();

  private final ObservableList<Button> buttons = FXCollections.observableArrayList();

  /**
   * Last image of the optional panel, taken when it is hidden; the key frames read this field each
   * time they run, so they always crop the newest capture.
   */
  private WritableImage snapshot;

  public DragAndDropLabelEditor() {
    // Must run first, because it injects the FXML fields used below.
    JavaFxUtil.loadComponent(this);

    // Any change replaces the bar's children with the whole list, so order and content stay in
    // step.
    buttons.addListener((ListChangeListener<Button>) c -> {
      buttonBar.getChildren().setAll(buttons);
    });

    qrCodeTop.setImage(QrCodeRenderer.renderImage(100, 100, "https://qr.example"));
    qrCodeTop.visibleProperty().bind(qrCodePosition.isEqualTo(RoastLabel.QrCodePosition.TOP));
    qrCodeBottom.setImage(QrCodeRenderer.renderImage(100, 100, "https://qr.example"));
    qrCodeBottom.visibleProperty().bind(qrCodePosition.isEqualTo(RoastLabel.QrCodePosition.BOTTOM));

    // Binding managed to visible makes the hidden panel give up its layout space, so the snapshot
    // image can take its place.
    optionalPanel.managedProperty().bind(optionalPanel.visibleProperty());
    optionalPanelSnapshot.managedProperty().bind(optionalPanelSnapshot.visibleProperty());
    // With the ratio free and no fit size, the image view takes the size of its viewport, so
    // cropping the viewport shrinks or grows the view in height.
    optionalPanelSnapshot.setPreserveRatio(false);
    FadeTransition fadeTransition = new FadeTransition(Duration.millis(ANIMATION_DURATION), optionalPanelSnapshot);
    Timeline shrinkTransition = new Timeline();
    shrinkTransition.setCycleCount(1);
    Timeline growTransition = new Timeline();
    shrinkTransition.setCycleCount(1);
    // The fade runs alongside whichever crop timeline is set as the second child before each play.
    ParallelTransition animation = new ParallelTransition(fadeTransition, shrinkTransition);
    animation.setCycleCount(1);
    reducedStyle.addListener((observable, oldValue, newValue) -> {
      // If the toggle flips mid-animation, the animation is stopped and the end visibility is set
      // at once; stop does not fire the finished handler, so the unlinking and alias change in
      // that handler do not run.
      if(Animation.Status.RUNNING.equals(animation.getStatus())) {
        // Animation is running - abort it!
        animation.stop();
        optionalPanel.setVisible(!newValue);
        optionalPanelSnapshot.setVisible(false);
        return;
      }

      // With 1000 ms and 50 ms steps this gives 20 frames.
      final int frames = ANIMATION_DURATION / ANIMATION_INTERVAL;
      if(newValue) {
        // Captures the panel at its current pixel size before hiding it, so the snapshot view can
        // play the collapse in its place.
        snapshot = new WritableImage((int) optionalPanel.getWidth(), (int) optionalPanel.getHeight());
        optionalPanel.snapshot(new SnapshotParameters(), snapshot);
        optionalPanel.setVisible(false);
        optionalPanelSnapshot.setImage(snapshot);
        optionalPanelSnapshot.setVisible(true);
        // Key frames are built only on the first hide and reused on every later one.
        if(shrinkTransition.getKeyFrames().isEmpty()) {
          for(int i = 0; i < ANIMATION_DURATION; i += ANIMATION_INTERVAL) {
            // frame runs from 20 at 0 ms down to 1 at 950 ms, so the visible height steps from
            // full to one twentieth; a 200 px panel shows 200, 190, and so on down to 10 px.
            final int frame = frames - (i / ANIMATION_INTERVAL);
            KeyFrame keyFrame = new KeyFrame(Duration.millis(i), e -> {
              Rectangle2D viewPort = new Rectangle2D(0, 0, snapshot.getWidth(), (snapshot.getHeight() / frames) * frame);
              optionalPanelSnapshot.setViewport(viewPort);
            });
            shrinkTransition.getKeyFrames().add(keyFrame);
          }
        }
        // Starting from the current opacity keeps the fade smooth when the last run ended part
        // way.
        fadeTransition.setFromValue(optionalPanelSnapshot.getOpacity());
        fadeTransition.setToValue(0.1);
        animation.getChildren().setAll(fadeTransition, shrinkTransition);
        animation.setOnFinished(e -> {
          optionalPanelSnapshot.setVisible(false);
          // Frees the source of every optional target once the panel is gone.
          Arrays.stream(OPTIONAL_DRAG_TARGETS).forEach(this::unlinkTarget);
          // Show target "F" under the alias of the hidden target "C".
          dragTargets.get("F").setAlias("C");
        });
      }
      else {
        // No new snapshot is taken here; the grow plays over the image captured when the panel was
        // last hidden.
        optionalPanelSnapshot.setVisible(true);
        if(growTransition.getKeyFrames().isEmpty()) {
          for(int i = 0; i < ANIMATION_DURATION; i += ANIMATION_INTERVAL) {
            // frame runs from 0 to 19, so the height rises from one twentieth to full at 950 ms,
            // the reverse of the shrink.
            final int frame = i / ANIMATION_INTERVAL;
            KeyFrame keyFrame = new KeyFrame(Duration.millis(i), e -> {
                Rectangle2D viewPort = new Rectangle2D(0, 0, snapshot.getWidth(), (snapshot.getHeight() / frames) * (frame + 1));
              optionalPanelSnapshot.setViewport(viewPort);
            });
            growTransition.getKeyFrames().add(keyFrame);
          }
        }
        fadeTransition.setFromValue(optionalPanelSnapshot.getOpacity());
        fadeTransition.setToValue(1);
        animation.getChildren().setAll(fadeTransition, growTransition);
        animation.setOnFinished(e -> {
          // The real panel returns only at the end, and F shows its own name again.
          optionalPanel.setVisible(true);
          optionalPanelSnapshot.setVisible(false);
          dragTargets.get("F").setAlias(null);
        });
      }
      animation.play();
    });

    // Children from FXML are dropped, and one source is added per component, with the component id
    // serving as both node id and map key.
    dragSourcePanel.getChildren().clear();
    for(RoastLabel.RoastLabelComponent c: RoastLabel.getComponents()) {
      DragSourceLabel dragSource = new DragSourceLabel(c);
      dragSource.setId(c.getId());
      dragSourcePanel.getChildren().add(dragSource);
      dragSources.put(dragSource.getId(), dragSource);
    }

    // Every node with this style class in the target grid must be a DragTargetLabel; each is keyed
    // by its name, so names must be unique.
    dragTargetPanel.lookupAll(".dragtarget-label").stream()
      .forEach(n -> dragTargets.put(((DragTargetLabel)n).getName(), (DragTargetLabel)n));
    // All targets start out marked empty.
    dragTargets.values().forEach(t -> t.getStyleClass().add("dragtarget-label--empty"));

    for(final DragSourceLabel dragableSource: dragSources.values()) {
      // Starts a link-only drag that carries this source's id, with a snapshot of the label as the
      // drag image.
      dragableSource.setOnDragDetected(e -> {
        ClipboardContent content = new ClipboardContent();
        content.put(DATA_FORMAT, dragableSource.getId());
        SnapshotParameters params = new SnapshotParameters();
        WritableImage dragImage = new WritableImage((int)dragableSource.getWidth(), (int)dragableSource.getHeight());
        Dragboard dragBoard = dragableSource.startDragAndDrop(TransferMode.LINK);
        dragBoard.setContent(content);
        dragBoard.setDragView(dragableSource.snapshot(params, dragImage));
      });
      dragableSource.setOnDragDone(e -> {
        // Disables the source only when the drop was accepted with LINK; a cancelled or rejected
        // drag leaves it enabled.
        if(e.getTransferMode() == TransferMode.LINK) {
          Dragboard dragBoard = e.getDragboard();
          String dragSourceId = (String)dragBoard.getContent(DATA_FORMAT);
          Label dragSource = dragSources.get(dragSourceId);
          dragSource.setDisable(true);
        }
      });
    }

    for(final DragTargetLabel dragTarget: dragTargets.values()) {
      // Clearing a target removes its entry from the mapping and re-enables the source it held.
      dragTarget.setOnCloseAction(e -> {
        dragTarget.reset();
        String dragSourceId = dragTargetToSourceMapping.remove(dragTarget.getName());
        dragSources.get(dragSourceId).setDisable(false);
      });
      dragTarget.setOnDragOver(e -> {
        // Accepts only LINK drags that carry a source id and do not start at this target.
        if(e.getGestureSource() != dragTarget &&
          e.getDragboard().hasContent(DATA_FORMAT)) {
          e.acceptTransferModes(TransferMode.LINK);
        }
      });
      dragTarget.setOnDragEntered(e -> {
        if(e.getDragboard().hasContent(DATA_FORMAT)) {
          dragTarget.getStyleClass().add("dragtarget-label--hover");
        }
      });
      dragTarget.setOnDragExited(e -> dragTarget.getStyleClass().remove("dragtarget-label--hover"));
      // The drop counts as completed only if both the id and the target resolve; the source's
      // drag-done handler sees that result.
      dragTarget.setOnDragDropped(e -> {
        boolean success = false;
        Dragboard dragBoard = e.getDragboard();
        if(dragBoard.hasContent(DATA_FORMAT)) {
          String dragSourceId = (String)dragBoard.getContent(DATA_FORMAT);
          success = linkDragSourceToTarget(dragSourceId, dragTarget.getName());
        }
        e.setDropCompleted(success);
      });
    }
  }

  public ObjectProperty<RoastLabel.QrCodePosition> qrCodePositionProperty() {
    return qrCodePosition;
  }

  public RoastLabel.QrCodePosition getQrCodePosition() {
    return qrCodePosition.get();
  }

  public void setQrCodePosition(RoastLabel.QrCodePosition qrCodePosition) {
    this.qrCodePosition.set(qrCodePosition);
  }

  public BooleanProperty reducedStyleProperty() {
    return reducedStyle;
  }

  public boolean getReducedStyle() {
    return reducedStyle.get();
  }

  public void setReducedStyle(boolean reducedStyle) {
    this.reducedStyle.set(reducedStyle);
  }

  public ObservableList<Button> getButtons() {
    return buttons;
  }

  /**
   * Shows the source's text on the target, frees any source the target held before, disables the
   * new source and records the pair. It returns false and logs a warning when the target name or
   * source id is unknown, leaving the state unchanged. For example, dropping source B on a target
   * holding A re-enables A and maps the target to B.
   */
  private boolean linkDragSourceToTarget(String sourceId, String targetName) {
    DragTargetLabel dragTarget = dragTargets.get(targetName);
    if(dragTarget != null) {
      DragSourceLabel dragableLabel = dragSources.get(sourceId);
      if(dragableLabel != null) {
        dragTarget.setText(dragableLabel.getText());
        if(dragTargetToSourceMapping.containsKey(targetName)) {
          // A value is already assigned to the target - free the associated drag source before linking the new one.
          String previousSourceId = dragTargetToSourceMapping.get(targetName);
          Label previousLabel = dragSources.get(previousSourceId);
          previousLabel.setDisable(false);
        }
        dragableLabel.setDisable(true);
        dragTarget.getStyleClass().removeIf(s -> s.equals("dragtarget-label--empty"));
        dragTargetToSourceMapping.put(targetName, sourceId);
        return true;
      }
      else {
        log.warn("Invalid drag source: " + sourceId);
      }
    }
    else {
      log.warn("Invalid drag target: " + targetName);
    }
    return false;
  }

  /**
   * Does nothing for a target without a linked source; otherwise it re-enables the source, empties
   * the target and removes the entry.
   */
  private void unlinkTarget(String targetName) {
    if(dragTargetToSourceMapping.containsKey(targetName)) {
      String sourceId = dragTargetToSourceMapping.get(targetName);
      DragSourceLabel dragSource = dragSources.get(sourceId);
      dragSource.setDisable(false);
      DragTargetLabel dragTarget = dragTargets.get(targetName);
      dragTarget.reset();
      dragTargetToSourceMapping.remove(targetName);
    }
  }

  /**
   * Empties the mapping, enables all sources and resets all targets, returning the editor to its
   * starting state.
   */
  private void clearLabelMapping() {
    dragTargetToSourceMapping.clear();
    dragSources.values().forEach(s -> s.setDisable(false));
    dragTargets.values().forEach(t -> t.reset());
  }

  /**
   * A read-only view: it follows later changes to the mapping but cannot be used to change it.
   */
  public Map<String, String> getLabelMapping() {
    return Collections.unmodifiableMap(dragTargetToSourceMapping);
  }

  /**
   * Replaces all links with the given target-name-to-source-id pairs; entries with an unknown name
   * or id are logged and skipped.
   */
  public void setLabelMapping(Map<String, String> labelMapping) {
    clearLabelMapping();
    for(Map.Entry<String, String> e: labelMapping.entrySet()) {
      linkDragSourceToTarget(e.getValue(), e.getKey());
    }
  }
}
