package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.sun.javafx.print.Units;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.BuilderFactory;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Messages;
import org.girod.javafx.svgimage.LoaderParameters;
import org.girod.javafx.svgimage.SVGImage;
import org.girod.javafx.svgimage.SVGLoader;

import static org.pelviria.roastingintelligence.util.Messages.m_;

/**
 * A collection of various utilities for working with JavaFX.
 */
public final class JavaFxUtil {

	/*
	 * Some simplification conventions for safe size finding methods
	 */

	/**
	 * Indicator of the minimum 'safe size'.
	 */
	public static final double SAFE_SIZE_MINIMUM = 0.0;

	/**
	 * Indicator for leaving the preferred size unchanged.
	 */
	public static final double SAFE_SIZE_PREFERRED = -1.0;

	/**
	 * Mean-value indicator of 'safe size'.
	 */
	public static final double SAFE_SIZE_MEAN = 1.0;

	private static final String END_BOLD = "</b>";
	private static final String END_ITALIC = "</i>";
	private static final String END_STYLE = "</style>";
	private static final String START_BOLD = "<b>";
	private static final String START_ITALIC = "<i>";
	private static final String STYLE_START = "<style ";
	private static final String TAG_END = ">";  // all tags have ">"s, this is not end only
	private static final String TAG_START = "<";

	private static final String LINE_SPACING_CHILDREN_KEY = "lineSpacingChildren";

	/** Logger. */
	private static final Log log = LogFactory.getLog(JavaFxUtil.class);

	/** Telling if any touch screen was detected. */
	private static volatile boolean touchScreenDetected = false;

	/* Regular expression pattern used by 'createTextNodes(String)'. */
	private static final String LINK_PATTERN = "(?:https?://|mailto:)\\S+[^\\s\\.!?]";

	/**
	 * Null when the font resource is not on the classpath.
	 */
	public static final URL FONT_MONOSPACE_URL = JavaFxUtil.class.getResource("/fonts/NotoMono-Regular.ttf");

	/**
	 * Minimum width for JavaFX alert dialogs.
	 */
	public static final double ALERT_MIN_WIDTH = 300.0D;

	/** The available icon resolutions. */
	private static final int[] ICON_RESOLUTIONS = {16, 32, 48, 64, 96, 128, 256, 512, 1024};

	/**
	 * A darkish blue.
	 */
	public static final Color BLUE = Color.rgb(51, 102, 204);

	/**
	 * A darkish red.
	 */
	public static final Color RED = Color.rgb(220, 57, 18);

	/**
	 * A darkish orange.
	 */
	public static final Color ORANGE = Color.rgb(255, 153, 0);

	/**
	 * A darkish green.
	 */
	public static final Color GREEN = Color.rgb(16, 150, 24);

	/**
	 * A darkish purple.
	 */
	public static final Color PURPLE = Color.rgb(153, 0, 153);

	/**
	 * A nice array of colors.
	 */
	public static final Color[] COLORS = {BLUE, RED, ORANGE, GREEN, PURPLE, Color.rgb(0, 153, 198),
		Color.rgb(221, 68, 119), Color.rgb(102, 170, 0), Color.rgb(184, 46, 46), Color.rgb(49, 99, 149)};

	/**
	 * Color to use for warning text, etc.
	 */
	public static final Color WARNING = Color.rgb(145, 113, 63);

	/**
	 * Color to use for error text, etc.
	 */
	public static final Color ERROR = Color.rgb(145, 63, 69);

	/**
	 * The factor used to calculate the line spacing based on the font size.
	 */
	public static final double LINE_SPACING_FACTOR  = 0.175;

	private static final ButtonType[] BUTTON_TYPES_POSITIVE =
			new ButtonType[] {ButtonType.APPLY, ButtonType.OK, ButtonType.YES, ButtonType.FINISH};
	private static final ButtonType[] BUTTON_TYPES_NEGATIVE =
			new ButtonType[] {ButtonType.CANCEL, ButtonType.CLOSE, ButtonType.NO};

	/**
	 * These formats are created once, with the default locale at class load, and shared.
	 * DateFormat is not thread-safe, so they must not be used from several threads at once.
	 */
	private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

	/**
	 * One builder factory is shared by every loadComponent call.
	 */
	private static BuilderFactory builderFactory = new DelegatingBuilderFactory();

	/**
	 * Get the system default orientation, currently always left-to-right.
	 *
	 * @return a NodeOrientation
	 */
	public static NodeOrientation getNodeOrientation() {
		return NodeOrientation.LEFT_TO_RIGHT;
	}

	/**
	 * Tells if any touch screen was detected.
	 *
	 * @return true or false
	 */
	public static boolean isTouchScreenDetected() {
		return touchScreenDetected;
	}

	/**
	 * Sets the flag telling if any touch screen was detected.
	 *
	 * @param touchScreenDetected  a boolean value
	 */
	public static void setTouchScreenDetected(boolean touchScreenDetected) {
		JavaFxUtil.touchScreenDetected = touchScreenDetected;
	}

	/**
	 * Creates a new, unbound instance of {@link ColumnConstraints} with {@code hgrow} set to the given 'priority'.
	 *
	 * @param priority  a Priority value
	 * @return a ColumnConstraints instance
	 */
	public static ColumnConstraints newColumnConstraints(Priority priority) {
		ColumnConstraints cc = new ColumnConstraints();
		cc.setHgrow(priority);
		return cc;
	}

	/**
	 * Returns the visual bounds of the {@link Screen} containing the 'stage's top-left corner, or the primary screen
	 * bounds if the 'stage' is null or no screen contains that point.
	 *
	 * @param stage  a Stage
	 * @return a Rectangle2D instance
	 */
	public static Rectangle2D getScreenBounds(Stage stage) {
		Rectangle2D screenBounds = null;
		if (stage != null) {
			for (Screen screen : Screen.getScreens()) {
				// The screen is found through its full bounds but the visual bounds are returned,
				// so areas such as a taskbar are excluded. Only the top-left corner is tested; a
				// stage whose corner lies off every screen falls back to the primary screen.
				if (screen.getBounds().contains(stage.getX(), stage.getY())) {
					screenBounds = screen.getVisualBounds();
					break;
				}
			}
		}

		if (screenBounds == null) {
			screenBounds = Screen.getPrimary().getVisualBounds();
		}
		return screenBounds;
	}

	/**
	 * Returns the first {@link Screen} intersecting the given 'window', or the primary screen if the 'window' is null
	 * or there is no intersection.
	 *
	 * @param window  a Window
	 * @return a Screen instance
	 */
	public static Screen screenFor(Window window) {
		// The first intersecting screen in list order is taken, not the one with the largest
		// overlap.
		return window == null ? Screen.getPrimary() :
				screensFor(window).stream().filter(Objects::nonNull).findFirst().orElse(Screen.getPrimary());
	}

	/**
	 * Returns an observable list of {@link Screen}s that intersect with the given 'window', or an empty list if the
	 * 'window' is null.
	 *
	 * @param window  a Window
	 * @return an ObservableList of Screen instances
	 */
	public static ObservableList<Screen> screensFor(Window window) {
		return window == null ? FXCollections.observableArrayList() :
				Screen.getScreensForRectangle(window.getX(), window.getY(), window.getWidth(), window.getHeight());
	}

	/**
	 * Returns the {@link Screen} that includes the {@link javafx.stage.Window} containing the given 'scene' at its
	 * top-left corner. If there is no such screen (or scene or window), it returns null.
	 *
	 * @param scene  a Scene instance
	 * @return a Screen instance
	 */
	public static Screen screenForTopLeft(Scene scene) {
		if (scene != null) {
			Window sceneContainer = scene.getWindow();
			if (sceneContainer != null) {
				return Screen.getScreens().stream()
						.filter(s -> s.getBounds().contains(sceneContainer.getX(), sceneContainer.getY()))
						.findFirst()
						.orElse(null);
			}
		}
		return null;
	}

	/**
	 * Returns the {@link Screen} bounds where the 'stage's top-left corner lies, reduced by the given
	 * 'horizontalPadding' and 'verticalPadding' values.
	 *
	 * @param stage             a Stage
	 * @param horizontalPadding a double value
	 * @param verticalPadding   a double value
	 * @return a Rectangle2D instance
	 */
	public static Rectangle2D getSafeScreenBounds(Stage stage, double horizontalPadding, double verticalPadding) {
		Rectangle2D screenBounds = getScreenBounds(stage);

		// Padding is removed on both sides. For example, a width of 1920 with a padding of 32
		// gives x + 32 and a width of 1856. A padding above half the size yields a negative width.
		double safeWidth = screenBounds.getWidth() - horizontalPadding * 2;
		double safeHeight = screenBounds.getHeight() - verticalPadding * 2;
		return new Rectangle2D(
				screenBounds.getMinX() + horizontalPadding, screenBounds.getMinY() + verticalPadding, safeWidth, safeHeight);
	}

	/**
	 * Returns the minimum of the given 'height' parameter and the {@link Screen} height of the bounds where the
	 * 'stage's top-left corner lies, reduced by the given 'verticalPadding' value.
	 *
	 * @param height          the input height to compare with the safe screen height
	 * @param stage           a Stage
	 * @param verticalPadding a double value
	 * @return the 'safe' height
	 */
	public static double getSafeHeight(double height, Stage stage, double verticalPadding) {
		return Math.min(height, getSafeScreenBounds(stage, 0, verticalPadding).getHeight());
	}

	/**
	 * Returns the minimum of the given 'width' parameter and the {@link Screen} width of the bounds where the 'stage's
	 * top-left corner lies, reduced by the given 'horizontalPadding' value.
	 *
	 * @param width             the input width to compare with the safe screen width
	 * @param stage             a Stage
	 * @param horizontalPadding a double value
	 * @return the 'safe' width
	 */
	public static double getSafeWidth(double width, Stage stage, double horizontalPadding) {
		return Math.min(width, getSafeScreenBounds(stage, horizontalPadding, 0).getWidth());
	}

	/**
	 * Shows the given 'stage' with minimum and maximum dimensions limited by the safe screen bounds of its
	 * {@link Stage#getOwner() owner window}, and centers it on the screen.
	 * <p>
	 * A preferred size of {@link #SAFE_SIZE_MINIMUM} uses the minimum size, {@link #SAFE_SIZE_MEAN} uses the mean of
	 * the minimum and maximum size, and {@link #SAFE_SIZE_PREFERRED} (or less) leaves the size unchanged. On Windows,
	 * sizing and showing are deferred with {@link Platform#runLater(Runnable)}.
	 *
	 * @param stage               the stage to show
	 * @param minimumWidth        minimum window width
	 * @param minimumHeight       minimum window height
	 * @param preferredWidth      preferred window width
	 * @param preferredHeight     preferred window height
	 * @param padding             a double value
	 */
	public static void showSafeStage(Stage stage, double minimumWidth, double minimumHeight, double preferredWidth, double preferredHeight, double padding) {
		// The owner must be a Stage or null, or the cast throws. A null owner makes all bounds
		// below come from the primary screen.
		Stage ownerStage = (Stage)stage.getOwner();

		double minWidth = getSafeWidth(minimumWidth, ownerStage, padding);
		double minHeight = getSafeHeight(minimumHeight, ownerStage, padding);

		// The maximum size always uses a fixed 32 px margin on each side, independent of
		// 'padding', which only limits the minimum size. For example, a 1920 px wide screen gives
		// a maximum width of 1856.
		Rectangle2D safeScreenBounds = getSafeScreenBounds(ownerStage, 32, 32);
		double maxWidth = safeScreenBounds.getWidth();
		double maxHeight = safeScreenBounds.getHeight();

		stage.setMinWidth(minWidth);
		stage.setMinHeight(minHeight);
		stage.setMaxWidth(maxWidth);
		stage.setMaxHeight(maxHeight);
		// This is an initial position only; centerOnScreen after show() moves the stage.
		stage.setX(safeScreenBounds.getMinX());
		stage.setY(safeScreenBounds.getMinY());

		// The sentinels are compared exactly, so a caller passing 1.0 gets the mean, not one
		// pixel. For example, with min 400 and max 1856, SAFE_SIZE_MEAN gives 1128.
		// SAFE_SIZE_PREFERRED passes through as -1 and is skipped below.
		double width = preferredWidth == SAFE_SIZE_MINIMUM ? minWidth : (preferredWidth == SAFE_SIZE_MEAN ? (minWidth + maxWidth) / 2 : preferredWidth);
		double height = preferredHeight == SAFE_SIZE_MINIMUM ? minHeight : (preferredHeight == SAFE_SIZE_MEAN ? (minHeight + maxHeight) / 2 : preferredHeight);

		if (SystemUtils.IS_OS_WINDOWS) {
			// On Windows, the size and show() run in a later pulse, so the stage is not yet
			// showing when this method returns.
			Platform.runLater(() -> {
				if (width > SAFE_SIZE_PREFERRED) {
					// The clamp applies the maximum last, so if min exceeds max the maximum wins.
					// For example, with min 400 and max 1856, a width of 2000 becomes 1856 and a
					// width of 300 becomes 400.
					stage.setWidth(Math.min(maxWidth, Math.max(minWidth, width)));
				}
				if (height > SAFE_SIZE_PREFERRED) {
					stage.setHeight(Math.min(maxHeight, Math.max(minHeight, height)));
				}
				stage.show();
				stage.centerOnScreen();
			});
		} else {
			if (width > SAFE_SIZE_PREFERRED) {
				stage.setWidth(Math.min(maxWidth, Math.max(minWidth, width)));
			}
			if (height > SAFE_SIZE_PREFERRED) {
				stage.setHeight(Math.min(maxHeight, Math.max(minHeight, height)));
			}

			stage.show();
			stage.centerOnScreen();
		}
	}

	/**
	 * Gets the Point2D object that corresponds to the position where the center of the given stage's size is exactly in
	 * the center of given 'containerBounds'.
	 *
	 * @param stage           the stage having a fixed size
	 * @param containerBounds the rectangle bounds where the stage should be centered
	 * @return the top-left position of the centered stage
	 */
	public static Point2D getCenteredPosition(Stage stage, Rectangle2D containerBounds) {
		// Coordinates are truncated to whole pixels. For example, a 1000x800 container at 0,0 and
		// a 300x200 stage give 350,300. A stage larger than the container gets a position before
		// the container's origin.
		int x = (int) containerBounds.getMinX();
		int y = (int) containerBounds.getMinY();

		// center the stage depending on where it is located
		x = (int) (x + (containerBounds.getWidth() / 2.0 - stage.getWidth() / 2.0));
		y = (int) (y + (containerBounds.getHeight() / 2.0 - stage.getHeight() / 2.0));

		return new Point2D(x, y);
	}

	/**
	 * Gets the Point2D object that corresponds to the position where the center of the stage's size is exactly in the
	 * center of the given 'parentStage', or of the screen of the 'stage' if 'parentStage' is null.
	 *
	 * @param stage       the stage having a fixed size
	 * @param parentStage the parent stage
	 * @return the top-left position of the centered stage
     */
	public static Point2D getScreenPosition(Stage stage, Stage parentStage) {
		if (parentStage != null) {
			return getCenteredPosition(stage,
				new Rectangle2D(parentStage.getX(), parentStage.getY(), parentStage.getWidth(), parentStage.getHeight()));
		}
		return getCenteredPosition(stage, getScreenBounds(stage));
	}

	/**
	 * Returns a {@link Color} instance with the same RGBA values as the current AWT color.
	 *
	 * @param awtColor an AWT color
	 * @return an equivalent JavaFX {@code Color} instance.
	 */
	public static Color colorFromAwt(java.awt.Color awtColor) {
		// AWT alpha runs from 0 to 255, while JavaFX opacity runs from 0.0 to 1.0.
		return Color.rgb(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), awtColor.getAlpha() / 255.0);
	}

	/**
	 * Returns a {@link java.awt.Color} instance with the same RGBA values as the current JavaFX Color.
	 *
	 * @param jfxColor a JavaFX {@code Color} instance
	 * @return an equivalent AWT color.
	 */
	public static java.awt.Color colorToAwt(Color jfxColor) {
		// The float constructor takes components from 0.0 to 1.0, matching JavaFX's channel range.
		return new java.awt.Color(
			(float) jfxColor.getRed(), (float) jfxColor.getGreen(), (float) jfxColor.getBlue(), (float) jfxColor.getOpacity());
	}

	/**
	 * Creates an RRGGBB hex string from the given JavaFX color instance.
	 *
	 * @param color a Color instance
	 * @return a hex representation of the given color (without alpha)
	 */
	public static String colorToHexString(Color color) {
		// The hash code of a JavaFX Color packs the channels as RRGGBBAA. The unsigned shift drops
		// the alpha byte, and leftPad restores leading zeros. For example, BLUE (51, 102, 204)
		// gives "3366cc", and Color.rgb(0, 153, 198) gives "99c6", which is padded to "0099c6".
		return StringUtils.leftPad(Integer.toHexString(color.hashCode() >>> 8), 6, "0");
	}

	/**
	 * Formats the date/time using the default locale's date/time formatting.
	 *
	 * @param date a date instance
	 * @return a formatted date/time string
	 */
	public static String formatDateTime(Date date) {
		return dateTimeFormat.format(date);
	}

	/**
	 * Formats the date using the default locale's date formatting.
	 *
	 * @param date a date instance
	 * @return a formatted date string
	 */
	public static String formatDate(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * Formats the time using the default locale's time formatting.
	 *
	 * @param date a date instance
	 * @return a formatted time string
	 */
	public static String formatTime(Date date) {
		return timeFormat.format(date);
	}

	/**
	 * Loads the FXML resource assumed to be located next to the class of the given 'component', and named
	 * "&lt;ClassName&gt;.fxml".
	 * <p>
	 * This method looks up the class inheritance hierarchy until an existing resource accessible by
	 * {@link Class#getResource(String) Class.getResource()} is found in a class' package.
	 *
	 * @param component the JavaFX component to load the FXML for
	 */
	public static void loadComponent(Object component) {
		Class<? extends Object> componentClass = component.getClass();
		URL fxmlResource = null;

		// Walks up from the concrete class, so a subclass without its own .fxml uses its parent's
		// file. Some class in the hierarchy must have the file: after Object the superclass is
		// null and the next lookup throws.
		do {
			String template = componentClass.getSimpleName() + ".fxml";
			fxmlResource = componentClass.getResource(template);
			componentClass = componentClass.getSuperclass();
		} while (fxmlResource == null);

		// The fail-safe bundle makes a %key with no translation show the key text instead of
		// failing the load.
		FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new FailSafeResourceBundle(Messages.getBundle()));
		fxmlLoader.setBuilderFactory(builderFactory);
		// The component is both root and controller, so the FXML must use fx:root and must not
		// declare its own fx:controller.
		fxmlLoader.setRoot(component);
		fxmlLoader.setController(component);
		try {
			fxmlLoader.load();
		} catch (IOException ex) {
			// The checked IOException is wrapped in an Error, so callers are not forced to handle
			// a broken bundled layout.
			throw new Error("Error loading " + component.getClass().getSimpleName(), ex);
		}
	}

	/**
	 * Iterates up the ancestor parent tree from the given 'leaf' node to find the first assignable parent of the given
	 * type. Only direct parents of the 'leaf' are examined, not the node itself!
	 * <p>
	 * If no such assignable parent can be found, null is returned.
	 *
	 * @param leaf         the node to start from
	 * @param parentType   the parent type to look for.
	 * @param <T>          the type of parent to look for
	 * @return an assignable parent or null if no such parent was found in the ancestor line.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Parent> T findParent(Node leaf, Class<T> parentType) {
		Parent parent = leaf.getParent();
		while (parent != null) {
			if (parentType.isAssignableFrom(parent.getClass())) {
				return (T) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * Returns a {@link Stream} of all the children (recursively) of the given 'rootNode', passing the children through
	 * a conditional filter if the 'nodeType' parameter is not null, returning the remaining nodes based on their
	 * assignability to 'nodeType', so only nodes of that type are returned in the stream. If 'nodeType' is null, all
	 * the children are returned.
	 * <p>
	 * For a {@link ScrollPane}, its content is traversed instead of its own children.
	 *
	 * @param rootNode the root node
	 * @param nodeType node type (class) to filter for
	 * @param <T> the node type
	 * @return a stream of node children
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Node> Stream<T> newRecursiveChildrenStream(Parent rootNode, Class<T> nodeType) {
		// A ScrollPane's content is traversed instead of its own children, so the viewport and
		// scrollbars are not streamed.
		ObservableList<Node> children = rootNode instanceof ScrollPane ?
			FXCollections.singletonObservableList(((ScrollPane)rootNode).getContent()) :
			rootNode.getChildrenUnmodifiable();

		Stream<T> recursiveStream = children.stream().flatMap(c -> {
			if (c instanceof Parent) {
				Stream<T> childrenStream = newRecursiveChildrenStream((Parent) c, nodeType);
				// A parent that does not match the filter is left out itself, but its descendants
				// are still searched. The stream order is depth-first, with each parent before its
				// children.
				if (nodeType != null && !nodeType.isAssignableFrom(c.getClass())) {
					return childrenStream;
				}
				return Stream.concat(Stream.of((T) c), childrenStream);
			} else {
				if (nodeType != null && !nodeType.isAssignableFrom(c.getClass())) {
					return Stream.empty();
				}
				return Stream.of((T) c);
			}
		});

		return recursiveStream;
	}

	/**
	 * Returns a {@link Stream} of all the children (recursively) for the given 'rootNode'.
	 *
	 * @param rootNode a root node instance
	 * @return a stream of node children
	 */
	public static Stream<Node> newRecursiveChildrenStream(Parent rootNode) {
		return newRecursiveChildrenStream(rootNode, null);
	}

	/**
	 * On Windows only, reverses all the buttons in each button bar having the 'button-bar--reversable' style class.
	 *
	 * @param rootNode the root node to start from
	 */
	public static void reverseButtonBars(Parent rootNode) {
		if (!SystemUtils.IS_OS_WINDOWS) {
			return;
		}
		rootNode.lookupAll(".button-bar--reversable").forEach(n -> {
			// Every node carrying the style class must be a Pane, or the cast throws.
			Pane buttonBar = (Pane) n;
			// The children are reversed in a copy and then replaced in one step, because the
			// children list rejects duplicates that an in-place reversal would briefly create. A
			// second call restores the original order.
			List<Node> buttons = new ArrayList<>(buttonBar.getChildren());
			Collections.reverse(buttons);
			buttonBar.getChildren().setAll(buttons);
		});
	}

	/**
	 * Creates a collection of {@link Node}s from the given String, being either {@link Text} components or
	 * {@link Hyperlink}s.
	 * <p>
	 * The 'text' is parsed for links starting with {@code http://}, {@code https://} or {@code mailto:}. Mail links
	 * show the address only and open the mail client; other links are opened as documents.
	 * <p>
	 * The resulting nodes can be put into a {@link TextFlow} container for the final rendering.
	 *
	 * @param text a string text
	 * @return a {@link Collection} of JavaFX nodes, passed to clients
	 */
	public static Collection<Node> createTextNodes(String text) {
		int index = 0;
		Collection<Node> nodes = new ArrayList<>();
		// 'index' marks the end of the previous link. The text before each match becomes a Text
		// node, which is empty when a link starts the text or follows another link directly.
		for (Matcher matcher = Pattern.compile(LINK_PATTERN).matcher(text); matcher.find(); index = matcher.end()) {
			nodes.add(new Text(text.substring(index, matcher.start())));
			final String link = matcher.group();
			String linkText = link;
			if (link.startsWith("mailto:")) {
				// "mailto:" is 7 characters long. The visible text is the part after it, cut at a
				// '?' when one follows, so query parameters are not shown.
				linkText = link.indexOf("?") > 7 ? link.substring(7, link.indexOf("?")) : link.substring(7);
			}
			Hyperlink hyperlink = new Hyperlink(linkText);
			if (link.startsWith("mailto:")) {
				// Desktop is an AWT API, so the mail call goes to the AWT event queue rather than
				// running on the JavaFX thread. Failures are only logged.
				hyperlink.setOnAction(e -> EventQueue.invokeLater(() -> {
					try {
						Desktop.getDesktop().mail(new URI(link));
					} catch (Exception ex) {
						log.error("Error opening mail client", ex);
					}
				}));
			} else {
				hyperlink.setOnAction(e -> RoastingIntelligenceApp.showDocument(link));
			}
			nodes.add(hyperlink);
		}
		// Text after the last link. A string without links yields a single Text node, and an empty
		// string yields no nodes.
		if (index < text.length()) {
			nodes.add(new Text(text.substring(index)));
		}
		return nodes;
	}

	/**
	 * Returns a collection of text labels and parametric component Nodes from the given format String.
	 * <p>
	 * Similar to {@link java.text.MessageFormat#format(String, Object...)}, every occurrence of {@code "{i}"} (with a
	 * single digit {@code i}) is replaced with the {@code i}th of the given parameter nodes.
	 *
	 * @param text  a String to convert into Label components and appropriately replaced Graphic Nodes
	 * @param nodes replacement nodes in the order as they should appear in the final text
	 * @return a Collection of JavaFX Node instances
	 */
	public static Collection<Node> createFormattedTextNodes(String text, Node ... nodes) {
		Collection<Node> formattedNodes = new ArrayList<>();
		StringBuffer buffer = new StringBuffer();

		// Only single-digit placeholders match, so "{10}" stays literal text. Each digit must be a
		// valid index into 'nodes', or an ArrayIndexOutOfBoundsException is thrown.
		Matcher matcher = Pattern.compile("\\{(\\d)\\}").matcher(text);
		while (matcher.find()) {
			buffer.setLength(0);
			// With an empty replacement, appendReplacement copies only the text between the
			// previous match and this one. The buffer is cleared beforehand, so each Label holds
			// just that gap. For example, "a {0} b" gives Label "a ", nodes[0], Label " b".
			matcher.appendReplacement(buffer, "");
			if (!buffer.isEmpty()) {
				formattedNodes.add(new Label(buffer.toString()));
			}
			formattedNodes.add(nodes[Integer.valueOf(matcher.group(1))]);
		}

		buffer.setLength(0);
		matcher.appendTail(buffer);
		if (!buffer.isEmpty()) {
			formattedNodes.add(new Label(buffer.toString()));
		}

		return formattedNodes;
	}

	/**
	 * Copy the containing String in appropriate clipboard format to the system clipboard.
	 *
	 * @param string a String to copy to the system clipboard
	 */
	public static void copyToClipboard(String string) {
		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent content = new ClipboardContent();
		content.putString(string);
		clipboard.setContent(content);
	}

	/**
	 * Sets the given 'stage' as owner of the given dialog and registers a filter that centers the dialog on top of the
	 * stage when the dialog's window is shown.
	 *
	 * @param stage  a parent Stage instance
	 * @param dialog a dialog to be centered
	 * @return a Dialog instance
	 */
	public static <T> Dialog<T> center(Stage stage, Dialog<T> dialog) {
		// The owner is set before the dialog is shown, since a dialog's owner cannot change once
		// it has been shown.
		dialog.initOwner(stage);
		Window window = dialog.getDialogPane().getScene().getWindow();
		// Positioning waits for WINDOW_SHOWN so the dialog's width and height are those it has
		// when shown. Each call adds another filter to the dialog's window.
		window.addEventFilter(WindowEvent.WINDOW_SHOWN, e -> {
			dialog.setX(stage.getX() + stage.getWidth() / 2 - dialog.getWidth() / 2);
			dialog.setY(stage.getY() + stage.getHeight() / 2 - dialog.getHeight() / 2);
		});

		return dialog;
	}

	/**
	 * Creates a new JavaFX {@link Alert} instance of the given 'type', 'title' and 'contentText', which is built by
	 * parsing the given 'contentText' for links.
	 * <p>
	 * The resulting automatically-sized dialog is appropriate for short alert messages of the given 'type'.
	 *
	 * @param type        the Alert type
	 * @param title       the Alert dialog title
	 * @param contentText the Alert content text, automatically parsed for links
	 * @return an Alert instance
	 */
	public static Alert createTextFlowAlert(AlertType type, String title, String contentText) {
		return createTextFlowAlert(type, title, contentText, null);
	}

	/**
	 * Creates a new JavaFX {@link Alert} instance of the given 'type', 'title' and 'contentText', which is built by
	 * parsing the given 'contentText' for links.
	 * <p>
	 * The resulting automatically-sized dialog is appropriate for short alert messages of the given 'type'.
	 *
	 * @param type                the Alert type
	 * @param title               the Alert dialog title
	 * @param contentText         the Alert content text, automatically parsed for links
	 * @param positiveButtonStyle the style class for the positive buttons
	 * @return an Alert instance
	 */
	public static Alert createTextFlowAlert(AlertType type, String title, String contentText, String positiveButtonStyle) {
		Alert alert = new Alert(type);
		// The pane's minimum height follows its preferred height, so long text is not cut off.
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(title);
		// A null header removes the header area, leaving only the content.
		alert.setHeaderText(null);
		if (contentText != null) {
			// With null text, the alert keeps its default empty content.
			alert.getDialogPane().setContent(new TextFlow(createTextNodes(contentText).toArray(new Node[0])));
		}

		if (StringUtils.isNotBlank(positiveButtonStyle)) {
			applyButtonStyles(alert, positiveButtonStyle);
		}

		// Done after the content is set so the new TextFlow receives its spacing and children
		// listener.
		setDefaultLineSpacing(alert.getDialogPane());
		return alert;
	}

	/**
	 * Creates a new JavaFX {@link Alert} instance of the given 'type' and 'buttonTypes', and parameterized by the given
	 * 'title', and 'contentText'.
	 * <p>
	 * The resulting automatically-sized dialog is appropriate for short alert messages of the given 'type'.
	 *
	 * @param type        the Alert type
	 * @param title       the Alert dialog title
	 * @param contentText the Alert content text
	 * @param buttonTypes the Alert dialog button types
	 * @return an Alert instance
	 */
	public static Alert createAlert(AlertType type, String title, String contentText, ButtonType ... buttonTypes) {
		return createAlert(type, title, contentText, null, buttonTypes);
	}

	/**
	 * Creates a new JavaFX {@link Alert} instance of the given 'type', 'buttonTypes', and parameterized by the given
	 * 'title', and 'contentText'.
	 * <p>
	 * The resulting automatically-sized dialog is appropriate for short alert messages of the given 'type'.
	 *
	 * @param type                the Alert type
	 * @param title               the Alert dialog title
	 * @param contentText         the Alert content text
	 * @param positiveButtonStyle the style class for the positive buttons
	 * @param buttonTypes         the Alert dialog button types
	 * @return an Alert instance
	 */
	public static Alert createAlert(AlertType type, String title, String contentText, String positiveButtonStyle,
			ButtonType ... buttonTypes) {
		Alert alert = new Alert(type, contentText, buttonTypes);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(title);
		alert.setHeaderText(null);

		if (StringUtils.isNotBlank(positiveButtonStyle)) {
			applyButtonStyles(alert, positiveButtonStyle);
		}

		setDefaultLineSpacing(alert.getDialogPane());
		return alert;
	}

	/**
	 * Creates a new, non-resizable alert showing an indeterminate progress bar below the given 'headerText'.
	 * <p>
	 * If the given 'onCloseCallback' is not null, the dialog gets a "Cancel" button and the callback is invoked when
	 * the dialog is requested to close, otherwise it doesn't have any buttons. If the given 'owner' is not null, it is
	 * set as the owner of the alert.
	 *
	 * @param owner          the alert's owner window
	 * @param headerText     the header text
	 * @param onCloseCallback callback that is invoked if the progress dialog is requested to close
	 * @return an Alert instance
	 */
	public static Alert createProgressAlert(Stage owner, String headerText, Runnable onCloseCallback) {
		ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

		// AlertType.NONE brings no default buttons, so without a callback the dialog has none.
		Alert alert = new Alert(AlertType.NONE);
		if (owner != null) {
			alert.initOwner(owner);
		}
		alert.setResizable(false);
		alert.setHeaderText(headerText);

		alert.getDialogPane().setMinWidth(JavaFxUtil.ALERT_MIN_WIDTH);
		alert.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);

		if (onCloseCallback != null) {
			alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
			// The callback runs on every close request, including the one from the Cancel button.
			alert.setOnCloseRequest(e -> onCloseCallback.run());
		}

		applyButtonStyles(alert);
		setDefaultLineSpacing(alert.getDialogPane());
		return alert;
	}

	/**
	 * Shows an alert window in plain-text style (TextFlow dialogs) with the given parameters and waits for it to be
	 * closed.
	 * <p>
	 * Note that 'stage' can be null, in which case the dialog is not centered on a stage.
	 *
	 * @param type        the AlertType
	 * @param stage       the parent Stage (can be null)
	 * @param title       the dialog title
	 * @param contentText the dialog content text
	 */
	public static void showAlert(AlertType type, Stage stage, String title, String contentText) {
		Alert alert = createTextFlowAlert(type, title, contentText);
		// The type's default buttons are styled. CONFIRMATION is reduced to a single OK first, so
		// there is no negative button left to style.
		switch (type) {
		case ERROR:
			applyButtonStyles(alert, ButtonType.OK, "button--error");
			break;
		case WARNING:
			applyButtonStyles(alert, ButtonType.OK, "button--warning");
			break;
		case CONFIRMATION:
			alert.getButtonTypes().setAll(ButtonType.OK);
			applyButtonStyles(alert, ButtonType.OK, "button--primary");
			break;
		default:
			applyButtonStyles(alert);
			break;
		}

		if (stage != null) {
			// The width limit is 800 px or half the stage width, whichever is larger. For example,
			// a stage of 2000 px allows 1000 px.
			alert.getDialogPane().setMaxWidth(Math.max(800d, stage.getWidth() / 2));
			JavaFxUtil.center(stage, alert).showAndWait();
		} else {
			alert.getDialogPane().setMaxWidth(800d);
			alert.showAndWait();
		}
	}

	/**
	 * Shows the setup error alert window with a generic error message containing the exception.
	 *
	 * @param stage               the owner stage (can be null).
	 * @param sourceFactoryClass  the actual factory checked
	 * @param ex                  the actual exception that tells what went wrong
	 */
	public static void showSetupAlert(Stage stage, Class<? extends MeasurementSourceFactory> sourceFactoryClass, Exception ex) {
		showAlert(Alert.AlertType.ERROR, stage, m_("Error setting up measurement source"),
			m_("Error setting up measurement source: {0}", m_(sourceFactoryClass.getSimpleName())) + "\n\n" + ex);
	}

	/**
	 * Shows the setup error alert window with a localized unknown host message containing the exception message.
	 *
	 * @param stage               the owner stage (can be null).
	 * @param sourceFactoryClass  the actual factory checked
	 * @param ex                  the actual exception that tells what went wrong
	 */
	public static void showSetupAlert(Stage stage, Class<? extends MeasurementSourceFactory> sourceFactoryClass, UnknownHostException ex) {
		showAlert(Alert.AlertType.ERROR, stage, m_("Unknown host!"),
			m_("Error setting up measurement source: {0}", m_(sourceFactoryClass.getSimpleName())) + "\n\n" +
			m_("Unknown host: {0}", ex.getLocalizedMessage()));
	}

	/**
	 * Shows the native library loading error alert window.
	 *
	 * @param stage               the owner stage (can be null).
	 * @param e                   the error
	 */
	public static void showSetupAlert(Stage stage, LinkageError e) {
		showAlert(Alert.AlertType.ERROR, stage, m_("Error loading native library!"),
			e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
	}

	/**
	 * Applies the given style to the positive buttons and the 'button--plain' style to the negative buttons of the
	 * given Alert.
	 *
	 * @param alert               the Alert to tweak the dialog buttons for
	 * @param positiveButtonStyle the style class in the given dialog for positive button types.
	 */
	public static void applyButtonStyles(Alert alert, String positiveButtonStyle) {
		for (ButtonType buttonType : BUTTON_TYPES_POSITIVE) {
			Node button = alert.getDialogPane().lookupButton(buttonType);
			if (button != null) {
				button.getStyleClass().add(positiveButtonStyle);
			}
		}
		for (ButtonType buttonType : BUTTON_TYPES_NEGATIVE) {
			Node button = alert.getDialogPane().lookupButton(buttonType);
			if (button != null) {
				button.getStyleClass().add("button--plain");
			}
		}
	}

	/**
	 * Applies the given style to the button of the given 'positiveType' and the 'button--plain' style to the negative
	 * buttons of the given Alert.
	 *
	 * @param alert               the Alert to tweak the dialog buttons for
	 * @param positiveType        the button type to apply the positive style to
	 * @param positiveButtonStyle the style class for the positive button
	 */
	public static void applyButtonStyles(Alert alert, ButtonType positiveType, String positiveButtonStyle) {
		Node button = alert.getDialogPane().lookupButton(positiveType);
		if (button != null) {
			button.getStyleClass().add(positiveButtonStyle);
		}
		for (ButtonType buttonType : BUTTON_TYPES_NEGATIVE) {
			button = alert.getDialogPane().lookupButton(buttonType);
			if (button != null) {
				button.getStyleClass().add("button--plain");
			}
		}
	}

	/**
	 * Simply calls {@link #applyButtonStyles(javafx.scene.control.Alert, String)} with 'button--primary'.
	 *
	 * @param alert the Alert to tweak the dialog buttons for
	 */
	public static void applyButtonStyles(Alert alert) {
		applyButtonStyles(alert, "button--primary");
	}

	/**
	 * Sets the minimum width of the given 'window' if it is a Stage.
	 *
	 * @param window   the window to update if it is a stage
	 * @param minWidth the preferred minimum width of the stage
	 */
	public static void setWindowMinWidth(Window window, double minWidth) {
		if (window instanceof Stage) {
			((Stage) window).setMinWidth(minWidth);
		}
	}

	/**
	 * Sets the minimum height of the given 'window' if it is a Stage.
	 *
	 * @param window    the window to update if it is a stage
	 * @param minHeight the client-preferred minimum height of the stage
	 */
	public static void setWindowMinHeight(Window window, double minHeight) {
		if (window instanceof Stage) {
			((Stage) window).setMinHeight(minHeight);
		}
	}

	/**
	 * Sets the maximum height of the given 'window' if it is a Stage.
	 *
	 * @param window    the window to update if it is a stage
	 * @param maxHeight the client-preferred maximum height of the stage
	 */
	public static void setWindowMaxHeight(Window window, double maxHeight) {
		if (window instanceof Stage) {
			((Stage) window).setMaxHeight(maxHeight);
		}
	}

	/**
	 * Sets the default icon(s) to the given {@link Stage}.
	 *
	 * @param stage the (primary) stage
	 */
	public static void setIcons(Stage stage) {
		for (int res : ICON_RESOLUTIONS) {
			// For example, a resolution of 16 gives "/images/pelviria16x16.png".
			String iconPath = String.format("/images/pelviria%sx%s.png", res, res);
			try {
				// Each size is loaded on its own, so a failure for one size is logged and the
				// other sizes are still added.
				stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream(iconPath)));
			} catch (Exception ex) {
				log.error("Error loading icon " + iconPath, ex);
			}
		}
	}

	/**
	 * Sets the given 'node's text color to the given 'color', taking and injecting the six-digit (alpha-free RRGGBB) hex
	 * string representation of the color in the "-fx-text-fill" format in its style.
	 *
	 * @param node  a Labeled (Control) node
	 * @param color a color
	 */
	public static void setTextColor(Labeled node, Color color) {
		// Color.toString gives "0x" followed by RRGGBBAA, so characters 2 to 8 are the RGB digits.
		// For example, BLUE gives "0x3366ccff" and then "#3366cc". Opacity is dropped, and any
		// existing inline style on the node is replaced.
		String colorString = "#" + color.toString().substring(2, 8);
		node.setStyle("-fx-text-fill: " + colorString);
	}

	/**
	 * Sets the given 'node's text color to the given 'color', taking and injecting the six-digit (alpha-free RRGGBB) hex
	 * string representation of the color in the "-fx-fill" format in its style.
	 *
	 * @param node  a Text node
	 * @param color a color
	 */
	public static void setTextColor(Text node, Color color) {
		// Same slicing as the Labeled variant. Text nodes take "-fx-fill" where Labeled controls
		// take "-fx-text-fill". The whole inline style is replaced.
		String colorString = "#" + color.toString().substring(2, 8);
		node.setStyle("-fx-fill: " + colorString);
	}

	/**
	 * Loads the SVG Node from the given URL with the default style sheet, the given style class and the given scale.
	 */
	public static SVGImage loadSvg(URL url, String styleClass, double scale) {
		// Load it unscaled when a positive scale is applied to the node below, with line scaling
		LoaderParameters params = new LoaderParameters();
		params.styleSheets = JavaFxController.STYLE_SHEET;
		params.scale = scale > SAFE_SIZE_MINIMUM ? 1D : scale;
		params.scaleLineWidth = true;

		SVGImage svgImage = SVGLoader.load(url, params);
		svgImage.getStyleClass().add("svg-image");
		if (styleClass != null) {
			svgImage.getStyleClass().add(styleClass);
		}
		// Only a positive scale is applied to the node, matching the unit scale passed to the
		// loader above.
		if (scale > SAFE_SIZE_MINIMUM) {
			svgImage.setScaleX(scale);
			svgImage.setScaleY(scale);
		}
		return svgImage;
	}

	/**
	 * Loads the SVG Node from the given URL with the default style sheet and the given style class.
	 */
	public static SVGImage loadSvg(URL url, String styleClass) {
		// -1 is not above SAFE_SIZE_MINIMUM, so it goes to the loader unchanged and the node's
		// scaleX and scaleY stay untouched.
		return loadSvg(url, styleClass, -1D);
	}

	/**
	 * Loads the SVG Node from the given URL with the given scale.
	 */
	public static SVGImage loadSvg(URL url, double scale) {
		return loadSvg(url, null, scale);
	}

	/**
	 * Loads the SVG Node from the given URL with the default style sheet.
	 */
	public static SVGImage loadSvg(URL url) {
		return loadSvg(url, null);
	}

	/**
	 * Binds the given buttons graphic, text, action and tooltip to the given boolean property. When the property is
	 * false, the button's current values are used; the button is only visible while the property is true.
	 *
	 * @param button             the button
	 * @param property           the toggling boolean property
	 * @param image1             if property is true
	 * @param text1              if property is true
	 * @param action1            if property is true
	 * @param tooltip1           if property is true
	 */
	public static void bindButtonToBoolean(Button button, BooleanProperty property,
			Node image1, String text1, EventHandler<ActionEvent> action1, Tooltip tooltip1) {
		// The button's current values are read before binding, because once bound the button's
		// properties follow 'property'. The button is hidden while 'property' is false, so those
		// captured values only show while it is hidden.
		bindButtonToBoolean(button, property, image1, text1, action1, tooltip1,
			button.getGraphic(), button.getText(), button.getOnAction(), button.getTooltip());
		button.visibleProperty().bind(property);
	}

	/**
	 * Binds the given buttons graphic, text, action and tooltip to the given boolean property.
	 *
	 * @param button   the button
	 * @param property the toggling boolean property
	 * @param image1   if property is true
	 * @param text1    if property is true
	 * @param action1  if property is true
	 * @param tooltip1 if property is true
	 * @param image2   if property is false
	 * @param text2    if property is false
	 * @param action2  if property is false
	 * @param tooltip2 if property is false
	 */
	public static void bindButtonToBoolean(Button button, BooleanProperty property,
			Image image1, String text1, EventHandler<ActionEvent> action1, Tooltip tooltip1,
			Image image2, String text2, EventHandler<ActionEvent> action2, Tooltip tooltip2) {
		// Each image gets a single ImageView that is reused every time the button switches state.
		ImageView graphic1 = new ImageView(image1);
		ImageView graphic2 = new ImageView(image2);

		bindButtonToBoolean(button, property, graphic1, text1, action1, tooltip1, graphic2, text2, action2, tooltip2);
	}

	/**
	 * Binds the given buttons graphic, text, action and tooltip to the given boolean property.
	 *
	 * @param button   the button
	 * @param property the toggling boolean property
	 * @param graphic1 if property is true
	 * @param text1    if property is true
	 * @param action1  if property is true
	 * @param tooltip1 if property is true
	 * @param graphic2 if property is false
	 * @param text2    if property is false
	 * @param action2  if property is false
	 * @param tooltip2 if property is false
	 */
	public static void bindButtonToBoolean(Button button, BooleanProperty property,
			Node graphic1, String text1, EventHandler<ActionEvent> action1, Tooltip tooltip1,
			Node graphic2, String text2, EventHandler<ActionEvent> action2, Tooltip tooltip2) {
		// Each binding depends on 'property', so all four values switch together. The graphic,
		// text, tooltip and action can no longer be set directly on the button, because setting a
		// bound property throws.
		button.graphicProperty().bind(Bindings.createObjectBinding(
			() -> property.get() ? graphic1 : graphic2, property));
		button.textProperty().bind(Bindings.createStringBinding(
			() -> property.get() ? text1 : text2, property));
		button.tooltipProperty().bind(Bindings.createObjectBinding(
			() -> property.get() ? tooltip1 : tooltip2, property));
		button.onActionProperty().bind(Bindings.createObjectBinding(
				() -> property.get() ? action1 : action2, property));
	}

	/**
	 * Binds the given 'styleProperty' to a definition of the given CSS 'style' property with the hex value of the
	 * color held by 'colorProperty'.
	 */
	public static void bindStyleToColor(String style, StringProperty styleProperty, ObjectProperty<Color> colorProperty) {
		// Replaces the whole style. For example, "-fx-background-color" with BLUE gives
		// "-fx-background-color: #3366cc".
		styleProperty.bind(Bindings.createStringBinding(
			() -> String.format("%s: #%s", style, colorToHexString(colorProperty.get())), colorProperty));
	}

	/**
	 * If any {@link Toggle} in the given 'toggleGroup' exists having a user data as the given 'userData' value, the
	 * toggle group's selected toggle will be set to that one. If there are several toggles having that user data value,
	 * the first one in the iteration order will be selected. If there is none, no selection takes place.
	 *
	 * @param toggleGroup the toggle group about the prospective selection
	 * @param userData    the user data to select a toggle for
	 */
	public static void selectToggle( ToggleGroup toggleGroup, Object userData ) {
		for( Toggle toggle : toggleGroup.getToggles() ) {
			// 'userData' must not be null. Toggles whose user data is null are simply not matched.
			if( userData.equals(toggle.getUserData()) ) {
				toggleGroup.selectToggle( toggle );
				break;
			}
		}
	}

	/**
	 * Configures all {@link Control} children having tooltips to show their tooltip faster.
	 *
	 * @param parent the parent node
	 */
	public static void configureTooltips(Parent parent) {
		// Only Control nodes are searched, so tooltips installed on other nodes are not changed.
		JavaFxUtil.newRecursiveChildrenStream(parent, Control.class)
				.filter(c -> c.getTooltip() != null)
				.forEach(c -> configureTooltip(c.getTooltip()));
	}

	/**
	 * Configures the given 'tooltip' to show its tooltip faster.
	 *
	 * @param tooltip a tooltip component
	 */
	public static Tooltip configureTooltip(Tooltip tooltip) {
		// 400 ms is shorter than the JavaFX default show delay of one second. Other tooltip
		// timings are left as they are.
		tooltip.setShowDelay(Duration.millis(400));
		return tooltip;
	}

	/**
	 * Converts the unit-of-measurement from {@link com.pelviria.util.model.Unit} to the print {@link Units}.
	 *
	 * @param unit a {@link com.pelviria.util.model.Unit} value
	 * @return a {@link Units} value
	 */
	public static Units toPrintUnit(com.pelviria.util.model.Unit unit) {
		if (com.pelviria.util.model.Unit.MM.equals(unit)) {
			return Units.MM;
		} else if (com.pelviria.util.model.Unit.IN.equals(unit)) {
			return Units.INCH;
		}
		// Only MM and IN map to print units. Any other unit, or null, throws.
		throw new IllegalArgumentException("Not a valid print unit: " + unit);
	}

	private JavaFxUtil() {
		// prevent instantiation
	}

	/**
	 * Creates a {@link Text} component from the given string, recognising leading {@code <b>}, {@code <i>} and
	 * {@code <style ...>} tags (and their closing tags at the end), which are turned into the style of the Text.
	 */
	public static Text createText(String content) {
		Objects.requireNonNull(content, "Null 'content' parameter");
		String style = "";
		// Leading tags are stripped one layer at a time, so nested tags like "<b><i>x</i></b>"
		// collect both styles. Matching ignores case.
		while (content.startsWith(TAG_START)) {
			String previousContent = content;
			// A closing tag is removed only when it ends the whole string.
			if (content.toLowerCase().startsWith(START_BOLD)) {
				style += "-fx-font-weight: bold; ";
				content = content.substring(START_BOLD.length());
				if (content.toLowerCase().endsWith(END_BOLD)) {
					content = content.substring(0, content.length() - END_BOLD.length());
				}
			}
			if (content.toLowerCase().startsWith(START_ITALIC)) {
				style += "-fx-font-style: italic; ";
				content = content.substring(START_ITALIC.length());
				if (content.toLowerCase().endsWith(END_ITALIC)) {
					content = content.substring(0, content.length() - END_ITALIC.length());
				}
			}
			// The text between "<style " and the first '>' is copied into the style as written.
			// For example, "<style -fx-fill: red;>Hi</style>" gives the style "-fx-fill: red;" and
			// the text "Hi".
			if (content.toLowerCase().startsWith(STYLE_START)) {
				int styleEndIndex = content.indexOf(TAG_END);
				// An empty style tag such as "<style >" has no text to take and is left in the
				// content.
				if (styleEndIndex > STYLE_START.length()) {
					style += content.substring(STYLE_START.length(), styleEndIndex);
					content = content.substring(styleEndIndex + TAG_END.length());
					if (content.toLowerCase().endsWith(END_STYLE)) {
						content = content.substring(0, content.length() - END_STYLE.length());
					}
				}
			}
			// Stops when nothing was stripped, so an unsupported tag like "<u>" does not loop
			// forever.
			if (content.equals(previousContent)) {
				// not a supported tag, keep the rest as plain text
				break;
			}
		}

		Text text = new Text(content);
		// Without tags, no inline style is set, so stylesheet rules still apply.
		if (StringUtils.isNotBlank(style)) {
			text.setStyle(style);
		}
		return text;
	}

	/**
	 * Splits the given 'content' into plain text parts and parts enclosed by supported markup tags.
	 * <p>
	 * Supported tags are bold ({@code <b>***</b>}), italic ({@code <i>***</i>}) and styles
	 * ({@code <style %%%%%%%>***</style>}). Splitting stops at the first unsupported or unclosed tag, and the rest is
	 * returned as one part.
	 * <p>
	 * If the content does not have to be split (there is no '&lt;' sign in it), the only returned element is the
	 * 'content' itself.
	 *
	 * @param content the original markup text
	 * @return an appropriately split String array whose elements are either plain text parts or HTML (markup) parts
	 */
	public static String[] splitStyledText(String content) {
		Objects.requireNonNull(content, "Null 'content' parameter");
		// Content without '<' is returned as is, in a one-element array.
		if (!content.contains(TAG_START)) {
			return new String[]{content};
		}

		String lowCaseContent = content.toLowerCase();
		List<String> fragments = new ArrayList<>();

		int endIndex = 0;
		do {
			int startIndex = lowCaseContent.indexOf(TAG_START, endIndex);
			if (startIndex == -1) {
				break;
			}
			if (lowCaseContent.startsWith(START_BOLD, startIndex)) {
				// The first matching closing tag ends the part; nesting the same tag is not
				// tracked.
				int boldEndIndex = lowCaseContent.indexOf(END_BOLD, startIndex + START_BOLD.length());
				// An unclosed tag stops splitting. The text from the previous part's end,
				// including the tag, becomes the final part, so "a <b>b" gives a single element.
				if (boldEndIndex == -1) {
					break;
				}
				// Plain text is added only when there is some between two tagged parts. For
				// example, "x <b>y</b> z" gives "x ", "<b>y</b>" and " z".
				if (startIndex > endIndex) {
					fragments.add(content.substring(endIndex, startIndex));
				}
				endIndex = boldEndIndex + END_BOLD.length();
				fragments.add(content.substring(startIndex, endIndex));
			} else if (lowCaseContent.startsWith(START_ITALIC, startIndex)) {
				int italicEndIndex = lowCaseContent.indexOf(END_ITALIC, startIndex + START_ITALIC.length());
				if (italicEndIndex == -1) {
					break;
				}
				if (startIndex > endIndex) {
					fragments.add(content.substring(endIndex, startIndex));
				}
				endIndex = italicEndIndex + END_ITALIC.length();
				fragments.add(content.substring(startIndex, endIndex));
			} else if (lowCaseContent.startsWith(STYLE_START, startIndex)) {
				int styleEndIndex = lowCaseContent.indexOf(END_STYLE, startIndex + STYLE_START.length());
				if (styleEndIndex == -1) {
					break;
				}
				if (startIndex > endIndex) {
					fragments.add(content.substring(endIndex, startIndex));
				}
				endIndex = styleEndIndex + END_STYLE.length();
				fragments.add(content.substring(startIndex, endIndex));
			} else {
				break;
			}
		} while (endIndex < content.length());

		// Any remaining text, whether plain or after an unsupported tag, forms the last part.
		if (endIndex < content.length()) {
			fragments.add(content.substring(endIndex));
		}

		return fragments.toArray(String[]::new);
	}

	/**
	 * Reselects the previously selected toggle of the given 'toggleGroup' whenever its selection becomes null.
	 *
	 * @param toggleGroup a toggle group instance
	 */
	public static void preventToggleGroupBeingUnselected(ToggleGroup toggleGroup) {
		// Selecting the old toggle again from inside the listener fires it once more with a
		// non-null value, so it does not loop.
		toggleGroup.selectedToggleProperty().addListener((obsVal, oldVal, newVal) -> {
			if (newVal == null) {
				// Recover the old selected toggle
				oldVal.setSelected(true);
			}
		});
	}

	/**
	 * Invokes a supplier in the JavaFX application thread (see {@link Platform#isFxApplicationThread()}) and waits
	 * for the call to complete.
	 *
	 * @param callable the callback to be invoked
	 * @param <T>      the return type of the callback.
	 * @return the return value returned by the callable, or null if it failed or waiting was interrupted.
	 */
	public static <T> T callOnFXThreadAndWait(Supplier<T> callable) {
		// On the FX thread the supplier runs directly; posting it and waiting would block the
		// thread that has to run it.
		if (Platform.isFxApplicationThread()) {
			return callable.get();
		}

		AtomicReference<T> returnHolder = new AtomicReference<>();

		CountDownLatch latch = new CountDownLatch(1);
		// The countdown is in 'finally' so the waiting caller is released even when the supplier
		// throws. In that case the holder stays null.
		Platform.runLater(() -> {
			try {
				returnHolder.set(callable.get());
			} catch (Exception ex) {
				log.error("Exception while invoking supplier in the JavaFX event thread.", ex);
			} finally {
				latch.countDown();
			}
		});

		// If the wait is interrupted, whatever the holder has at that moment is returned, which is
		// null if the supplier has not finished.
		try {
			latch.await();
		} catch (InterruptedException ex) {
			log.error("Thread interrupted while waiting for supplier in the JavaFX event thread.", ex);
		}

		return returnHolder.get();
	}

	/**
	 * Calculates the line spacing based on JavaFX font size and redefines the line spacing of any JavaFX component
	 * present in the specified node, using {@link #LINE_SPACING_FACTOR}. If the node is a {@link javafx.scene.Parent},
	 * every traversed {@link javafx.scene.control.Labeled}, {@link javafx.scene.text.Text} or
	 * {@link javafx.scene.text.TextFlow} node is processed.
	 *
	 * @param node the node to be processed. Does nothing if the node is null.
	 * @see #setLineSpacing(double, Node)
	 */
	public static void setDefaultLineSpacing(Node node) {
		setLineSpacing(LINE_SPACING_FACTOR, node);
	}

	/**
	 * Calculates the line spacing based on JavaFX font size and given multiplication factor, and redefines the line
	 * spacing of any JavaFX component present in the specified node. If the node is a {@link javafx.scene.Parent},
	 * every traversed {@link javafx.scene.control.Labeled}, {@link javafx.scene.text.Text} or
	 * {@link javafx.scene.text.TextFlow} node is processed.
	 * <p>
	 * Bound line spacing properties are left unchanged. A TextFlow uses the font of its first text child and is
	 * updated whenever its children change.
	 *
	 * @param lineSpacing the line spacing factor to use
	 * @param node        the node to be processed. Does nothing if the node is null.
	 */
	public static void setLineSpacing(double lineSpacing, Node node) {
		if (node == null) {
			return;
		}
		// Labeled and TextFlow are both Parents, so they are checked before the generic Parent
		// branch. A Labeled passed in directly does not have its children traversed.
		if (node instanceof Labeled) {
			Labeled labeled = (Labeled) node;
			if (!labeled.lineSpacingProperty().isBound()) {
				// The spacing scales with the font size. For example, LINE_SPACING_FACTOR 0.175
				// with a 12 px font gives 2.1 px. Bound properties are skipped because setting
				// them would throw.
				labeled.setLineSpacing(lineSpacing * labeled.getFont().getSize());
			}
		} else if (node instanceof Text) {
			Text text = (Text) node;
			if (!text.lineSpacingProperty().isBound()) {
				text.setLineSpacing(lineSpacing * text.getFont().getSize());
			}
		} else if (node instanceof TextFlow) {
			updateLineSpacing((TextFlow) node, lineSpacing);
		} else if (node instanceof Parent) {
			// The traversal also reaches nested TextFlows, which each get their own children
			// listener.
			newRecursiveChildrenStream((Parent) node).forEach(n -> {
				if (n instanceof Labeled) {
					Labeled labeled = (Labeled) n;
					if (!labeled.lineSpacingProperty().isBound()) {
						labeled.setLineSpacing(lineSpacing * labeled.getFont().getSize());
					}
				} else if (n instanceof Text) {
					Text text = (Text) n;
					if (!text.lineSpacingProperty().isBound()) {
						text.setLineSpacing(lineSpacing * text.getFont().getSize());
					}
				} else if (n instanceof TextFlow) {
					updateLineSpacing((TextFlow) n, lineSpacing);
				}
			});
		}
	}

	/**
	 * Takes the font size from the first Labeled or Text child only, so mixed font sizes in one
	 * flow all get that child's spacing. A flow with no such child, or with a bound property, is
	 * left unchanged.
	 */
	private static void setLineSpacing(TextFlow flow, double lineSpacing) {
		if (!flow.lineSpacingProperty().isBound()) {
			flow.getChildren()
					.stream()
					.filter(n -> n instanceof Labeled || n instanceof Text)
					.findFirst()
					.ifPresent(n -> {
						if (n instanceof Labeled) {
							flow.setLineSpacing(lineSpacing * ((Labeled) n).getFont().getSize());
						} else if (n instanceof Text) {
							flow.setLineSpacing(lineSpacing * ((Text) n).getFont().getSize());
						}
					});
		}
	}

	@SuppressWarnings("unchecked")
	private static void updateLineSpacing(TextFlow flow, double lineSpacing) {
		// The listener is kept in the node's own properties map under LINE_SPACING_CHILDREN_KEY so
		// a later call can find and remove it. The cast is needed because the map stores plain
		// Objects.
		if (flow.getProperties().containsKey(LINE_SPACING_CHILDREN_KEY)) {
			flow.getChildren().removeListener(
					(ListChangeListener<Node>) flow.getProperties().get(LINE_SPACING_CHILDREN_KEY));
		}
		// Any listener left by an earlier call is removed first, so the flow never has more than
		// one of these listeners. This one recomputes the spacing on every change to the children,
		// using the factor from the latest call.
		ListChangeListener<? super Node> childrenListener = c -> setLineSpacing(flow, lineSpacing);
		flow.getChildren().addListener(childrenListener);
		flow.getProperties().put(LINE_SPACING_CHILDREN_KEY, childrenListener);
		// Applied once now as well, since the listener only reacts to later changes of the
		// children.
		setLineSpacing(flow, lineSpacing);
	}

	/**
	 * Implements a resource bundle that doesn't fail if a string is not found, it returns the searched string if not
	 * found instead of throwing an exception. Allows having default translations delegated to a parent bundle.
	 */
	public static class FailSafeResourceBundle extends ResourceBundle {
		public FailSafeResourceBundle(ResourceBundle parent) {
			setParent(parent);
		}

		/**
		 * Returns the parent's value when it has the key, otherwise the key itself. A lookup
		 * through this bundle therefore never ends in a MissingResourceException. The parent set
		 * in the constructor must not be null.
		 */
		@Override
		protected Object handleGetObject(String key) {
			if (parent.containsKey(key)) {
				return parent.getObject(key);
			}
			// The guard skips building the message when trace logging is off, since this runs for
			// every missing key.
			if (log.isTraceEnabled()) {
				log.trace(String.format("Missing translation for key \"%s\"", key));
			}
			return key;
		}

		@Override
		public Enumeration<String> getKeys() {
			return parent.getKeys();
		}

		@Override
		public boolean containsKey(String key) {
			// Every key counts as present, so callers that check containsKey before reading, such
			// as %key lookups in FXML, accept unknown keys and get the key text back.
			return true;
		}
	}
}
