package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;

/**
 * Adds veil support to JavaFX scenes. This class is used to veil the main application scene while displaying dialogs, optionally keeping a
 * component in the application (e.g. a toolbar button or a starting point in a chart) visible through a hole in the veil, marking what the user
 * needs to focus on. Usage example:
 *
 * <pre>
 * <code>
 * Stage dialog = //the dialog
 * Node sceneNode = //a node of the scene to veil
 *
 * // Create the veil support and set the scene that you want to veil. The style "-fx-fill: rgba(0, 0, 0, 0.35)" will be applied.
 * VeilSupport veilSupport = new VeilSupport(false);
 * veilSupport.setVeiledScene(sceneNode, false);
 *
 * // Show it veiled
 * veilSupport.installHandler(dialog);
 * dialog.showAndWait();
 *
 * </code>
 * </pre>
 */
public class VeilSupport {

	/**
	 * The name of the JavaFX property value that will be added to a node to give a padding to the node being kept visible in the veil.
	 */
	public static final String HOLE_PADDING_PROPERTY = "hole-padding";

	private Window window = null;

	/**
	 * The redraw is queued with runLater rather than run inside the size change notification.
	 */
	private final ChangeListener<Number> resizeListener = (s, o, n) -> Platform.runLater(this::updateVeil);

	/**
	 * The filter runs in the capture phase, so mouse events never reach the original root or the
	 * veil. The hole is therefore visual only, and the kept-visible node cannot be clicked through
	 * it.
	 */
	private final StackPane veiledRoot = new StackPane() {
		{
			// Trap all the mouse events that might cross the veil.

			addEventFilter(MouseEvent.ANY, e -> e.consume());
		}
	};

	private final boolean spanAcrossWindows;

	private final String veilStyle;
	private boolean makeNodeVisible;
	private Parent originalRoot;
	private Node sceneChildNode;
	/**
	 * Starts true. With spanAcrossWindows, uninstallHandler clears it, so the next hide event only
	 * re-arms it instead of unveiling. updateVeil sets it back only when not spanning.
	 */
	private boolean veiled = true;
	private Scene veiledScene;
	private Screen veiledScreen;

	// Only used on Mac OS: hides the window and redraws the veil when the veiled scene moves to another screen

	private final ChangeListener<Number> movedListener = (s, o, n) -> {
		// Screens are compared by identity. When the window's top-left moves to another screen,
		// the window given to installHandler is hidden and the veil is redrawn.
		if ((window != null) && (JavaFxUtil.screenForTopLeft(veiledScene) != veiledScreen)) {
			window.hide();
			if (veiledScene != null) {
				updateVeil();
			}
		}
	};

	private EventHandler<WindowEvent> unveilHandler = null;

	/**
	 * Disables the default application menu bar on a scene.
	 */
	public static void disableApplicationMenu(Scene applicationScene) {
		Parent root = applicationScene.getRoot();
		// Only a BorderPane root whose top is a MenuBar counts as an application menu. Any other
		// root is left untouched.
		if ((root instanceof BorderPane) && (((BorderPane) root).getTop() instanceof MenuBar)) {
			MenuBar menuBar = (MenuBar) ((BorderPane) root).getTop();
			if (SystemUtils.IS_OS_MAC_OSX) {

				// On Mac OS the menus are disabled one by one

				menuBar.getMenus().forEach(m -> m.setDisable(true));
			}
			else {
				menuBar.setDisable(true);
			}
		}
	}

	/**
	 * Enables the default application menu bar on a scene.
	 */
	public static void enableApplicationMenu(Scene applicationScene) {
		Parent root = applicationScene.getRoot();
		if ((root instanceof BorderPane) && (((BorderPane) root).getTop() instanceof MenuBar)) {
			MenuBar menuBar = (MenuBar) ((BorderPane) root).getTop();
			if (SystemUtils.IS_OS_MAC_OSX) {

				// On Mac OS the menus are enabled one by one

				menuBar.getMenus().forEach(m -> m.setDisable(false));
			}
			else {
				menuBar.setDisable(false);
			}
		}
	}

	/**
	 * Returns the padding of a node.
	 */
	public static int getHolePadding(Node node) {
		// A missing value reads as 0. A non-Integer value stored under the key throws
		// ClassCastException.
		Integer padding = ((Integer) Objects.requireNonNull(node, "Null 'node' parameter").getProperties().get(HOLE_PADDING_PROPERTY));
		return padding != null ? padding : 0;
	}

	/**
	 * Gives a padding to a node.
	 */
	public static void setHolePadding(Node node, int padding) {
		// Zero is stored as a null value, and getHolePadding reads that as 0.
		Objects.requireNonNull(node, "Null 'node' parameter").getProperties().put(HOLE_PADDING_PROPERTY, padding != 0 ? padding : null);
	}

	private static Rectangle toRectangle(Bounds bounds) {
		return toRectangle(bounds, 0);
	}

	/**
	 * Grows the rectangle by padding on every side. Bounds (10, 20, 100x50) with padding 5 give
	 * (5, 15, 110x60). A negative padding shrinks it.
	 */
	private static Rectangle toRectangle(Bounds bounds, int padding) {
		return new Rectangle(
				bounds.getMinX() - padding,
				bounds.getMinY() - padding,
				bounds.getWidth() + 2 * padding,
				bounds.getHeight() + 2 * padding);
	}

	/**
	 * Constructs the object. Assumes the default 0.35 alpha value.
	 *
	 * @see #VeilSupport(double, boolean)
	 */
	public VeilSupport(boolean spanAcrossWindows) {
		this(0.35, spanAcrossWindows);
	}

	/**
	 * Constructs the object. The {@code alpha} parameter will be adjusted to fit in the [0.0, 1.0] interval.
	 *
	 * @see #VeilSupport(boolean)
	 */
	public VeilSupport(double alpha, boolean spanAcrossWindows) {
		// Alpha is clamped: 1.7 gives "rgba(0, 0, 0, 1.0)" and -0.2 gives "rgba(0, 0, 0, 0.0)".
		veilStyle = "-fx-fill: rgba(0, 0, 0, " + Double.toString(Math.min(1.0, Math.max(0.0, alpha))) + ")";
		this.spanAcrossWindows = spanAcrossWindows;
	}

	/**
	 * Returns the scene original root node.
	 */
	public Parent getOriginalRoot() {
		return originalRoot;
	}

	/**
	 * Sets the scene that will receive the veil, and veils it if the node already belongs to a scene.
	 *
	 * @param sceneChildNode The node that belongs to the scene to veil.
	 * @param makeNodeVisible If the {@code sceneChildNode} should be visible in the veil.
	 * @see VeilSupport
	 * @see #installHandler(Window)
	 * @see #uninstallHandler(Window)
	 */
	public void setVeiledScene(Node sceneChildNode, boolean makeNodeVisible) {
		this.sceneChildNode = sceneChildNode;
		this.makeNodeVisible = makeNodeVisible;

		// sceneChildNode must be non-null. A node outside any scene restores the previously veiled
		// scene and leaves no veil drawn.
		Scene scene = sceneChildNode.getScene();
		if (scene != veiledScene) {
			// The previous scene gets its original root and menu back before a new scene is
			// wrapped, so at most one scene is wrapped at a time. Scenes whose root is no longer
			// veiledRoot are left alone.
			if ((veiledScene != null) && (veiledScene.getRoot() == veiledRoot)) {
				veiledScene.widthProperty().removeListener(resizeListener);
				veiledScene.heightProperty().removeListener(resizeListener);
				if (SystemUtils.IS_OS_MAC) {
					Window sceneContainer = veiledScene.getWindow();
					if (sceneContainer != null) {
						sceneContainer.xProperty().removeListener(movedListener);
						sceneContainer.yProperty().removeListener(movedListener);
						veiledScreen = null;
					}
				}

				// Child 0 of veiledRoot is always the wrapped original root. Child 1, when
				// present, is the current veil.
				Parent previousRoot = (Parent) veiledRoot.getChildren().get(0);
				veiledRoot.getChildren().remove(previousRoot);
				veiledScene.setRoot(previousRoot);
				enableApplicationMenu(veiledScene);

				veiledScene = null;
				originalRoot = null;
			}

			if (scene != null) {

				// Disable the application menu bar while veiled

				disableApplicationMenu(scene);

				// Record the scene

				veiledScene = scene;
				originalRoot = veiledScene.getRoot();
				// Pins the original root to the top-left corner instead of the StackPane default
				// of centering, so the scene coordinates used for the veil and the hole line up
				// with it.
				StackPane.setAlignment(originalRoot, Pos.TOP_LEFT);
				veiledRoot.getChildren().clear();
				veiledRoot.getChildren().add(originalRoot);
				veiledScene.setRoot(veiledRoot);

				veiledScene.widthProperty().addListener(resizeListener);
				veiledScene.heightProperty().addListener(resizeListener);
				if (SystemUtils.IS_OS_MAC) {
					Window sceneContainer = veiledScene.getWindow();
					if (sceneContainer != null) {
						veiledScreen = JavaFxUtil.screenForTopLeft(veiledScene);
						sceneContainer.xProperty().addListener(movedListener);
						sceneContainer.yProperty().addListener(movedListener);
					}
				}
			}
		}

		// The veil is only drawn once a scene is known

		if (veiledScene != null) {
			updateVeil();
		}
	}

	/**
	 * Installs a handler that removes the veil from the veiled scene when the given {@code window} is hidden.
	 * <p>
	 * The {@code window} should be a stage or a popup.
	 *
	 * @see VeilSupport
	 * @see #setVeiledScene(Node, boolean)
	 * @see #uninstallHandler(Window)
	 */
	public void installHandler(Window window) {
		Objects.requireNonNull(window, "Null 'window' parameter.");

		this.window = window;

		if (unveilHandler != null) {
			throw new IllegalStateException("'installHandler' method invoked before uninstalling the previous one.");
		}
		// When veiled, a hide removes the veil and the handler. Otherwise the hide only sets
		// veiled again and keeps the handler.
		unveilHandler = e -> {
			if (veiled) {
				unveil();
				uninstallHandler(window);
			}
			else {
				veiled = true;
			}
		};
		// setOnHidden replaces any onHidden handler already set on the window.
		window.setOnHidden(unveilHandler);
	}

	/**
	 * Uninstalls the veil from the window which contains the veiled scene.
	 *
	 * @param window The window. The 'window' should be a stage or a popup.
	 */
	public void uninstallHandler(Window window) {
		// unveil does nothing when no root is wrapped, so the hide handler calling it and then
		// uninstallHandler calling it again restores the scene only once.
		unveil();

		if (spanAcrossWindows) {
			veiled = false;
		}

		Objects.requireNonNull(window, "Null 'window' parameter.").removeEventHandler(WindowEvent.WINDOW_HIDDEN, unveilHandler);
		unveilHandler = null;
	}

	private void unveil() {

		// Restore the original root

		if ((veiledScene != null) && (veiledScene.getRoot() == veiledRoot)) {

			// Restore

			veiledScene.widthProperty().removeListener(resizeListener);
			veiledScene.heightProperty().removeListener(resizeListener);
			if (SystemUtils.IS_OS_MAC) {
				Window sceneContainer = veiledScene.getWindow();
				if (sceneContainer != null) {
					sceneContainer.xProperty().removeListener(movedListener);
					sceneContainer.yProperty().removeListener(movedListener);
					veiledScreen = null;
				}
			}

			Parent previousRoot = (Parent) veiledRoot.getChildren().get(0);
			veiledRoot.getChildren().remove(previousRoot);
			veiledScene.setRoot(previousRoot);

			// Enable the application menu bar again

			enableApplicationMenu(veiledScene);

			veiledScene = null;
			originalRoot = null;
		}
	}

	private void updateVeil() {
		// Requires a wrapped root at index 0, so setVeiledScene must have found a scene first.
		Parent oldRoot = (Parent) veiledRoot.getChildren().get(0);
		Rectangle oldRootBounds = toRectangle(oldRoot.localToScene(oldRoot.getBoundsInLocal()));

		Shape veil = oldRootBounds;
		if (makeNodeVisible) {
			// The hole is the node's scene bounds grown by its hole padding. Shape.subtract
			// returns a new shape, so the veil node is replaced on each update, not modified.
			Rectangle holeBounds = toRectangle(sceneChildNode.localToScene(sceneChildNode.getBoundsInLocal()), getHolePadding(sceneChildNode));
			veil = makeNodeVisible ? Shape.subtract(oldRootBounds, holeBounds) : oldRootBounds;
		}
		veil.setStyle(veilStyle);

		// Put the veil over the original root; keep only one veil

		if (veiledRoot.getChildren().size() == 1) {
			veiledRoot.getChildren().add(veil);
		}
		else {
			veiledRoot.getChildren().set(1, veil);
		}

		if (!spanAcrossWindows) {
			veiled = true;
		}
	}
}
