package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.ProcessingException;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.girod.javafx.svgimage.SVGImage;

/**
 * Login screen
 */
public class LoginWindowController implements Initializable {

    /**
     * Icons are loaded once per class and shared by every controller instance.
     */
    private static final SVGImage ICON_INFO = Icon.INFO.load("icon--info");

    private static final SVGImage ICON_WARNING = Icon.WARNING.load("icon--warning");

    private static final SVGImage ICON_ERROR = Icon.ERROR.load("icon--error");

    @FXML
    private ResourceBundle resources;

    @FXML
    private GridPane loginPanel;

    @FXML
    private TextField userNameField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private CheckBox rememberCredentialsCheckbox;

    @FXML
    private Label messageLabel;

    @FXML
    private Hyperlink passwordForgottenLink;

    @FXML
    private Button continueOfflineButton;

    @FXML
    private Button loginButton;

    @FXML
    private Button cancelButton;

    private final Log log = LogFactory.getLog( LoginWindowController.class );

    private AppModel appModel;

    private CsarConnection connection;

    private Runnable successAction;

    private Task<Void> loginTask;

    /**
     * Set only by handleAutoLogin and cleared by resetLogin. It makes a successful login last at
     * least two seconds.
     */
    private boolean autoLogin;

    /**
     * Initialize form
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Add key event handler to advance from username to password field
        userNameField.setOnKeyReleased( e -> {
            if (KeyCode.ENTER.equals(e.getCode())) {
                passwordField.requestFocus();
            }
        });

        // Add key event handler to do login
        passwordField.setOnKeyReleased( e -> {
            if (KeyCode.ENTER.equals(e.getCode())) {
                login();
            }
        });

        // Set visibility of message label
        messageLabel.visibleProperty().bind(
            Bindings.createBooleanBinding( () -> StringUtils.isNotBlank(messageLabel.getText()), messageLabel.textProperty())
        );

        // Set icon of message label
        messageLabel.graphicProperty().bind(
            Bindings.createObjectBinding( () -> {
                // Error takes precedence over warning. The binding watches the style class list,
                // so replacing classes in resetLogin or login switches the icon.
                if (messageLabel.getStyleClass().contains("info-message--error")) {
                    return ICON_ERROR;
                } else if (messageLabel.getStyleClass().contains("info-message--warning")) {
                    return ICON_WARNING;
                }

                return ICON_INFO;
            }, messageLabel.getStyleClass()));

        // Average out line heights
        JavaFxUtil.setDefaultLineSpacing(loginPanel);

        // Do focus handling after the window has been shown
        Platform.runLater( () -> {
            userNameField.requestFocus();
        });
    }

    /**
     * Sets the app model
     */
    public void setAppModel(AppModel appModel) {
        // Must be called after the form is loaded, because it may disable the offline button.
        this.appModel = appModel;

        // Offline mode requires stored credentials, a login within the last 30 days and fewer than 90 offline starts
        if (!appModel.areCredentialsSet() || ( System.currentTimeMillis() - appModel.getScore() > 1000L * 60 * 60 * 24 * 30) || appModel.getCount() >= 90) {
            // The 30 days are 1000L * 60 * 60 * 24 * 30 = 2,592,000,000 ms. The long literal keeps
            // the product from overflowing int.
            continueOfflineButton.setDisable(true);
        }
    }

    /**
     * Sets the connection to use
     */
    public void setConnection(CsarConnection connection) {
        this.connection = connection;
    }

    /**
     * @param userName the userName to set
     */
    public void setUserName(String userName) {
        this.userNameField.setText(userName);
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.passwordField.setText(password);
    }

    /**
     * @param rememberMe flag if user wants credentials to be kept
     */
    public void setRememberMe(boolean rememberMe) {
        this.rememberCredentialsCheckbox.setSelected(rememberMe);
    }

    /**
     * @param successAction action to run after successful login
     */
    public void setSuccessAction(Runnable successAction) {
        this.successAction = successAction;
    }

    /**
     * @param passwordForgottenAction Sets action to start when "password forgotten" link was clicked
     */
    public void setPasswordForgottenAction(EventHandler<ActionEvent> passwordForgottenAction) {
        this.passwordForgottenLink.setOnAction(passwordForgottenAction);
    }

    /**
     * Resets state to initial values and displays a message
     */
    private void resetLogin(String message, String styleClass) {
        // Runs from failed() or cancelled() on the FX thread. Clearing autoLogin keeps a later
        // manual retry from being padded to two seconds.
        autoLogin = false;

        messageLabel.setText(message);

        // Classes are replaced rather than added to, so a previous error or warning class cannot
        // linger and pick the wrong icon.
        messageLabel.getStyleClass().clear();
        messageLabel.getStyleClass().add("info-message");
        messageLabel.getStyleClass().add(styleClass);

        userNameField.setDisable(false);
        passwordField.setDisable(false);
        rememberCredentialsCheckbox.setDisable(false);
        loginButton.setDisable(false);
        // Cancel is enabled only while a login task is running.
        cancelButton.setDisable(true);

        // Focus moves to whichever field the user most likely needs next.
        if (userNameField.getText().isEmpty()) {
            userNameField.requestFocus();
        } else {
            passwordField.requestFocus();
        }

        // Make sure window has the correct size
        messageLabel.getScene().getWindow().sizeToScene();
    }

    /**
     * Handles the login by opening the connection in a background thread
     */
    protected void login() {
        // Reset label style classes
        messageLabel.getStyleClass().clear();
        // The base class is re-added after clearing, so an early return for empty input still
        // styles the message.
        messageLabel.getStyleClass().add("info-message");

        final String username = userNameField.getText();
        final String password = passwordField.getText();

        // Whitespace-only input is rejected, but non-blank values are sent untrimmed.
        if (username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0) {
            messageLabel.setText(Messages.m_("Username and password required!"));
            messageLabel.getStyleClass().add("info-message--error");
            return;
        }

        // Disable input controls
        userNameField.setDisable(true);
        passwordField.setDisable(true);
        rememberCredentialsCheckbox.setDisable(true);
        loginButton.setDisable(true);
        cancelButton.setDisable(false);

        messageLabel.setText(Messages.m_("Connecting to {0} ...", appModel.getUri()));

        // Make sure window has the correct size
        messageLabel.getScene().getWindow().sizeToScene();

        // Perform login in a background thread to keep GUI responsive
        loginTask = new Task<Void>() {

            /* (non-Javadoc)
             * @see javafx.concurrent.Task#call()
             */
            @Override
            protected Void call() throws Exception {
                long start = NanoTime.currentTimeMillis();

                connection.init(username, password);
                connection.open();
                // The timestamp and offline counter are reset as soon as the connection opens,
                // even if the group check below fails.
                appModel.setScore(System.currentTimeMillis());
                appModel.setCount(0L);

                // An IllegalStateException's message is shown verbatim in failed(), and offline
                // use is then disabled.
                if (connection.getGroups().isEmpty()) {
                    throw new IllegalStateException(Messages.m_("User is not in any groups!"));
                }

                connection.log();

                appModel.setUser(connection.getUser(username).getFullName());

                // Make sure we wait at least 2 seconds after automatic login
                long duration = NanoTime.currentTimeMillis() - start;
                // Example: if the login took 700 ms, the thread sleeps for another 1300 ms.
                if (autoLogin && duration < 2000) {
                    // Cancelling interrupts this sleep and ends the task in cancelled().
                    Thread.sleep(2000 - duration);
                }

                return null;
            }

            /* (non-Javadoc)
             * @see javafx.concurrent.Task#succeeded()
             */
            @Override
            protected void succeeded() {
                // Remember user name, password and remember checkbox state
                appModel.setUserName(username);
                // Credentials are stored only after a successful login. Task callbacks run on the
                // FX thread, so reading the checkbox here is allowed.
                appModel.setPassword(password);
                appModel.setRememberPassword(rememberCredentialsCheckbox.isSelected());

                // Run success callback
                Platform.runLater(successAction);
            }

            /* (non-Javadoc)
             * @see javafx.concurrent.Task#failed()
             */
            @Override
            protected void failed() {
                Throwable ex = getException();

                if (ex != null) {
                    log.error("Error logging in!", ex);

                    Throwable cause = ex;
                    // Unwraps one level so wrapped authorization and state errors are recognised
                    // below.
                    if ((ex instanceof ExecutionException || ex instanceof ProcessingException) && ex.getCause() != null) {
                        cause = ex.getCause();
                    }

                    // Wrong credentials and state errors disable offline mode. Other errors, such
                    // as network failures, leave the button as setAppModel left it.
                    if (cause instanceof NotAuthorizedException) {
                        resetLogin(Messages.m_("Wrong username and/or password!") +"\n" + Messages.m_("Hint: Credentials are the same as for the Pelviria web platform."),
                            "info-message--error");
                        continueOfflineButton.setDisable(true);
                    } else if (cause instanceof IllegalStateException){
                        resetLogin(cause.getMessage(), "info-message--error");
                        continueOfflineButton.setDisable(true);
                    } else {
                        resetLogin(String.format("%s\n%s", Messages.m_("Error connecting to {0}!", appModel.getUri()), cause.getMessage()), "info-message--error");
                    }
                } else {
                    // A failure without an exception still resets the form so the user can retry.
                    resetLogin(Messages.m_("Login failed"), "info-message--error");
                }
            }

            /* (non-Javadoc)
             * @see javafx.concurrent.Task#cancelled()
             */
            @Override
            protected void cancelled() {
                resetLogin(Messages.m_("Login cancelled by the user"), "info-message--warning");
            }
        };

        // Each attempt gets its own thread. loginTask always refers to the latest attempt, which
        // cancelLogin acts on.
        Thread loginThread = new Thread(loginTask, "Login");
        loginThread.start();
    }

    /**
     * Handles auto login
     */
    public void handleAutoLogin() {
        autoLogin = true;
        login();
    }


    /* *** *** ***
     * HANDLERS *
     * *** *** ***
     */

    /**
     * Handles the login button
     */
    @FXML
    protected void handleLogin(ActionEvent event) {
        login();
    }

    /**
     * Handles the cancel button
     */
    @FXML
    protected void cancelLogin(ActionEvent event) {
        // Relies on a login having started. Cancel is enabled only while a task runs, and
        // cancelled() restores the form.
        loginTask.cancel();
    }

    /**
     * Handles the continue offline button
     */
    @FXML
    protected void continueOffline(ActionEvent event) {
        // Increase offline usage count
        appModel.setCount(appModel.getCount() + 1L);

        // The incremented count is checked against the limit of 90 the next time setAppModel runs.
        successAction.run();
    }

}
