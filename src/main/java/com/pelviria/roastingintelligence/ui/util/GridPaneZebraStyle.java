/*
 * Wraps each GridPane child that has a row and column index in its own StackPane, so the cell can
 * carry a background style and an alignment chosen from its row and column. By default, even rows
 * get a gray background. apply registers the instance as a listener on the pane's children, so
 * nodes added later are wrapped as they arrive. applyToExisting handles the nodes that were
 * already present. Every wrap removes a child and adds a new one, so the listener is fed its own
 * changes again.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.ArrayList;
import java.util.function.BiFunction;

import javafx.collections.ListChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

public final class GridPaneZebraStyle implements ListChangeListener<Node> {

    public static final String STYLE_GRAY = "-fx-background-color: -fx-color-neutral-20";
    public static final String STYLE_TRANSPARENT = "";

    private GridPane pane;
    private BiFunction<Integer, Integer, String> styleSelector;
    private BiFunction<Integer, Integer, Pos> alignmentSelector;

    public static GridPaneZebraStyle apply(GridPane pane, BiFunction<Integer, Integer, String> styleSelector) {
        GridPaneZebraStyle zebraStyle = new GridPaneZebraStyle(pane, styleSelector);
        pane.getChildren().addListener(zebraStyle);
        return zebraStyle;
    }

    public static GridPaneZebraStyle apply(GridPane pane) {
        // Default selector: row 0 gets STYLE_GRAY, row 1 gets the empty style, row 2 gray again,
        // and so on. The column is ignored.
        return apply(pane, (row, column) -> row % 2 == 0 ? STYLE_GRAY : STYLE_TRANSPARENT);
    }

    public static void setAlignment(Node node, Pos alignment) {
        StackPane.setAlignment(node, alignment);
    }

    private GridPaneZebraStyle(GridPane pane, BiFunction<Integer, Integer, String> styleSelector) {
        this.pane = pane;
        this.styleSelector = styleSelector;
    }

    public GridPaneZebraStyle withAlignmentSelector(BiFunction<Integer, Integer, Pos> alignmentSelector) {
        this.alignmentSelector = alignmentSelector;
        return this;
    }

    /**
     * The listener only sees additions made after apply, so nodes added before it must be wrapped
     * here. The loop iterates over a copy because applyStyle removes and re-adds children of the
     * same list.
     */
    public void applyToExisting() {
        for (Node node : new ArrayList<Node>(pane.getChildren())) {
            applyStyle(node);
        }
    }

    private void applyStyle(Node node) {
        // The wrappers added below come back through onChanged. Without this check, each wrapper
        // would be wrapped again without end. It also means a StackPane placed in the grid
        // directly is never styled.
        if (node instanceof StackPane) {
            return;
        }
        Integer rowIndex = GridPane.getRowIndex(node);
        // Nodes with no row index, a negative row or no column index are left in place unstyled.
        if (rowIndex == null) {
            return;
        }
        if (rowIndex < 0) {
            return;
        }
        Integer columnIndex = GridPane.getColumnIndex(node);
        if (columnIndex == null) {
            return;
        }

        Integer columnSpan = GridPane.getColumnSpan(node);
        Integer rowSpan = GridPane.getRowSpan(node);
        // A node has only one parent, so it leaves the grid before going into the wrapper.
        // onChanged ignores this removal because it only handles additions.
        pane.getChildren().remove(node);
        StackPane stackPane = new StackPane();
        stackPane.getChildren().add(node);

        // With no alignment selector, every wrapped node is pinned to TOP_LEFT, which overrides
        // any alignment set on it earlier.
        if (alignmentSelector != null) {
            StackPane.setAlignment(node, alignmentSelector.apply(rowIndex, columnIndex));
        } else {
            StackPane.setAlignment(node, Pos.TOP_LEFT);
        }
        if (styleSelector != null) {
            stackPane.setStyle(styleSelector.apply(rowIndex, columnIndex));
        }

        // The wrapper takes the node's old cell. Unset spans default to 1, so a node spanning 2
        // columns keeps spanning 2.
        pane.add(stackPane, columnIndex, rowIndex, columnSpan != null ? columnSpan : 1, rowSpan != null ? rowSpan : 1);
    }

    @Override
    public void onChanged(ListChangeListener.Change<? extends Node> c) {
        while (c.next()) {
            if (c.wasAdded()) {
                // The added sublist is copied first, because applyStyle changes the same children
                // list while the loop runs.
                for (Node node : new ArrayList<Node>(c.getAddedSubList())) {
                    applyStyle(node);
                }
            }
        }
    }

}
