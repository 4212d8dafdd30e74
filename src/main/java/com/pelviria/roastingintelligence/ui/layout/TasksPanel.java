/*
 * A sidebar that lists WorkerTask items in an editable ListView inside a scroll pane, with a
 * header bar of toggle buttons. The toggle buttons are the default FXML property, and each one
 * stretches horizontally. Each cell shows a TaskLabel, and the label's menu trigger opens one
 * shared context menu. From that menu the user can mark the task done, mark it won't do, or open
 * the single shared TaskEditor to set a status and comment. Each change marks the task unsynced
 * and reaches the list view as an edit-commit event, so one handler on the list view receives
 * changes from all three paths.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.TaskEditor;
import com.pelviria.roastingintelligence.ui.components.TaskLabel;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.Messages;

@DefaultProperty("toggleButtons")
public class TasksPanel extends DetachableSidebar implements Initializable {

  private final HBox toggleButtonBar = new HBox();
  private final ListView<WorkerTask> listView = new ListView<>();
  /**
   * The context menu, its three items and the editor are single instances shared by every cell.
   * Each cell therefore rebinds their handlers whenever it opens them.
   */
  private final ContextMenu contextMenu = new ContextMenu();
  private final MenuItem markDoneButton;
  private final MenuItem markWontDoButton;
  private final MenuItem editButton;
  private final TaskEditor editor = new TaskEditor();

  public TasksPanel() {
    JavaFxUtil.loadComponent(this);
    // Every node added to the bar, including toggle buttons declared in FXML, gets horizontal grow
    // ALWAYS, so the buttons split the header width between them.
    this.toggleButtonBar.getChildren().addListener((ListChangeListener<Node>) c -> {
      while (c.next()) {
        c.getAddedSubList().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
      }
    });

    this.listView.getStyleClass().add("transparent-list");
    this.listView.setEditable(true);
    this.listView.setCellFactory(v -> new TaskListCell());
    ScrollPane scrollPane = new ScrollPane(this.listView);
    scrollPane.setFitToWidth(true);
    scrollPane.setFitToHeight(true);
    this.setCenter(scrollPane);

    this.markDoneButton = new MenuItem(Messages.m_("Mark as done"));
    this.markDoneButton.setGraphic(Icon.CHECK_MARK.load());
    this.contextMenu.getItems().add(this.markDoneButton);
    this.markWontDoButton = new MenuItem(Messages.m_("Mark as Won't do"));
    this.markWontDoButton.setGraphic(Icon.CLOSE.load());
    this.contextMenu.getItems().add(this.markWontDoButton);
    this.editButton = new MenuItem(Messages.m_("Mark with a comment"));
    this.editButton.setGraphic(Icon.COMMENT.load());
    this.contextMenu.getItems().add(this.editButton);
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    super.initialize(location, resources);
    this.toggleButtonBar.getStyleClass().add("padding-top");
    // headerBox is filled in the superclass initialize, so the toggle bar is appended after that
    // call.
    this.headerBox.getChildren().add(this.toggleButtonBar);
  }

  public ObservableList<Node> getToggleButtons() {
    return this.toggleButtonBar.getChildren();
  }

  public ListView<WorkerTask> getListView() {
    return listView;
  }

  public class TaskListCell extends AbstractListCell<WorkerTask> {

    /**
     * The label calls showMenu when its action fires, which lets the menu be anchored to the node
     * that was clicked.
     */
    private final TaskLabel viewer = new TaskLabel(this::showMenu);

    public TaskListCell() {
      // The label follows the cell's editable flag, which initViewer recomputes for each item.
      this.viewer.editableProperty().bind(this.editableProperty());
    }

    /**
     * markDone and markWontDo change the item directly instead of going through startEdit and
     * commitEdit. This method therefore fires the commit event by hand, giving the task's position
     * in the items found by indexOf, which is -1 if the task is not in the list.
     */
    private void fireEditEvent() {
      this.getItem().setSynced(false);
      // CommitEvent
      TasksPanel.this.listView
        .fireEvent(new ListView.EditEvent<>(TasksPanel.this.listView, ListView.editCommitEvent(), this.getItem(),
          TasksPanel.this.listView.getItems().indexOf(this.getItem())
        ));

    }

    private void markDone() {
      // Only the done path stamps a completion date. The won't-do path leaves any existing date
      // unchanged.
      this.getItem().setStatus(WorkerTask.TaskStatus.DONE);
      this.getItem().setCompletionDate(new Date());
      this.fireEditEvent();
      // The label is re-initialised so that it shows the new status without waiting for the cell
      // to be updated again.
      this.viewer.init(this.getItem());
    }

    private void markWontDo() {
      this.getItem().setStatus(WorkerTask.TaskStatus.NOT_DONE);
      this.fireEditEvent();
      this.viewer.init(this.getItem());
    }

    @Override
    public void commitEdit(WorkerTask newValue) {
      // Editor saves also mark the task unsynced before the normal commit, matching the two menu
      // shortcuts.
      newValue.setSynced(false);
      super.commitEdit(newValue);
    }

    private void showMenu(ActionEvent ae) {
      // The menu items are shared, so they are pointed at this cell's item just before the menu is
      // shown. Otherwise they would act on whichever cell opened the menu last.
      TasksPanel.this.markDoneButton.setOnAction(e -> markDone());
      TasksPanel.this.markWontDoButton.setOnAction(e -> markWontDo());
      TasksPanel.this.editButton.setOnAction(e -> startEdit());
      TasksPanel.this.contextMenu.show((Node) ae.getSource(), Side.BOTTOM, 0, 0);
    }

    @Override
    protected void initViewer(WorkerTask item) {
      // A production-based task is editable only while it is TO_DO or still unsynced; any other
      // task is always editable. For example, a production-based task that is DONE and synced is
      // read-only.
      this.editableProperty().set(
        !item.getFrequency().isProductionBased() || WorkerTask.TaskStatus.TO_DO.equals(item.getStatus()) || !item.isSynced());
      this.viewer.init(item);
      this.setGraphic(this.viewer);
    }

    @Override
    protected void initEditor(WorkerTask item) {
      TasksPanel.this.editor.init(item);
      // Cancel goes back to the viewer. Save copies the status and comment from the editor, sets
      // the completion date when the status is DONE, and commits.
      TasksPanel.this.editor.getCancelButton().setOnAction(e -> cancelEdit());
      TasksPanel.this.editor.getSaveButton().setOnAction(e -> {
        item.setStatus(TasksPanel.this.editor.getStatus());
        item.setComment(TasksPanel.this.editor.getComment());
        if (item.getStatus().equals(WorkerTask.TaskStatus.DONE)) {
          this.getItem().setCompletionDate(new Date());
        }
        this.commitEdit(item);
      });
      this.setGraphic(TasksPanel.this.editor);
    }
  }
}
