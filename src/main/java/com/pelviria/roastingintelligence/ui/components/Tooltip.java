/*
 * A tooltip that can show a keyboard shortcut as its graphic and, after the standard show, moves
 * itself relative to the node it is installed on. It finds that node by searching the owner
 * window's scene for the one whose properties map holds this tooltip under the
 * "javafx.scene.control.Tooltip" key. It then centres itself below that node, or above it when it
 * would pass the bottom of the screen's visual bounds.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.layout.Region;
import javafx.stage.Screen;
import javafx.stage.Window;

public class Tooltip extends javafx.scene.control.Tooltip {

    public static final double VERTICAL_OFFSET = 6.0;

    private final ObjectProperty<KeyboardShortcut> shortcut = new SimpleObjectProperty<KeyboardShortcut>(this, "shortcut", null) {
        @Override
        protected void invalidated() {
            // Replaces the graphic on each change, either with a label of the shortcut's key
            // combination or with nothing when the shortcut is cleared.
            setGraphic(get() == null ? null : new KeyCodeCombinationLabel(get().getKeyCodeCombination()));
        }
    };

    public Tooltip() {
        this(null, null);
    }

    public Tooltip(String text) {
        this(text, null);
    }

    public Tooltip(String text, KeyboardShortcut shortcut) {
        super(text);
        init(shortcut);
    }

    public KeyboardShortcut getShortcut() {
        return shortcut.get();
    }

    public void setShortcut(KeyboardShortcut keyboardShortcut) {
        this.shortcut.set(keyboardShortcut);
    }

    public ObjectProperty<KeyboardShortcut> shortcutProperty() {
        return shortcut;
    }

    @Override
    public void show(Window ownerWindow, double anchorX, double anchorY) {
        // Shown first so the skin exists and its region has a size for the placement below.
        super.show(ownerWindow, anchorX, anchorY);

        JavaFxUtil.newRecursiveChildrenStream(ownerWindow.getScene().getRoot())
                .filter(n -> n.getProperties().get("javafx.scene.control.Tooltip") == this)
                .findFirst()
                .ifPresent(ownerNode -> {
                    Bounds ownerBounds = ownerNode.localToScreen(ownerNode.getBoundsInLocal());
                    ObservableList<Screen> screens = Screen.getScreensForRectangle(ownerBounds.getMinX(),
                            ownerBounds.getMinY(), ownerBounds.getWidth(), ownerBounds.getHeight());
                    // If the owner lies on no screen, the tooltip keeps the position from the
                    // first show.
                    if (!screens.isEmpty()) {
                        Screen screen = screens.get(0);
                        Rectangle2D screenBounds = screen.getVisualBounds();

                        Region region = (Region) getSkin().getNode();
                        double y = ownerBounds.getMaxY() + VERTICAL_OFFSET;
                        // Example: an owner bottom of 500 plus the 6 offset gives y 506. A 40-high
                        // tooltip on a screen ending at 530 would reach 546, so y becomes the
                        // owner's top minus 40, minus 2, minus 6.
                        if (y + region.getHeight() > screenBounds.getMaxY()) {
                            y = ownerBounds.getMinY() - region.getHeight() - 2 - VERTICAL_OFFSET;
                        }

                        // Centres on the owner: an owner at x 100 that is 40 wide, with an 80-wide
                        // tooltip, gives 100 + (40 - 80) / 2 = 80.
                        double x = ownerBounds.getMinX() + (ownerBounds.getWidth() - region.getWidth()) / 2.0;
                        // If that start lies left of the screen, the tooltip aligns with the
                        // owner's left edge. If it lies right of the screen's right edge, the
                        // tooltip's right side aligns with the owner's right edge.
                        if (x < screenBounds.getMinX()) {
                            x = ownerBounds.getMinX();
                        } else if (x > screenBounds.getMaxX()) {
                            x = ownerBounds.getMaxX() - region.getWidth();
                        }

                        super.show(ownerWindow, x, y);
                    }
                });
    }

    private void init(KeyboardShortcut keyboardShortcut) {
        // A null shortcut matches the property's initial null, so no change fires and the graphic
        // is left as it is.
        setShortcut(keyboardShortcut);
    }
}
