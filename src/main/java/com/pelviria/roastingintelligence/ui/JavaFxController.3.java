package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;

    private volatile RoastingModel roastingModel;
    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;

    private BorderPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
    private PrintWindowController printWindowController;

    private Optional<RoastingComment> commentForMeasure(String measure) {
        final Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            final CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure,
                        CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> _lambda$setupKeyboardShortcuts$30(e));
    }

    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel.getData(), roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            final Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);

                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
        }
    }

    private ButtonBarWindow keyboardShortcutsWindow;

    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();

        if (keyboardShortcutsWindow == null) {
            final Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();
            shortcuts.put(Messages.m_("General"), Arrays.asList(
                    KeyboardShortcut.ESC,
                    KeyboardShortcut.F1,
                    KeyboardShortcut.CTRL_E,
                    KeyboardShortcut.CTRL_P,
                    KeyboardShortcut.CTRL_S,
                    KeyboardShortcut.CTRL_COMMA,
                    KeyboardShortcut.SHIFT_CTRL_COMMA
            ));
            shortcuts.put(Messages.m_("Roasting"), Arrays.asList(
                    KeyboardShortcut.CTRL_ENTER,
                    KeyboardShortcut.SHIFT_ENTER,
                    KeyboardShortcut.SHIFT_CTRL_ENTER,
                    KeyboardShortcut.CTRL_ESC,
                    KeyboardShortcut.SHIFT_CTRL_A
            ));
            shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(
                    KeyboardShortcut.ADD,
                    KeyboardShortcut.SUBTRACT,
                    KeyboardShortcut.ARROW_UP,
                    KeyboardShortcut.ARROW_DOWN,
                    KeyboardShortcut.CTRL_ARROW_LEFT,
                    KeyboardShortcut.CTRL_ARROW_RIGHT,
                    KeyboardShortcut.CTRL_WHEEL_SLIDER
            ));
            shortcuts.put(Messages.m_("Charts"), Arrays.asList(
                    KeyboardShortcut.CTRL_R,
                    KeyboardShortcut.CTRL_WHEEL_CHART
            ));
            shortcuts.put(Messages.m_("Comments"), Arrays.asList(
                    KeyboardShortcut.CTRL_1,
                    KeyboardShortcut.CTRL_2,
                    KeyboardShortcut.CTRL_3,
                    KeyboardShortcut.CTRL_4,
                    KeyboardShortcut.CTRL_5
            ));

            final VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
                final Node headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);
                for (KeyboardShortcut shortcut : e.getValue()) {
                    shortcutList.getChildren().add(new KeyCodeCombinationLabel(shortcut));
                }
            }
            final ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");

            keyboardShortcutsWindow = new ButtonBarWindow()
                    .withButton(Messages.m_("Close"), true, true, e -> _lambda$showKeyboardShortcuts$32(e));
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }
        if (WindowManager.get().register(keyboardShortcutsWindow, "KEYBOARD_SHORTCUTS_WINDOW_ID")) {
            JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0, 1, 32);
        }
    }

    public void showKeyboardShortcuts(@SuppressWarnings("unused") ActionEvent e) {
        showKeyboardShortcuts();
    }

    public void showInterfaceTour(@SuppressWarnings("unused") ActionEvent e) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }

    public void showWhatsNew(@SuppressWarnings("unused") ActionEvent e) {
        final WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
                () -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
                i -> preferences.getPreferences().putInt("whatsNewIdentifier", i)
        )
        .withTitle("Roasting Intelligence 5.0: What\u2019s new?")
        .centered(true)
        .build()
        .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        if (WindowManager.get().register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
        final boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        final double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
        final double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();
        final RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100, 0.20 + (baseFontSize - 6) * 0.01));
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);

        final Runnable sizeSetter = () -> {
            roastLabel.setMinWidth(pageWidth);
            roastLabel.setMinHeight(pageHeight);

            roastLabel.setMaxWidth(pageWidth);
            roastLabel.setMaxHeight(pageHeight);
        };
        if (!SystemUtils.IS_OS_WINDOWS) {
            sizeSetter.run();
        }
        double scaleFactor = 1;
        // scale up harder when the label is particularly small
        if (pageWidth < 100) {
            scaleFactor = 4;
        } else if (pageWidth < 200) {
            scaleFactor = 3;
        } else if (pageWidth < 300) {
            scaleFactor = 2;
        }
        roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));

        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }

        final Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(Messages.m_("Print preview"));
        window.setMinWidth(pageWidth * scaleFactor);
        window.setWidth(pageWidth * scaleFactor);
        window.setMinHeight(pageHeight * scaleFactor);
        window.setHeight(pageHeight * scaleFactor);
        window.setScene(new Scene(new AnchorPane(roastLabel)));
        window.getScene().getStylesheets().add(STYLE_SHEET);
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
        window.show();
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(sizeSetter);
        }
    }

    private void printRegions(PrinterJob printerJob, Region... regions) {
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    final PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    final PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(), region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            final PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            printerJob.getJobSettings().setPageRanges(new PageRange(1, roasts.length));

            final Paper paper = PrintHelper.createPaper("CustomLabel",
                    printWindowController.getWidth(), printWindowController.getHeight(),
                    JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(),
                    0, 0, 0.0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);
            if (printerJob.showPrintDialog(application.getStage())) {
                List<RoastLabel> labels = new ArrayList<>();
                // updated page layout w/ user choices from the print dialog
                pageLayout = printerJob.getJobSettings().getPageLayout();
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
                        Roast roast = roasts[i];
                        RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
                                new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
                                        model.getPreferences().getPrintFontSize() * 30, 0.25));
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
                        final Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
                        final Stage stage = new Stage();
                        stage.setScene(scene);
                        stage.show();
                        stage.hide();
                        labels.add(roastLabel);
                    }
                }
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }

    private void printRoastsCustom(AppModel model, Roast... roasts) {
        assert Platform.isFxApplicationThread();
        printWindowController.init(Printer.getAllPrinters());
        PrinterJob defaultPrinterJob = null;
        final String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));
        final String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
        // try to find the printer we used earlier ...
        Printer defaultPrinter = Printer.getAllPrinters().stream()
                .filter(p -> p.getName().equals(printerName)).findFirst().orElse(null);
        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream().findFirst()
                        .map(PrinterJob::createPrinterJob).orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                            Messages.m_("Error"),
                            Messages.m_("No printer found!"));
                    return;
                }
            }
        }
        // try to restore the label size from the last app run
        final double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        final double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            final Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
            // round a bit to display something nicer than 62.57748740366482 over and over again
            final Measure w = new Measure(paper.getWidth() / 72., Unit.IN);
            final Measure h = new Measure(paper.getHeight() / 72., Unit.IN);
            printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }
        printWindowController.setOnSwitchToSystemDialogue(e -> _lambda$printRoastsCustom$39(model, roasts, e));
        printWindowController.setOnPreview(e -> _lambda$printRoastsCustom$40(model, roasts, e));
        printWindowController.setOnPrint(e -> _lambda$printRoastsCustom$41(roasts, model, e));
        printWindow.showAndWait();
    }

}
