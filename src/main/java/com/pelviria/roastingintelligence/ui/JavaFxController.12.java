package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuItem;
import javafx.stage.Stage;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;

    private MainPanelController mainPanelController;

    private final ProductionEditor productionEditor = new ProductionEditor();


    private ButtonBarWindow roastInfoWindow;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();


    public class ProductionListCell extends AbstractListCell<Object> {

        private final ProductionLabel productionLabel = new ProductionLabel();

        ProductionListCell() {
            setPrefWidth(0);
            productionLabel.wrapTextProperty().bind(selectedProperty());
        }

        private void updateFinalValues(final Roast roast) {
            JavaFxController.this.updateFinalValues(roast);
            Platform.runLater(() -> {
                productionLabel.updateRoastData(roast);
                cancelEdit();
                mainPanelController.getProductionList().refresh();
                updateRoastInfo(roast);
            });
        }

        private void updateRoastInfo(Roast roast) {
            if (roastInfoWindow.isShowing()) {
                if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                    showRoastInfo(roast);
                } else {
                    Platform.runLater(() -> roastInfoWindow.toBack());
                }
            }
        }

        @Override
        public void startEdit() {
            if (productionEditor.isDirty()) {
                mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
                productionEditor.getUpdateLabel().setText(Messages.m_("Discard or save changes to close the batch!"));
                return;
            }
            super.startEdit();
        }

        @Override
        public void cancelEdit() {
            if (!productionEditor.isDirty()) {
                productionEditor.reset();
                super.cancelEdit();
            }
        }

        public void forceCancelEdit() {
            productionEditor.reset();
            super.cancelEdit();
        }

        @Override
        protected void initEditor(Object item) {
            if (item instanceof Roast && ((Roast) item).isSynced()) {
                productionEditor.startEditing((Roast) item, appModel, this::updateFinalValues);
                productionEditor.getCancelButton().setOnAction(e -> {
                    forceCancelEdit();
                });
                setGraphic(productionEditor);
            } else {
                initViewer(item);
            }
        }

        @Override
        protected void initViewer(Object item) {
            if (isEditing()) {
                cancelEdit();
            }
            setEditable(false);

            if (item instanceof Roast) {
                Roast roast = (Roast) item;
                setEditable(roast.isSynced());
                if (roast.getStartWeight() == null) {
                    setGraphic(new ProductionErrorLabel(
                            Messages.m_("Error loading file {0}", String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))
                    ));
                    return;
                }
                final LotConsistencyCheck check = appModel.getData().getChecks().get(roast.getLot().getId());
                int goalCount = -1;
                int errorCount = -1;
                if (check != null) {
                    goalCount = check.getCheckCount();
                    errorCount = check.getAlerts().size();
                }
                productionLabel.init(roast, goalCount, errorCount, appModel);

                MenuItem editButton = new MenuItem(Messages.m_("Edit roast"));
                editButton.setGraphic(Icon.EDIT.load());
                editButton.setOnAction(e -> startEdit());
                productionLabel.getContextMenu().getItems().add(editButton);

                MenuItem markAsReferenceMenuItem = new MenuItem(Messages.m_("Mark as reference"));
                markAsReferenceMenuItem.setGraphic(Icon.FAVOURITE.load());
                markAsReferenceMenuItem.setOnAction(e -> {
                    roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
                        @Override
                        protected Void call() throws Exception {
                            Date markDate = new Date();
                            connection.markReference(roast.getProfile(), roast.getLot().getId());
                            roast.setMarkedAsReferenceDate(markDate);
                            try {
                                appModel.persistRoast(roast);
                            } catch (IOException e) {
                                throw new RuntimeException("Error persisting roast", e);
                            }
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            updateRoastInfo(roast);
                            syncData();
                        }

                        @Override
                        protected void failed() {
                            log.error("Error marking reference", getException());
                            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error marking reference:") + " " + getException().getMessage());
                        }
                    });
                });
                productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);

                MenuItem printButton = new MenuItem("Print roast label");
                printButton.setAccelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination());
                printButton.setGraphic(Icon.PRINT.load());
                printButton.setOnAction(e -> printRoastsCustom(roast));
                productionLabel.getContextMenu().getItems().add(printButton);

                MenuItem editOnlineButton = new MenuItem(Messages.m_("Open in browser"));
                editOnlineButton.setGraphic(Icon.OPEN_OUT.load());
                editOnlineButton.setOnAction(e -> openOnline(roast));
                productionLabel.getContextMenu().getItems().add(editOnlineButton);

                MenuItem infoButton = new MenuItem(Messages.m_("Show roast info"));
                infoButton.setGraphic(Icon.INFO.load());
                infoButton.setOnAction(e -> showRoastInfo(roast));
                productionLabel.getContextMenu().getItems().add(infoButton);

                setGraphic(productionLabel);
            } else if (item instanceof Scheduled) {
                Scheduled scheduled = (Scheduled) item;
                Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
                productionLabel.init(scheduled, profile, appModel);
                productionLabel.selectedProperty().bind(Bindings.createBooleanBinding(() -> state.getScheduled() == scheduled.getId(), state.scheduledProperty()));
                setGraphic(productionLabel);
            } else {
                productionLabel.resetLabels();
                setGraphic(null);
            }
        }
    }

    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
        TaskUpdateMonitor(Stage parent, CompletableFuture<Collection<WorkerTask>> future) {
            super(parent, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error updating task:") + " " + getException().getMessage());
        }
    }
}
