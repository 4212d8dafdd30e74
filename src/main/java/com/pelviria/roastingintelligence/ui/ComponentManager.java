package com.pelviria.roastingintelligence.ui;

import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.control.TitledPane;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.lang3.SystemUtils;

/**
 * Stores and restores the bounds of stages and the expanded state of titled panes in the preferences.
 */
public class ComponentManager {

    private static final String PREF_EXPANDED = "expanded";
    private static final String PREF_STATE = "extendedState";
    private static final String PREF_X = "x";
    private static final String PREF_Y = "y";
    private static final String PREF_HEIGHT = "height";
    private static final String PREF_WIDTH = "width";

    private final Preferences preferences;

    public ComponentManager(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * For example, pane "tools" gives key "tools.expanded".
     */
    private String getPropertyName(String key, String property) {
        return key + "." + property;
    }

    /**
     * For example, stage "main" gives keys such as "main.bounds.x".
     */
    private String getBoundsPropertyName(String key, String property) {
        return key + ".bounds." + property;
    }

    private void restoreBoundsAndExtendedState(final Stage stage, final String stageName) {
        // -1 marks a value that was never stored.
        int x = preferences.getInt(getBoundsPropertyName(stageName, PREF_X), -1),
                y = preferences.getInt(getBoundsPropertyName(stageName, PREF_Y), -1),
                width = preferences.getInt(getBoundsPropertyName(stageName, PREF_WIDTH), -1),
                height = preferences.getInt(getBoundsPropertyName(stageName, PREF_HEIGHT), -1);
        // Must match the value written by store for a maximized stage.
        boolean maximized = preferences.getInt(getBoundsPropertyName(stageName, PREF_STATE), 0) == 6; // 6 == MAXIMIZED

        // Saved bounds are used only if both corners fit on a single screen, e.g. x=100 and
        // width=800 need that screen to cover x=900; otherwise the stage falls back to a position
        // from JavaFxUtil.
        if ((width > 0) && (height > 0)) {
            for (Screen screen : Screen.getScreens()) {
                if (screen.getBounds().contains(x, y) && screen.getBounds().contains(x + width, y + height)) {
                    if (maximized) {
                        // The maximized state is set before the bounds.
                        stage.setMaximized(true);
                    }
                    stage.setX(x);
                    stage.setY(y);
                    stage.setWidth(width);
                    stage.setHeight(height);
                    return;
                }
            }
        } else if ((x == -1) && (y == -1) && (width == -1) && (height == -1)) {
            stage.sizeToScene();
        }
        Point2D position = JavaFxUtil.getScreenPosition(stage, null);
        stage.setX(position.getX());
        stage.setY(position.getY());
    }

    /**
     * Store the bounds of the stage into the preferences.
     */
    public void store(Stage stage, String stageName) {
        // Coordinates and sizes are truncated to whole pixels.
        preferences.putInt(getBoundsPropertyName(stageName, PREF_X), (int) stage.getX());
        preferences.putInt(getBoundsPropertyName(stageName, PREF_Y), (int) stage.getY());
        preferences.putInt(getBoundsPropertyName(stageName, PREF_WIDTH), (int) stage.getWidth());
        preferences.putInt(getBoundsPropertyName(stageName, PREF_HEIGHT), (int) stage.getHeight());
        preferences.putInt(getBoundsPropertyName(stageName, PREF_STATE), stage.isMaximized() ? 6 : 0);
    }

    /**
     * Restore the size and position of the stage from the preferences.
     */
    public void restore(Stage stage, String stageName) {
        // On Windows the restore is deferred to a later FX pulse; elsewhere it runs immediately.
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(() -> {
                restoreBoundsAndExtendedState(stage, stageName);
            });
        } else {
            restoreBoundsAndExtendedState(stage, stageName);
        }
    }

    /**
     * Store the expanded state of the title panes.
     *
     * @param pane     the pane to store.
     * @param paneName the identifier of the title pane.
     */
    public void store(TitledPane pane, String paneName) {
        preferences.putBoolean(getPropertyName(paneName, PREF_EXPANDED), pane.isExpanded());
    }

    /**
     * Restore the expanded state of the title panes.
     *
     * @param pane     the pane to restore.
     * @param paneName the identifier of the title pane.
     */
    public void restore(TitledPane pane, String paneName) {
        // A pane with no stored state starts expanded.
        pane.setExpanded(preferences.getBoolean(getPropertyName(paneName, PREF_EXPANDED), true));
    }
}
