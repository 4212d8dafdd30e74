/*
 * Shows a Commentable's comments in an editable ListView, or an info box with shortcut hints when
 * there are none. init wires the cell factory and the list, copies the current comments and
 * registers the panel as a listener, so additions and removals reported by the Commentable keep
 * the local observable list in step. Each cell shows a CommentLabel and switches to the shared
 * CommentEditor while editing. The list and info box swap visibility through bindings on whether
 * the list is empty.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.CommentEditor;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.HintLabel;
import com.pelviria.roastingintelligence.ui.components.RandomShortcutPane;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentsPanel extends DetachableSidebar implements CommentListener, Initializable {

	@FXML
	private HintLabel commentsListHintsLabel;
	@FXML
	private ListView<RoastingComment> listView;
	@FXML
	private VBox infoBox;
	@FXML
	private RandomShortcutPane randomShortcutPane;

	private final ObservableList<RoastingComment> comments = FXCollections.observableArrayList();
	/**
	 * One editor instance serves all cells; initEditor reinitializes it for whichever cell starts
	 * editing.
	 */
	private CommentEditor editor = new CommentEditor();

	public class CommentListCell extends AbstractListCell<RoastingComment> {
		private final Commentable commentable;
		private final CommentLabel viewer;

		public CommentListCell(Commentable commentable) {
			this.commentable = commentable;

			viewer = new CommentLabel(this);
			setPrefWidth(0);
		}

		private Measure getTemp(RoastingComment item) {
			// Tests the cell's current item rather than the argument, returning null for an empty
			// cell.
			return getItem() != null ? commentable.getTempAtTime(item.getTime()) : null;
		}

		@Override
		protected void initViewer(RoastingComment item) {
			viewer.init(item, getTemp(item));
			setGraphic(viewer);
		}

		@Override
		protected void initEditor(RoastingComment item) {
			editor.init(commentable, item, getTemp(item));
			// The button handlers are replaced on each edit start, so they always act on the cell
			// most recently put into edit mode.
			editor.getCancelButton().setOnAction(e -> cancelEdit(e));
			editor.getUpdateButton().setOnAction(e -> commitEdit(e));
			setGraphic(editor);
		}

		private void cancelEdit(ActionEvent e) {
			cancelEdit();
		}

		private void commitEdit(ActionEvent e) {
			commitEdit(editor.updateAndGetComment());
		}

		public void delete() {
			// Only asks the Commentable to remove; the row disappears when commentRemoved is
			// called back.
			commentable.removeComment(getItem());
		}
	}

	public CommentsPanel() {
		JavaFxUtil.loadComponent(this);
	}

	public void init(Commentable commentable) {
		listView.setCellFactory(v -> new CommentListCell(commentable));
		listView.setItems(comments);
		listView.setEditable(true);

		// Takes a snapshot without sorting; only later additions are sorted by time.
		comments.setAll(commentable.getComments());

		commentable.addCommentListener(this);

		JavaFxUtil.setDefaultLineSpacing(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The superclass sets up the attach and detach tooltips.
		super.initialize(location, resources);

		Tooltip tooltip = new Tooltip(String.format("• %s", Messages.m_("Click anywhere on the chart to add a comment.")) + String.format("%n") + String.format("• %s", Messages.m_("Hover on comments below to edit or delete.")));
		tooltip.setShowDuration(Duration.seconds(30));
		commentsListHintsLabel.setTooltip(tooltip);

		// Tying managed to visible makes the hidden one of infoBox and listView take no layout
		// space.
		infoBox.managedProperty().bind(infoBox.visibleProperty());
		// Visible exactly while the list is empty; listView is bound to the opposite, so one of
		// the two is shown at a time.
		infoBox.visibleProperty().bind(Bindings.createBooleanBinding(() -> comments.isEmpty(), comments));
		// Refreshes the shortcut hints each time the info box appears or disappears.
		infoBox.visibleProperty().addListener((s, o, n) -> randomShortcutPane.update());

		listView.managedProperty().bind(listView.visibleProperty());
		listView.visibleProperty().bind(infoBox.visibleProperty().not());

		visibleProperty().addListener((s, o, n) -> {
			if (n) {
				randomShortcutPane.update();
			}
		});

		JavaFxUtil.setDefaultLineSpacing(this);
	}

	@Override
	public void commentAdded(RoastingComment comment) {
		comments.add(comment);
		// Re-sorts after each append so a new comment lands in time order.
		FXCollections.sort(comments, new RoastingComment.TimeComparator());
	}

	@Override
	public void commentUpdated(RoastingComment comment) {
	}

	@Override
	public void commentRemoved(RoastingComment comment) {
		comments.remove(comment);
	}

	public RandomShortcutPane getRandomShortcutPane() {
		return randomShortcutPane;
	}
}
