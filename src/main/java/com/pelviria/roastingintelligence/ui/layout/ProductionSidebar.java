/*
 * Builds a sidebar whose list allows multiple selection and drives a bulk action bar. Each
 * selection change refreshes a localized count text and enables bulk print only when at least one
 * selected entry is a synced Roast. Nodes given as default FXML content go into a toggle-button
 * bar, where each added node is set to grow horizontally. An info box takes the list's place
 * whenever the list is hidden, and the random shortcut pane is refreshed when that box's
 * visibility changes or the sidebar becomes visible. The sync icon shows one of two shared
 * graphics, and its state is read back by comparing against them.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.HintLabel;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.DefaultProperty;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;
import org.girod.javafx.svgimage.SVGImage;

@DefaultProperty(value = "toggleButtons")
public class ProductionSidebar extends DetachableSidebar implements Initializable {

    /**
     * Chosen once, when the class loads, from the operating system; it labels the first bullet of
     * the list tooltip.
     */
    private static final String SHORTCUT_CLICK = SystemUtils.IS_OS_MAC ? Messages.m_("Cmd+Click") : Messages.m_("Ctrl+Click");

    /**
     * Static, so every sidebar instance shares these two graphic objects; isSyncSuccessful
     * compares against this exact instance.
     */
    private static final SVGImage ICON_ONLINE = Icon.ONLINE.load("icon--success");
    private static final SVGImage ICON_OFFLINE = Icon.OFFLINE.load("icon--error");

    @FXML
    protected HBox toggleButtonBar;

    @FXML
    private ListView<Object> listView;

    @FXML
    private Pane bulkActionBar;

    @FXML
    private Button bulkSelectButton;

    @FXML
    private Button bulkPrintButton;

    @FXML
    private HintLabel productionListHintsLabel;

    @FXML
    private Label syncIcon;

    @FXML
    private VBox infoBox;

    @FXML
    private RandomShortcutPane randomShortcutPane;

    private final StringProperty lastSyncedProperty = new SimpleStringProperty();

    /**
     * Starts at zero to match the empty selection before the listener first fires.
     */
    private final StringProperty numSelected = new SimpleStringProperty(Messages.m_("{0} selected", 0));

    public ProductionSidebar() {
        // The injected fields must exist before the listener below is attached, so the component
        // is loaded first.
        JavaFxUtil.loadComponent(this);

        // Only nodes added after this point get Priority.ALWAYS; looping on next() covers every
        // change batch, so several nodes added in one change are all set.
        toggleButtonBar.getChildren().addListener((ListChangeListener<Node>) c -> {
            while (c.next()) {
                c.getAddedSubList().forEach(n -> HBox.setHgrow(n, Priority.ALWAYS));
            }
        });
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The parent class is initialized before this class wires its own controls.
        super.initialize(location, resources);

        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        listView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> {
            // The count uses selected indices while bulk print looks at selected items. For
            // example, three selected rows of which one is a synced Roast show a count of three
            // and enable bulk print, while three rows with no synced Roast disable it.
            final int selectionSize = listView.getSelectionModel().getSelectedIndices().size();
            numSelected.set(Messages.m_("{0} selected", selectionSize));

            long printableSize = listView.getSelectionModel().getSelectedItems().stream()
                    .filter(i -> i instanceof Roast)
                    .map(i -> (Roast) i)
                    .filter(r -> r.isSynced())
                    .count();
            bulkPrintButton.setDisable(printableSize == 0);
        });

        // The bar follows the selection mode, not whether anything is selected, so it stays
        // visible while the mode is MULTIPLE as set above.
        bulkActionBar.visibleProperty().bind(
                Bindings.createBooleanBinding(
                        () -> listView.getSelectionModel().getSelectionMode() == SelectionMode.MULTIPLE,
                        listView.getSelectionModel().selectionModeProperty()));

        // Works as a toggle: with nothing selected it selects every row, and any selection, even
        // of one row, is cleared.
        bulkSelectButton.setOnAction(e -> {
            if (listView.getSelectionModel().getSelectedIndices().size() == 0) {
                listView.getSelectionModel().selectAll();
            }
            else {
                listView.getSelectionModel().clearSelection();
            }
        });

        // Fully qualified to use the project's own Tooltip component; it holds four bullet lines,
        // the last without a trailing newline.
        final com.pelviria.roastingintelligence.ui.components.Tooltip tooltip =
                new com.pelviria.roastingintelligence.ui.components.Tooltip(
                        String.format("\u2022 %s: %s\n", SHORTCUT_CLICK, Messages.m_("Select/deselect a single entry"))
                        + String.format("\u2022 %s: %s\n", Messages.m_("Shift+Up/Down"), Messages.m_("Select multiple adjacent entries"))
                        + String.format("\u2022 %s: %s\n", Messages.m_("Double-click"), Messages.m_("Edit an entry"))
                        + String.format("\u2022 %s", Messages.m_("Click the dots (...) for more options")));
        // Stays up for thirty seconds so the multi-line hint can be read.
        tooltip.setShowDuration(Duration.seconds(30.0));
        productionListHintsLabel.setTooltip(tooltip);

        // Tying managed to visible makes whichever of list and info box is hidden give up its
        // layout space.
        listView.managedProperty().bind(listView.visibleProperty());
        infoBox.managedProperty().bind(infoBox.visibleProperty());

        // The info box is shown only while the list is hidden.
        infoBox.visibleProperty().bind(listView.visibleProperty().not());

        infoBox.visibleProperty().addListener((observable, oldValue, newValue) -> {
            randomShortcutPane.update();
        });

        // Refreshes only when the sidebar becomes visible; hiding it leaves the pane as it is.
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                randomShortcutPane.update();
            }
        });
    }

    public RandomShortcutPane getRandomShortcutPane() {
        return randomShortcutPane;
    }

    /**
     * Backs the default FXML property, so child nodes declared inside this component in FXML are
     * added to this bar.
     */
    public ObservableList<Node> getToggleButtons() {
        return toggleButtonBar.getChildren();
    }

    public StringProperty lastSyncedProperty() {
        return lastSyncedProperty;
    }

    public String getLastSynced() {
        return lastSyncedProperty.get();
    }

    public ReadOnlyStringProperty numSelectedProperty() {
        return numSelected;
    }

    public String getNumSelected() {
        return numSelected.get();
    }

    public Button getBulkPrintButton() {
        return bulkPrintButton;
    }

    public boolean isSyncSuccessful() {
        // Compares with the shared online graphic, so any other graphic, including the offline one
        // or none, reads as unsuccessful.
        return ICON_ONLINE.equals(syncIcon.getGraphic());
    }

    public void setSyncSuccessful(boolean syncSuccessful) {
        syncIcon.setGraphic(syncSuccessful ? ICON_ONLINE : ICON_OFFLINE);
    }

    public ListView<Object> getListView() {
        return listView;
    }

}
