/*
 * Edits the status and comment of one WorkerTask inside a form loaded by JavaFxUtil.loadComponent.
 * init copies the task's name, status and comment into the controls, and callers read getStatus
 * and getComment back. The editor attaches no handlers of its own, so callers wire the exposed
 * cancel and save buttons.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.model.WorkerTask;

public class TaskEditor extends GridPane {

    @FXML
    private Label titleLabel;
    @FXML
    private ToggleGroup statusToggleGroup;
    @FXML
    private TextArea commentField;
    @FXML
    private Button cancelButton;
    @FXML
    private Button saveButton;


    public TaskEditor() {
        JavaFxUtil.loadComponent(this);
    }

    public void init(WorkerTask item) {
        titleLabel.setText(item.getName());
        setStatus(item.getStatus());
        setComment(item.getComment());
    }

    public WorkerTask.TaskStatus getStatus() {
        // Expects a selected toggle whose user data holds a TaskStatus.
        return (WorkerTask.TaskStatus) statusToggleGroup.getSelectedToggle().getUserData();
    }

    public void setStatus(WorkerTask.TaskStatus status) {
        // Only NOT_DONE keeps its value. Any other status, null included, is passed on as DONE, so
        // only those two choices are ever requested.
        JavaFxUtil.selectToggle(statusToggleGroup, WorkerTask.TaskStatus.NOT_DONE.equals(status) ?
                WorkerTask.TaskStatus.NOT_DONE : WorkerTask.TaskStatus.DONE);
    }

    public String getComment() {
        return commentField.getText();
    }

    public void setComment(String comment) {
        this.commentField.setText(comment);
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getSaveButton() {
        return saveButton;
    }
}
