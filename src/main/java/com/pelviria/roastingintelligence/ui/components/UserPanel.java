/*
 * Shows the user's info as a name label, with a tooltip that adds the email. The panel can be
 * switched to a worker selector whose first entry is a fixed current-user choice. Switching flips
 * the visibility of every child of the stack. The toggle button shows only when the selector holds
 * an entry besides that first one. Callers refill the selector with populateWorkerSelection and
 * read the choice through workerProperty or getWorker.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;

import org.pelviria.roastingintelligence.util.Messages;

public class UserPanel extends StackPane implements Initializable {
	
	/**
	 * Always inserted as the first selector entry, so a list holding only this entry hides the
	 * toggle button.
	 */
	public static final String CURRENT_USER_SELECTION = Messages.m_("Default (Current user)");
	
	private final StringProperty userEmail = new SimpleStringProperty();
	private final StringProperty userInfo = new SimpleStringProperty();
	
    @FXML
    private Button toggleButton;
    
    @FXML
    private Label userName;
    
    @FXML
    private ComboBox<String> workerSelect;
    
    public UserPanel() {
        JavaFxUtil.loadComponent(this);
    }


	@Override
	public void initialize(URL location, ResourceBundle resources) {
		 // This binding depends on itemsProperty. It is recomputed when the list is replaced, as
		 // populateWorkerSelection does, but not when items are added to the same list.
		 toggleButton.visibleProperty().bind(Bindings.createBooleanBinding(() -> workerSelect.getItems().size() > 1, workerSelect.itemsProperty()));
		 userName.tooltipProperty().bind(Bindings.createObjectBinding(() -> {
			 String tooltipString = getUserInfo();
			 if(tooltipString != null) {
				 // The email is appended in parentheses only when it differs from the info text. A
				 // null info yields no tooltip at all.
				 if(!tooltipString.equals(getUserEmail())) {
					 tooltipString = tooltipString + " (" + getUserEmail() + ")";
				 }
              return new Tooltip(tooltipString);
          } else {
              return null;
          }
		 }, userInfoProperty(), userEmailProperty()));
		 userName.textProperty().bind(userInfoProperty());
	}
	
	public void populateWorkerSelection(Collection<String> workers, String currentWorker) {
		// When the selector's container is showing, the children are flipped before the refill, so
		// replacing the worker list also switches that view away.
		if(workerSelect.getParent().isVisible()) {
			toggleUserPane();
		}
		ObservableList<String> items = FXCollections.observableArrayList();
		items.add(CURRENT_USER_SELECTION);
		items.addAll(workers);
		workerSelect.setItems(items);
		// Selects by value, so currentWorker is matched against the entries just added, after the
		// current-user entry.
		workerSelect.getSelectionModel().select(currentWorker);
	}

	public StringProperty userInfoProperty() {
		return userInfo;
	}

	public String getUserInfo() {
		return userInfo.get();
	}

	public void setUserInfo(String userInfo) {
		this.userInfo.set(userInfo);
	}

	public StringProperty userEmailProperty() {
		return userEmail;
	}

	public String getUserEmail() {
		return userEmail.get();
	}

	public void setUserEmail(String userEmail) {
		this.userEmail.set(userEmail);
	}
	
	public ReadOnlyObjectProperty<String> workerProperty() {
		return workerSelect.getSelectionModel().selectedItemProperty();
	}
	
	public String getWorker() {
		return workerSelect.getValue();
	}
	
	public void setWorker(String worker) {
		workerSelect.setValue(worker);
	}
////////////////////////////////////////////////////////////////////////////
// Action handlers                                                        //
////////////////////////////////////////////////////////////////////////////
	@FXML
	protected void toggleUserPane() {
		// Inverts each child's visibility independently. Two children that start opposite swap
		// places, but children that start alike would all show or all hide together.
		getChildren().stream().forEach(c -> c.setVisible(!c.isVisible()));
	}

}
