/*
 * Builds a sidebar that shows either the configured alarms or the triggered ones, switched by the
 * manageSelected flag. The header holds an info panel and a bar of toggle buttons, and the footer
 * holds add and clear buttons. Both lists are stacked in one AnchorPane, and only their visibility
 * changes. Alarm rows show an AlarmLabel and swap to a single AlarmEditor while editing, and the
 * row being edited is tracked so refreshViews can cancel it. Removing, replacing and clearing
 * alarms is delegated to consumers injected through the setters.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.AlarmEditor;
import com.pelviria.roastingintelligence.ui.components.AlarmLabel;
import com.pelviria.roastingintelligence.ui.components.AlarmsSidebarFooterPanel;
import com.pelviria.roastingintelligence.ui.components.AlarmsSidebarInfoPanel;
import com.pelviria.roastingintelligence.ui.components.EmptyStateList;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.components.TriggeredAlarmLabel;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Contains alarm readouts and controls for creation of new alarms.
 */
@DefaultProperty("toggleButtons")
public class AlarmsSidebar extends DetachableSidebar implements Initializable {

    /**
     * Style class put on a row's AlarmLabel while that row is selected.
     */
    private static final String SELECTED_STYLE = "alarm-box-selected";

    private final HBox toggleButtonBar = new HBox();
    private final AlarmsSidebarFooterPanel footerPanel = new AlarmsSidebarFooterPanel();

    private EmptyStateList<Alarm> alarmsEmptyStateList;
    private ListView<Alarm> alarmsView;

    private EmptyStateList<AlarmController.TriggeredAlarmHolder> triggeredAlarmsEmptyStateList;
    private ListView<AlarmController.TriggeredAlarmHolder> triggeredAlarmsView;

    /**
     * True shows the configured alarms and the add button; false shows the triggered alarms and
     * the clear button. Starts true.
     */
    private BooleanProperty manageSelected = new SimpleBooleanProperty(true);

    /**
     * Row whose edit is in progress, or null; it is set in startEdit only once editing really
     * began, and cleared on commit or cancel.
     */
    private AlarmListCell currentAlarmViewCell = null;
    /**
     * One editor instance reused by every AlarmListCell; initEditor re-initialises it and rewires
     * its buttons for the row being edited, so only one row can use it at a time.
     */
    private AlarmEditor editor = new AlarmEditor();

    /**
     * May stay null; clearAlarm then does nothing.
     */
    private Consumer<AlarmController.TriggeredAlarmHolder> triggeredAlarmCleaner = null;
    private Consumer<Alarm> alarmRemover;
    /**
     * Read once per AlarmListCell in its constructor and handed to its AlarmLabel, so a value set
     * after cells exist reaches only cells built later.
     */
    private Consumer<Alarm> alarmReplacer;

    public AlarmsSidebar() {
        JavaFxUtil.loadComponent(this);
    }

    public ObservableList<Node> getToggleButtons() {
        return toggleButtonBar.getChildren();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        toggleButtonBar.getStyleClass().add("padding-top");

        // Each node added to the bar gets Hgrow ALWAYS, so the toggle buttons share the bar's
        // width instead of keeping their preferred widths.
        toggleButtonBar.getChildren().addListener((ListChangeListener<Node>) c -> {
            while (c.next()) {
                c.getAddedSubList().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
            }
        });

        headerBox.getChildren().add(new AlarmsSidebarInfoPanel());
        headerBox.getChildren().add(toggleButtonBar);

        this.alarmsEmptyStateList = createAlarmsEmptyStateList();
        // The two lists occupy the same anchored area, and these opposite bindings keep exactly
        // one of them visible at a time.
        this.alarmsEmptyStateList.visibleProperty().bind(manageSelectedProperty());
        this.alarmsView = this.alarmsEmptyStateList.getListView();
        // The ListView must be editable for AlarmListCell.startEdit to take effect; each cell then
        // narrows this with Alarm.isSupported.
        this.alarmsView.setEditable(true);
        this.alarmsView.setCellFactory((list) -> {
            return new AlarmListCell();
        });

        this.triggeredAlarmsEmptyStateList = createTriggeredAlarmsEmptyStateList();
        this.triggeredAlarmsEmptyStateList.visibleProperty().bind(manageSelectedProperty().not());
        this.triggeredAlarmsView = this.triggeredAlarmsEmptyStateList.getListView();
        this.triggeredAlarmsView.setCellFactory((list) -> {
            return new TriggeredAlarmListCell();
        });

        // The triggered list is added first, so the alarms list is drawn on top of it.
        setCenter(new AnchorPane(triggeredAlarmsEmptyStateList, alarmsEmptyStateList));

        // editingIndex is -1 when no row is being edited, so the add button is disabled only while
        // some alarm row is open in the editor.
        this.footerPanel.getAddButton().disableProperty().bind(Bindings.createBooleanBinding(() -> {
            return alarmsView.getEditingIndex() >= 0;
        }, alarmsView.editingIndexProperty()));

        this.footerPanel.getAddButton().visibleProperty().bind(manageSelectedProperty());
        this.footerPanel.getClearButton().visibleProperty().bind(manageSelectedProperty().not());
        getFooterBox().getChildren().addAll(footerPanel);
    }

    public EmptyStateList<Alarm> getAlarmsEmptyStateList() {
        return alarmsEmptyStateList;
    }

    public EmptyStateList<AlarmController.TriggeredAlarmHolder> getTriggeredAlarmsEmptyStateList() {
        return triggeredAlarmsEmptyStateList;
    }

    /**
     * Inject logic to clear a triggered alarm.
     */
    public void setTriggeredAlarmCleaner(Consumer<AlarmController.TriggeredAlarmHolder> triggeredAlarmCleaner) {
        this.triggeredAlarmCleaner = triggeredAlarmCleaner;
    }

    public Button getAddButton() {
        return footerPanel.getAddButton();
    }

    public Button getClearButton() {
        return footerPanel.getClearButton();
    }

    public Label getFooterLabel() {
        return footerPanel.getFooterLabel();
    }

    public void setAlarmRemover(Consumer<Alarm> alarmRemover) {
        this.alarmRemover = alarmRemover;
    }

    public void setAlarmReplacer(Consumer<Alarm> alarmReplacer) {
        this.alarmReplacer = alarmReplacer;
    }

    /**
     * These anchors match those in createTriggeredAlarmsEmptyStateList, so the two stacked lists
     * overlap exactly.
     */
    private EmptyStateList<Alarm> createAlarmsEmptyStateList() {
        EmptyStateList<Alarm> emptyStateList = new EmptyStateList<>();
        emptyStateList.setEmptyStateMessage(Messages.m_("No alerts have been created"));
        AnchorPane.setTopAnchor(emptyStateList, -0.5d);
        AnchorPane.setRightAnchor(emptyStateList, -0.5d);
        AnchorPane.setBottomAnchor(emptyStateList, 15.5d);
        AnchorPane.setLeftAnchor(emptyStateList, -0.5d);

        return emptyStateList;
    }

    public BooleanProperty manageSelectedProperty() {
        return this.manageSelected;
    }

    public boolean isManageSelected() {
        return this.manageSelected.get();
    }

    public void setManageSelected(boolean manageSelected) {
        this.manageSelected.set(manageSelected);
    }

    /**
     * Cancels the tracked row's edit first, which drops unsaved editor changes and nulls
     * currentAlarmViewCell through AlarmListCell.cancelEdit, then redraws both lists.
     */
    public void refreshViews() {
        if (currentAlarmViewCell != null) {
            currentAlarmViewCell.cancelEdit();
        }
        this.alarmsView.refresh();
        this.triggeredAlarmsView.refresh();
    }

    public RandomShortcutPane getAlarmsRandomShortcutPane() {
        return this.alarmsEmptyStateList.getRandomShortcutPane();
    }

    public RandomShortcutPane getTriggeredAlarmsRandomShortcutPane() {
        return this.triggeredAlarmsEmptyStateList.getRandomShortcutPane();
    }

    private EmptyStateList<AlarmController.TriggeredAlarmHolder> createTriggeredAlarmsEmptyStateList() {
        EmptyStateList<AlarmController.TriggeredAlarmHolder> list = new EmptyStateList<>();
        list.setEmptyStateMessage(Messages.m_("No alerts have been triggered"));
        AnchorPane.setTopAnchor(list, -0.5d);
        AnchorPane.setRightAnchor(list, -0.5d);
        AnchorPane.setBottomAnchor(list, 15.5d);
        AnchorPane.setLeftAnchor(list, -0.5d);

        return list;
    }

    /**
     * Row for a configured alarm: it shows an AlarmLabel whose menu offers Edit and Delete, and it
     * switches to the shared editor while editing.
     */
    public class AlarmListCell extends AbstractListCell<Alarm> {

        private final MenuItem deleteMenuItem = new MenuItem(Messages.m_("Delete"), Icon.DELETE.load());
        private final MenuItem editMenuItem = new MenuItem(Messages.m_("Edit"), Icon.EDIT.load());
        private final AlarmLabel viewer;

        public AlarmListCell() {
            editMenuItem.setGraphic(Icon.EDIT.load());
            // The label gets this row's showMenu as its callback and the alarmReplacer as it
            // stands at this moment.
            viewer = new AlarmLabel(this::showMenu, alarmReplacer);
            // A preferred width of 0 keeps the row from demanding horizontal space, so it takes
            // the width the list gives it.
            setPrefWidth(0);
            selectedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    // The style class list allows duplicates, so this check adds the class only
                    // once, and the single entry is removed on deselect.
                    if (!viewer.getStyleClass().contains(SELECTED_STYLE)) {
                        viewer.getStyleClass().add(SELECTED_STYLE);
                    }
                } else {
                    viewer.getStyleClass().remove(SELECTED_STYLE);
                }
            });
        }

        @Override
        public void cancelEdit() {
            currentAlarmViewCell = null;
            super.cancelEdit();
        }

        @Override
        public void commitEdit(Alarm newAlarm) {
            currentAlarmViewCell = null;
            super.commitEdit(newAlarm);
        }

        @Override
        public void startEdit() {
            super.startEdit();

            // super.startEdit may decline, for example when the cell or list is not editable, so
            // the row is tracked only if editing actually started.
            if (isEditing()) {
                currentAlarmViewCell = this;
            }
        }

        @Override
        protected void initViewer(Alarm item) {
            // Nothing is set for a null item. Rows whose alarm fails Alarm.isSupported become
            // non-editable, which also disables Edit in showMenu.
            if (item != null) {
                viewer.init(item);
                setGraphic(viewer);
                setEditable(Alarm.isSupported(getItem()));
            }
        }

        @Override
        protected void initEditor(Alarm alarm) {
            // The handlers are reassigned on every edit so the shared editor's buttons act on this
            // row.
            editor.init(alarm);
            editor.getCancelButton().setOnAction(e -> cancelEdit(e));
            editor.getSaveButton().setOnAction(e -> commitEdit(e));

            setGraphic(editor);
        }

        public void deleteAlarm() {
            alarmRemover.accept(getItem());
        }

        private void cancelEdit(ActionEvent e) {
            // Editor audio feedback is stopped before the row leaves edit mode.
            editor.stopAudioFeedback(e);
            cancelEdit();
        }

        private void commitEdit(ActionEvent e) {
            editor.stopAudioFeedback(e);
            // A null capture is handled as a cancel, so the list item stays unchanged.
            Alarm editedAlarm = editor.captureEditedAlarm();
            if (editedAlarm != null) {
                commitEdit(editedAlarm);
            } else {
                cancelEdit();
            }
        }

        /**
         * Menu actions are rebound and a new ContextMenu is built on each call, then shown below
         * the node that fired the event, so both items act on this row's current item.
         */
        private void showMenu(ActionEvent ae) {
            editMenuItem.setDisable(! isEditable());
            editMenuItem.setOnAction(e -> startEdit());
            deleteMenuItem.setOnAction(e -> deleteAlarm());
            final ContextMenu contextMenu = new ContextMenu();
            contextMenu.getItems().add(editMenuItem);
            contextMenu.getItems().add(deleteMenuItem);

            contextMenu.show((Node) ae.getSource(), Side.BOTTOM, 0, 0);
        }
    }

    public class TriggeredAlarmListCell extends AbstractListCell<AlarmController.TriggeredAlarmHolder> {

        /**
         * The label's clear action calls clearAlarm.
         */
        private final TriggeredAlarmLabel viewer = new TriggeredAlarmLabel((e) -> clearAlarm());

        public TriggeredAlarmListCell() {
            setPrefWidth(0);
        }

        @Override
        protected void initViewer(AlarmController.TriggeredAlarmHolder alarmHolder) {
            viewer.init(alarmHolder);
            setGraphic(viewer);
        }

        @Override
        protected void initEditor(AlarmController.TriggeredAlarmHolder item) {
            // Triggered alerts cannot be edited
        }

        /**
         * Passes the holder last given to initViewer to the injected cleaner; with no cleaner set,
         * the click has no effect.
         */
        public void clearAlarm() {
            if (triggeredAlarmCleaner != null) {
                triggeredAlarmCleaner.accept(viewer.getAlarmHolder());
            }
        }
    }
}
