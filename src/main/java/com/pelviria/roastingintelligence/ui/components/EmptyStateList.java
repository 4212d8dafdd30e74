/*
 * List view layered with an info box that holds a message and a shortcut pane; the box is shown
 * whenever the list has no items or there is no list at all. One listener tracks the current item
 * list and is moved over when setListViewItems swaps lists. Each time the info box turns visible,
 * the shortcut pane is refreshed.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EmptyStateList<T> extends StackPane implements Initializable {

  @FXML
  private VBox infoBox;
  @FXML
  private Label emptyStateLabel;
  @FXML
  private RandomShortcutPane randomShortcutPane;
  @FXML
  private ScrollPane listViewScroller;
  @FXML
  private ListView<T> listView;

  /**
   * A single shared instance, so it can be removed from an old list and added to a new one.
   */
  private final ListChangeListener<T> listChangeListener = (ListChangeListener<T>)c -> {
    infoBox.setVisible(listView.getItems().isEmpty());
  };

  public EmptyStateList() {
    JavaFxUtil.loadComponent(this);
  }

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {
    JavaFxUtil.setDefaultLineSpacing(this);

    // Items may be null here, so the listener is attached only when a list exists.
    if(listView.getItems() != null) {
      listView.getItems().addListener(listChangeListener);
    }

    // Force transparent background
    listView.getStyleClass().add("transparent-list");

    // Refreshes the shortcut pane on each change to visible, not while it stays visible.
    infoBox.visibleProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue) {
        randomShortcutPane.update();
      }
    });
    // The item list may not be set at this point
    infoBox.setVisible((listView.getItems() != null) && listView.getItems().isEmpty());
  }

  public StringProperty emptyStateMessageProperty() {
    return emptyStateLabel.textProperty();
  }

  public String getEmptyStateMessage() {
    return emptyStateLabel.getText();
  }

  public void setEmptyStateMessage(String message) {
    emptyStateLabel.setText(message);
  }

  public ListView<T> getListView() {
    return listView;
  }

  /**
   * Detaches the listener from the old list before attaching it to the new one, so changes in a
   * discarded list no longer toggle the info box; a null list shows the info box.
   */
  public void setListViewItems(ObservableList<T> items) {
    ObservableList<T> oldItems = listView.getItems();
    if (oldItems != null) {
      oldItems.removeListener(listChangeListener);
    }
    listView.setItems(items);
    ObservableList<T> newItems = listView.getItems();
    if(newItems != null) {
      newItems.addListener(listChangeListener);
      infoBox.setVisible(newItems.isEmpty());
    }
    else {
      infoBox.setVisible(true);
    }
  }

  public ScrollPane getListViewScroller() {
    return listViewScroller;
  }

  public RandomShortcutPane getRandomShortcutPane() {
    return randomShortcutPane;
  }
}
