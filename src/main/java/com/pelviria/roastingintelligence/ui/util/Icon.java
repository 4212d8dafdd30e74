/*
 * Maps each constant to an SVG file on the classpath and loads it as an SVGImage through
 * JavaFxUtil, with an optional style class, scale or both. The static initializer loads every
 * constant once when the enum class initializes. A broken or missing icon therefore fails at first
 * use of Icon, not later when it is displayed.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.Locale;

import org.girod.javafx.svgimage.GlobalConfig;
import org.girod.javafx.svgimage.SVGImage;

public enum Icon {
    ACTIVE,
    ADD,
    AIRFLOW,
    AIRFLOW_CONTROL_REPLAY,
    ALERT,
    ARROW_DOWN,
    ARROW_LEFT,
    ARROW_RIGHT,
    ARROW_UP,
    CHECK_MARK,
    CHEVRON_DOWN,
    CHEVRON_LEFT,
    CHEVRON_RIGHT,
    CHEVRON_UP,
    CLEAN,
    CLOSE,
    COFFEE_BEAN,
    COMMENT,
    CUSTOMIZE,
    DELETE,
    DENSITY,
    DESCRIPTORS,
    DOWNLOAD,
    DRAG_AND_DROP,
    DRUM_CONTROL_REPLAY,
    DRUM_SPEED,
    EDIT,
    EDIT_INLINE,
    EMPTY,
    ERROR,
    EXPAND,
    FAVOURITE,
    FEEDBACK,
    FILE,
    FORCE_START,
    GAS,
    GAS_CONTROL_REPLAY,
    HELP,
    HIDE,
    INACTIVE,
    INFO,
    LIST,
    LOADER,
    LOGIN,
    LOGO_PELVIRIA,
    LOGO_PELVIRIA_COLOR,
    LOGOUT,
    MOISTURE,
    OFFLINE,
    ONLINE,
    OPEN_OUT,
    PRINT,
    PROFILE,
    QR_CODE,
    REDO,
    REMOVE,
    REORDER,
    REPLAY,
    RESET,
    ROAST,
    SCHEDULE,
    SCHEDULE_COMPLETE,
    SEE_MORE,
    SETTINGS,
    SHOW,
    SIDEBAR,
    SIDEBAR_DETACHED,
    SIDEBAR_FLOATING,
    SLIDER_CONTROL,
    SLIDER_CONTROL_MULTIPLE,
    START,
    STATISTICS,
    STOP,
    SUCCESS,
    SWITCH,
    SYNC,
    TEMPERATURE,
    TIME,
    TIP,
    TRACK,
    UNDO,
    UNFAVOURITE,
    UPLOAD,
    USER,
    VOLUME_HIGH,
    WARNING,
    WATER_ACTIVITY;

    static {
        // Sets the SVG library's global exception-handling mode before any icon is loaded below.
        GlobalConfig.getInstance().setExceptionsHandling((short) 3);
        // Any exception from loading one icon becomes an Error naming that constant, which makes
        // the class's initialization fail.
        for (Icon icon : values()) {
            try {
                icon.load();
            } catch (Exception ex) {
                throw new Error("Error loading icon " + icon, ex);
            }
        }
    }

    public SVGImage load(String styleClass, double scale) {
        return JavaFxUtil.loadSvg(toUrl(), styleClass, scale);
    }

    public SVGImage load(String styleClass) {
        return JavaFxUtil.loadSvg(toUrl(), styleClass);
    }

    public SVGImage load(double scale) {
        return JavaFxUtil.loadSvg(toUrl(), scale);
    }

    public SVGImage load() {
        return JavaFxUtil.loadSvg(toUrl());
    }

    URL toUrl() {
        // The constant name is lowercased and underscores become hyphens: AIRFLOW_CONTROL_REPLAY
        // becomes /icons/airflow-control-replay.svg. Locale.US keeps the lowercasing the same
        // under any default locale.
        String path = String.format("/icons/%s.svg", name().toLowerCase(Locale.US).replace("_", "-"));

        // The leading slash resolves the path from the classpath root. getResource returns null
        // when the file is absent.
        return Icon.class.getResource(path);
    }
}
