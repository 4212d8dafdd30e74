/*
 * A ControlsFX popover stacks an optional header, content and footer in a one-column grid, with
 * separators between them, and is built only through its Builder. When it is shown against an
 * owner node, it tries the requested arrow location and then a fixed list of fallbacks, and keeps
 * the first one where the bubble sits on the owner's single screen, does not cover the owner, and
 * points its arrow tip at the owner. Each shown bubble is registered with WindowManager under one
 * shared id, after whatever held that id is unregistered. Anchor offsets and borders are derived
 * from the stroke and drop shadow of the skin's Path, read once and cached. Footer buttons can
 * optionally be kept at equal widths.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.skin.NoTitlePopOverSkin;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Effect;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.shape.Path;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;

public final class PopOverBubble extends PopOver {
	/**
	 * Resolved once when the class loads; macOS gets its own file, which the constructor adds to
	 * the root after JavaFxController.STYLE_SHEET.
	 */
	public static final String POPOVERBUBBLE_STYLE_SHEET = PopOverBubble.class.getResource(SystemUtils.IS_OS_MAC_OSX ? "popoverbubble-mac.css" : "popoverbubble.css").toExternalForm();
	/**
	 * Key used with WindowManager; both show paths unregister whatever window holds it before
	 * registering this bubble, so the previous holder is dropped first.
	 */
	public static final String POPOVERBUBBLE_WINDOW_ID = "POPOVERBUBBLE_WINDOW_ID";
	/**
	 * These bound the section element itself; the init methods add 16 on each side, so the
	 * defaults give sections from 112 to 272 pixels wide.
	 */
	public static final int DEFAULT_MAXIMUM_CONTENT_WIDTH = 240;
	public static final int DEFAULT_MINIMUM_CONTENT_WIDTH = 80;

	/**
	 * Node property holding a button's pref width from before makeSamePrefWidth overwrote it, so a
	 * later pass can restore it before measuring again.
	 */
	private static final String ORIGINAL_PREF_WIDTH_PROPERTY = "original-pref-width";
	/**
	 * Node property flag; when true, makeSamePrefWidth leaves the node out of both measuring and
	 * counting, as the footer's filler pane is.
	 */
	private static final String SKIP_RESIZE_PROPERTY = "skip--resize";

	/**
	 * Equalizes the widths of a pane's children. Flagged children are dropped first. For the
	 * remaining Regions, any stored original pref width is put back, and the largest current
	 * laid-out width is taken, ignoring values outside (-1, Double.MAX_VALUE). If that width times
	 * the number of contributing children is below the pane width, every contributing Region is
	 * pinned to it. Example: widths 50, 70 and 60 in a 300 wide pane give 210 < 300, so all three
	 * become 70; in a 200 wide pane nothing changes.
	 */
	private static void makeSamePrefWidth(Pane pane) {
		final ObservableList<Node> children = pane.getChildren();
		final List<Node> contributingChildren = children.stream().filter(c -> !(Boolean)c.getProperties().getOrDefault(SKIP_RESIZE_PROPERTY, false)).collect(Collectors.toList());

		// The restore in peek runs for each Region because max consumes the whole stream; the
		// value measured is getWidth, the current laid-out width.
		final OptionalDouble optionalMaxWidth = contributingChildren.stream().filter(n -> n instanceof Region).map(n -> (Region)n).peek(r -> {
			final ObservableMap<Object,Object> properties = r.getProperties();
			if(properties.containsKey(ORIGINAL_PREF_WIDTH_PROPERTY)) {
				r.setPrefWidth((Double)properties.get(ORIGINAL_PREF_WIDTH_PROPERTY));
			}
		}).mapToDouble(r -> r.getWidth()).filter(pw -> pw > -1 && pw < Double.MAX_VALUE).max();
		if(optionalMaxWidth.isPresent()) {
			final double maxWidth = optionalMaxWidth.getAsDouble();
			// The count includes contributing children that are not Regions, even though only
			// Regions are measured and resized.
			if(maxWidth * contributingChildren.size() < pane.getWidth()) {
				// The current pref width is recorded before being overwritten; min and max are
				// pinned too, so the grid can neither stretch nor squeeze the buttons.
				contributingChildren.stream().filter(n -> n instanceof Region).map(n -> (Region)n).peek(r -> r.getProperties().put(ORIGINAL_PREF_WIDTH_PROPERTY, r.getPrefWidth())).forEach(r -> {
					r.setPrefWidth(maxWidth);
					r.setMinWidth(maxWidth);
					r.setMaxWidth(maxWidth);
				});
				// Lays the pane out at once so the new sizes apply without waiting for another
				// pass.
				pane.layout();
			}
		}
	}

	/**
	 * The constructor is private, so every bubble starts from here.
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Section wrappers taken from the builder; any may be null, and init, the init methods and the
	 * element getters branch on that to choose rows, separators and grow priorities.
	 */
	private final BorderPane content;
	private final boolean detachedCentered;
	private final BorderPane footer;
	private final BorderPane header;
	/**
	 * Drop-shadow values read from the skin's Path; they stay 0 when the Path's effect is not a
	 * DropShadow.
	 */
	private double effectOffsetX = 0;
	private double effectOffsetY = 0;
	private double effectRadius = 0;
	/**
	 * NaN marks the border data as not yet read; updateBorderData fills all four fields only while
	 * this is NaN and a skin exists.
	 */
	private double strokeWidth = Double.NaN;

	/**
	 * Applies the builder's settings and turns off PopOver's own close button; when closable,
	 * initHeader adds one to the header instead. It then adds the stylesheets and builds the grid
	 * through init. The padding style is only set when an extra is nonzero; otherwise the CSS
	 * decides. Example: extra horizontal 8 and vertical 0 give "-fx-padding: 16.0 24.0 16.0 24.0"
	 * (top, right, bottom, left).
	 */
	private PopOverBubble(Builder builder) {
		this.header = builder.header;
		this.content = builder.content;
		this.footer = builder.footer;
		this.detachedCentered = builder.detachedCentered;

		// Indent and size are fixed at 12; computeXOffset, computeYOffset and the detached shift
		// in showAt read them back.
		setArrowIndent(12);
		setArrowLocation(builder.arrowLocation);
		setArrowSize(12);
		setCloseButtonEnabled(false);
		setCornerRadius(builder.cornerRadius);
		setDetachable(builder.detachable);
		setDetached(builder.detached);
		setHeaderAlwaysVisible(true);
		// Without a callback, no onHidden handler is installed here.
		if(builder.onCloseCallback != null) {
			setOnHidden(e -> builder.onCloseCallback.run());
		}

		getRoot().getStylesheets().addAll(JavaFxController.STYLE_SHEET, POPOVERBUBBLE_STYLE_SHEET);

		init(builder.closable, builder.minimumWidth, builder.maximumWidth);

		if((content != null) && (builder.contentExtraHorizontalPadding != 0 || builder.contentExtraVerticalPadding != 0)) {
			final double hpadding = 16 + builder.contentExtraHorizontalPadding;
			final double vpadding = 16 + builder.contentExtraVerticalPadding;
			content.setStyle("-fx-padding: " + vpadding + " " + hpadding + " " + vpadding + " " + hpadding);
		}
	}

	/**
	 * Each getter returns the first child of its section wrapper, or null when the section was not
	 * built. The builder's element is the wrapper's first child, and the header's close button is
	 * set later, so index 0 is the caller's element.
	 */
	public Node getContentElement() {
		return ((content != null) && !content.getChildren().isEmpty() ? content.getChildren().get(0) : null);
	}

	public Node getFooterElement() {
		return ((footer != null) && !footer.getChildren().isEmpty() ? footer.getChildren().get(0) : null);
	}

	public Node getHeaderElement() {
		return ((header != null) && !header.getChildren().isEmpty() ? header.getChildren().get(0) : null);
	}

	/**
	 * Keeps whatever arrow location is currently set and lets setBestArrowLocation search from
	 * there.
	 */
	public void showAt(Node owner) {
		showAt(owner, getArrowLocation());
	}

	public void showAt(Node owner, ArrowLocation location) {
		// A null location falls back to TOP_CENTER, which is also the builder's default.
		if(location == null) {
			location = ArrowLocation.TOP_CENTER;
		}
		setBestArrowLocation(owner, location);
	}

	public void showAt(Node owner, double anchorX, double anchorY) {
		showAt(owner, ArrowLocation.TOP_CENTER, anchorX, anchorY);
	}

	/**
	 * Shows at a given screen anchor without any fitting check. When the bubble is detached, the
	 * anchor is pushed one arrow size along the arrow's axis and one arrow indent on both axes.
	 * Example with the constructor's 12 and 12, TOP_CENTER and anchor (100, 200): y becomes 200 -
	 * 12 + 12 = 200 and x becomes 112. If WindowManager is locked, nothing is shown.
	 */
	public void showAt(Node owner, ArrowLocation location, double anchorX, double anchorY) {
		final WindowManager wm = WindowManager.get();
		// Unregistering happens before the lock check, so a locked manager still loses the
		// previous registration.
		wm.getWindow(POPOVERBUBBLE_WINDOW_ID).ifPresent(w -> wm.unregister(w));

		if(!wm.isLocked()) {
			if(isDetached()) {
				switch(location) {
				case BOTTOM_LEFT:
				case BOTTOM_CENTER:
				case BOTTOM_RIGHT:
					anchorY += getArrowSize();
					break;
				case TOP_LEFT:
				case TOP_CENTER:
				case TOP_RIGHT:
					anchorY -= getArrowSize();
					break;
				default:
					break;
				}
				switch(location) {
				case LEFT_TOP:
				case LEFT_CENTER:
				case LEFT_BOTTOM:
					anchorX -= getArrowSize();
					break;
				case RIGHT_TOP:
				case RIGHT_CENTER:
				case RIGHT_BOTTOM:
					anchorX += getArrowSize();
					break;
				default:
					break;
				}

				anchorX += getArrowIndent();
				anchorY += getArrowIndent();
			}

			setArrowLocation(location);
			show(owner, anchorX, anchorY);
			wm.register(this, POPOVERBUBBLE_WINDOW_ID);
		}
	}

	/**
	 * updateBorderData casts the skin to NoTitlePopOverSkin to reach its Path, so the border math
	 * depends on this skin type.
	 */
	@Override
	protected Skin<?> createDefaultSkin() {
		return new NoTitlePopOverSkin(this);
	}

	/**
	 * Horizontal distance to the arrow tip for top and bottom arrows, measured from one left
	 * border inside the skin bounds, as isValidLocation adds them; side arrows give 0. With corner
	 * radius 7 and indent and size 12, TOP_LEFT gives 31, TOP_CENTER gives half the content's pref
	 * width, and TOP_RIGHT gives the pref width minus 31, for example 169 for content 200 wide.
	 */
	private double computeXOffset() {
		switch(getArrowLocation()) {
		case LEFT_BOTTOM:
		case LEFT_CENTER:
		case LEFT_TOP:
		case RIGHT_BOTTOM:
		case RIGHT_CENTER:
		case RIGHT_TOP:
		default:
			return 0;
		case BOTTOM_LEFT:
		case TOP_LEFT:
			return getCornerRadius() + getArrowIndent() + getArrowSize();
		case BOTTOM_CENTER:
		case TOP_CENTER:
			return getContentNode().prefWidth(-1)/2.;
		case BOTTOM_RIGHT:
		case TOP_RIGHT:
			return getContentNode().prefWidth(-1) - getArrowIndent() - getCornerRadius() - getArrowSize();
		}
	}

	/**
	 * Vertical counterpart of computeXOffset: top and bottom arrows give 0, the _TOP ones give
	 * radius plus indent plus size, the centered ones give half the content's pref height, and the
	 * _BOTTOM ones give the pref height minus those three.
	 */
	private double computeYOffset() {
		switch(getArrowLocation()) {
		case BOTTOM_CENTER:
		case TOP_CENTER:
		default:
			return 0;
		case LEFT_TOP:
		case RIGHT_TOP:
			return getCornerRadius() + getArrowIndent() + getArrowSize();
		case LEFT_CENTER:
		case RIGHT_CENTER:
			return getContentNode().prefHeight(-1)/2.;
		case LEFT_BOTTOM:
		case RIGHT_BOTTOM:
			return getContentNode().prefHeight(-1) - getArrowIndent() - getCornerRadius() - getArrowSize();
		}
	}

	private double getBorderSize() {
		// From the CSS
		return getStrokeWidth() + getEffectRadius() + getStrokeWidth()/2;
	}

	/**
	 * Each of these getters refreshes the cached data first, so they can be called in any order;
	 * while no skin exists the stroke stays NaN and the effect values stay 0.
	 */
	private double getEffectOffsetX() {
		updateBorderData();
		return effectOffsetX;
	}

	private double getEffectOffsetY() {
		updateBorderData();
		return effectOffsetY;
	}

	private double getEffectRadius() {
		updateBorderData();
		return effectRadius;
	}

	private double getStrokeWidth() {
		updateBorderData();
		return strokeWidth;
	}

	/**
	 * Shift from the owner's top edge to the anchor for bottom arrows. It takes the bottom gap
	 * between skin and content, adds the top difference (negative when the skin starts above the
	 * content), then removes the part of the shadow radius not covered by its Y offset, and
	 * finally the arrow size and 1.25 stroke widths. It relies on the bubble already being shown,
	 * so both nodes have screen bounds.
	 */
	private double getBottomOffset() {
		final Bounds sBounds = getSkin().getNode().localToScreen(getSkin().getNode().getBoundsInLocal());
		final Bounds cBounds = getContentNode().localToScreen(getContentNode().getBoundsInLocal());
		double offset = sBounds.getMaxY() - cBounds.getMaxY() + (sBounds.getMinY() - cBounds.getMinY());
		if(getEffectRadius() > getEffectOffsetY()) {
			offset -= getEffectRadius() - getEffectOffsetY();
		}
		return offset - (getArrowSize() + 5./4*getStrokeWidth());
	}

	/**
	 * Top and left arrows only nudge the anchor by three quarters of a stroke; unlike the bottom
	 * and right cases, nothing of the shown skin is measured.
	 */
	private double getTopOffset() {
		return 3./4*getStrokeWidth();
	}

	/**
	 * Horizontal counterpart of getBottomOffset for right arrows, built from the left and right
	 * gaps and the shadow's X offset.
	 */
	private double getRightOffset() {
		final Bounds sBounds = getSkin().getNode().localToScreen(getSkin().getNode().getBoundsInLocal());
		final Bounds cBounds = getContentNode().localToScreen(getContentNode().getBoundsInLocal());
		double offset = sBounds.getMaxX() - cBounds.getMaxX() + (sBounds.getMinX() - cBounds.getMinX());
		if(getEffectRadius() > getEffectOffsetX()) {
			offset -= getEffectRadius() - getEffectOffsetX();
		}
		return offset - (getArrowSize() + 5./4*getStrokeWidth());
	}

	private double getLeftOffset() {
		return 3./4*getStrokeWidth();
	}

	/**
	 * Each border is the space between the skin bounds and the drawn bubble on one side: the
	 * shared border size shifted by the shadow offset toward the side it points at, floored at 0,
	 * plus one stroke. Example: stroke 1, radius 10 and offset X 2 give a border size of 11.5, so
	 * the left border is 10.5 and the right is 14.5.
	 */
	private double getBottomBorder() {
		return Math.max(0, getBorderSize() + getEffectOffsetY()) + getStrokeWidth();
	}

	private double getTopBorder() {
		return Math.max(0, getBorderSize() - getEffectOffsetY()) + getStrokeWidth();
	}

	private double getLeftBorder() {
		return Math.max(0, getBorderSize() - getEffectOffsetX()) + getStrokeWidth();
	}

	private double getRightBorder() {
		return Math.max(0, getBorderSize() + getEffectOffsetX()) + getStrokeWidth();
	}

	/**
	 * Reads the stroke and shadow from the skin's Path once. applyCss is forced first so the
	 * stylesheet values are in place even before a layout pass. While the skin is missing nothing
	 * is stored and the next call retries; once strokeWidth is set, later style changes are not
	 * picked up.
	 */
	private void updateBorderData() {
		if(Double.isNaN(strokeWidth)) {
			final NoTitlePopOverSkin skin = (NoTitlePopOverSkin)getSkin();
			if(skin != null) {
				final Path path = skin.getPath();
				path.applyCss();
				final Effect effect = path.getEffect();
				if(effect instanceof DropShadow) {
					effectOffsetX = ((DropShadow)effect).getOffsetX();
					effectOffsetY = ((DropShadow)effect).getOffsetY();
					effectRadius = ((DropShadow)effect).getRadius();
				}
				strokeWidth = path.getStrokeWidth();
			}
		}
	}

	/**
	 * Fallback order for setBestArrowLocation: the other two positions on the same side, then the
	 * opposite side starting at its center, then the two remaining sides. The requested location
	 * itself never appears. An unlisted value yields an empty list, so the request is kept.
	 */
	private List<ArrowLocation> getTestLocations(ArrowLocation location) {
		switch(location) {
		case BOTTOM_CENTER:
			return List.of(
					ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM
					);
		case BOTTOM_LEFT:
			return List.of(
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_RIGHT,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.RIGHT_BOTTOM, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_CENTER
					);
		case BOTTOM_RIGHT:
			return List.of(
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM
					);
		case TOP_CENTER:
			return List.of(
					ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM
					);
		case TOP_LEFT:
			return List.of(
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM
					);
		case TOP_RIGHT:
			return List.of(
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM
					);
		case LEFT_BOTTOM:
			return List.of(
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT
					);
		case LEFT_CENTER:
			return List.of(
					ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT
					);
		case LEFT_TOP:
			return List.of(
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT
					);
		case RIGHT_BOTTOM:
			return List.of(
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_TOP,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT
					);
		case RIGHT_CENTER:
			return List.of(
					ArrowLocation.RIGHT_TOP, ArrowLocation.RIGHT_BOTTOM,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT
					);
		case RIGHT_TOP:
			return List.of(
					ArrowLocation.RIGHT_CENTER, ArrowLocation.RIGHT_BOTTOM,
					ArrowLocation.LEFT_CENTER, ArrowLocation.LEFT_TOP, ArrowLocation.LEFT_BOTTOM,
					ArrowLocation.TOP_CENTER, ArrowLocation.TOP_LEFT, ArrowLocation.TOP_RIGHT,
					ArrowLocation.BOTTOM_CENTER, ArrowLocation.BOTTOM_LEFT, ArrowLocation.BOTTOM_RIGHT
					);
		default:
			return List.of();
		}
	}

	/**
	 * Builds the grid that becomes the content node. Header, content and footer must be added in
	 * this order, because each init method appends RowConstraints, and the n-th constraint only
	 * matches row n if earlier rows came first. Rows run header 0, separator 1, content 2,
	 * separator 3, footer 4, shifting up when a section is missing.
	 */
	private void init(boolean closable, double minimumWidth, double maximumWidth) {
		// The single column fills and grows, so every section spans the full bubble width.
		final ColumnConstraints hConstraints = new ColumnConstraints();
		hConstraints.setFillWidth(true);
		hConstraints.setHalignment(HPos.LEFT);
		hConstraints.setHgrow(Priority.ALWAYS);
		hConstraints.setMaxWidth(Double.MAX_VALUE);

		final GridPane mainContainer = new GridPane();
		mainContainer.setId("popoverContainer");
		mainContainer.getColumnConstraints().add(hConstraints);

		if(header != null) {
			initHeader(minimumWidth, maximumWidth, closable, mainContainer);
		}

		if(content != null) {
			initContent(minimumWidth, maximumWidth, mainContainer);
		}

		if(footer != null) {
			initFooter(minimumWidth, maximumWidth, mainContainer);
		}

		JavaFxUtil.setDefaultLineSpacing(mainContainer);

		setContentNode(mainContainer);
	}

	/**
	 * The content gets a width range of the builder's min and max plus 16 on each side. Its row
	 * always grows, so extra height goes to the content. A separator row follows only when a
	 * footer comes after it.
	 */
	private void initContent(double minimumWidth, double maximumWidth, GridPane mainContainer) {
		final boolean hasHeader = header != null;
		final boolean hasFooter = footer != null;

		content.setId("popoverContent");
		content.setMinWidth(16 + minimumWidth + 16);
		content.setMaxWidth(16 + maximumWidth + 16);
		// Row 2 follows a header and its separator; otherwise the content takes row 0.
		GridPane.setConstraints(content, 0, hasHeader ? 2 : 0);

		RowConstraints vConstraints = new RowConstraints();
		vConstraints.setFillHeight(true);
		vConstraints.setValignment(VPos.CENTER);
		vConstraints.setVgrow(Priority.ALWAYS);
		mainContainer.getRowConstraints().add(vConstraints);
		mainContainer.getChildren().add(content);

		if(hasFooter) {
			final Separator separator = new Separator(Orientation.HORIZONTAL);
			separator.setId("popoverContentSeparator");
			GridPane.setConstraints(separator, 0, hasHeader ? 3 : 1);
			vConstraints = new RowConstraints();
			vConstraints.setVgrow(Priority.NEVER);
			mainContainer.getRowConstraints().add(vConstraints);
			mainContainer.getChildren().add(separator);
		}
	}

	/**
	 * The footer's row depends on what precedes it: 0 when it stands alone, 4 after both header
	 * and content, and 2 after one of them and its separator. It grows only when it is the sole
	 * section.
	 */
	private void initFooter(double minimumWidth, double maximumWidth, GridPane mainContainer) {
		final boolean hasHeader = header != null;
		final boolean hasContent = content != null;
		final boolean footerOnly = !hasHeader && !hasContent;

		footer.setId("popoverFooter");
		footer.setMinWidth(16 + minimumWidth + 16);
		footer.setMaxWidth(16 + maximumWidth + 16);
		GridPane.setConstraints(footer, 0, footerOnly ? 0 : (hasHeader && hasContent ? 4 : 2));

		RowConstraints vConstraints = new RowConstraints();
		vConstraints.setFillHeight(true);
		vConstraints.setValignment(VPos.CENTER);
		vConstraints.setVgrow(footerOnly ? Priority.ALWAYS : Priority.NEVER);
		// Here the child is added before its constraints; only the order of the constraint list
		// matters for matching rows.
		mainContainer.getChildren().add(footer);
		mainContainer.getRowConstraints().add(vConstraints);
	}

	/**
	 * The header is always row 0 and grows only when it is the only section; otherwise a separator
	 * takes row 1. When closable, a button that hides the bubble is set on the header's right, so
	 * a bubble with no header gets no close button at all.
	 */
	private void initHeader(double minimumWidth, double maximumWidth, boolean closable, GridPane mainContainer) {
		header.setId("popoverHeader");
		header.setMinWidth(16 + minimumWidth + 16);
		header.setMaxWidth(16 + maximumWidth + 16);
		GridPane.setConstraints(header, 0, 0);

		final boolean headerOnly = (content == null) && (footer == null);
		RowConstraints vConstraints;
		vConstraints = new RowConstraints();
		vConstraints.setFillHeight(true);
		vConstraints.setValignment(VPos.CENTER);
		vConstraints.setVgrow(headerOnly ? Priority.ALWAYS : Priority.NEVER);
		mainContainer.getRowConstraints().add(vConstraints);
		mainContainer.getChildren().add(header);

		if(!headerOnly) {
			final Separator separator = new Separator(Orientation.HORIZONTAL);
			separator.setId("popoverHeaderSeparator");
			GridPane.setConstraints(separator, 0, 1);
			vConstraints = new RowConstraints();
			vConstraints.setVgrow(Priority.NEVER);
			mainContainer.getRowConstraints().add(vConstraints);
			mainContainer.getChildren().add(separator);
		}

		if(closable) {
			final Button closeButton = new Button(null, Icon.CLOSE.load());
			closeButton.setId("popoverCloseButton");
			closeButton.setOnAction(e -> hide());
			BorderPane.setMargin(closeButton, new Insets(0, 0, 0, 4));
			header.setRight(closeButton);
		}
	}

	/**
	 * Tests a candidate by actually moving the bubble there through offsetShow, so the bubble is
	 * left shown at the last tested location. A candidate is rejected when owner or bubble lies on
	 * no screen or on several, when they sit on different screens, or when the content intersects
	 * the owner. Otherwise the arrow tip is located from the skin bounds, the borders and
	 * computeXOffset or computeYOffset. It must fall within the owner's span along that side and
	 * at or beyond the owner's facing edge.
	 */
	private boolean isValidLocation(ArrowLocation location, Node owner) {
		if(owner == null) {
			return false;
		}
		setArrowLocation(location);
		offsetShow(owner);

		final Bounds oBounds = owner.localToScreen(owner.getBoundsInLocal());
		final ObservableList<Screen> oScreens = Screen.getScreensForRectangle(oBounds.getMinX(), oBounds.getMinY(), oBounds.getWidth(), oBounds.getHeight());
		// An owner spanning several screens fails every candidate, so setBestArrowLocation keeps
		// the requested location.
		if(oScreens.isEmpty() || oScreens.size() > 1) {
			return false;
		}

		final Bounds pBounds = getSkin().getNode().localToScreen(getSkin().getNode().getBoundsInLocal());
		final ObservableList<Screen> pScreens = Screen.getScreensForRectangle(pBounds.getMinX(), pBounds.getMinY(), pBounds.getWidth(), pBounds.getHeight());
		if(pScreens.isEmpty() || pScreens.size() > 1) {
			return false;
		}

		if(!Objects.equals(oScreens.get(0), pScreens.get(0))) {
			return false;
		}

		final Bounds cBounds = getContentNode().localToScreen(getContentNode().getBoundsInLocal());
		if(cBounds.intersects(oBounds)) {
			return false;
		}

		switch(location) {
		// Bottom arrow: the bubble sits above the owner, so the tip must lie within the owner
		// horizontally and no lower than its top edge.
		case BOTTOM_LEFT:
		case BOTTOM_CENTER:
		case BOTTOM_RIGHT:
		{
			final double x = pBounds.getMinX() + computeXOffset() + getLeftBorder();
			final double y = pBounds.getMaxY() - getBottomBorder();
			return ((x >= oBounds.getMinX()) && (x <= oBounds.getMaxX())) && ((y <= oBounds.getMinY()));
		}
		// Top arrow: the bubble sits below the owner, so the tip must be at or under the owner's
		// bottom edge.
		case TOP_LEFT:
		case TOP_CENTER:
		case TOP_RIGHT:
		{
			final double x = pBounds.getMinX() + computeXOffset() + getLeftBorder();
			final double y = pBounds.getMinY() + getTopBorder();
			return ((x >= oBounds.getMinX()) && (x <= oBounds.getMaxX())) && ((y >= oBounds.getMaxY()));
		}
		case LEFT_TOP:
		case LEFT_CENTER:
		case LEFT_BOTTOM:
		{
			final double x = pBounds.getMaxX() + getLeftBorder();
			final double y = pBounds.getMinY() + computeYOffset() + getTopBorder();
			return ((y >= oBounds.getMinY()) && (y <= oBounds.getMaxY())) && ((x >= oBounds.getMaxX()));
		}
		case RIGHT_TOP:
		case RIGHT_CENTER:
		case RIGHT_BOTTOM:
		{
			final double x = pBounds.getMaxX() - getRightBorder();
			final double y = pBounds.getMinY() + computeYOffset() + getTopBorder();
			return ((y >= oBounds.getMinY()) && (y <= oBounds.getMaxY())) && ((x <= oBounds.getMinX()));
		}
		// Any other location is accepted without a geometric check.
		default:
			return true;
		}
	}

	/**
	 * Shows the bubble anchored at the midpoint of the owner edge the arrow faces, plus that
	 * side's offset: the top edge for bottom arrows, the bottom edge for top arrows, the right
	 * edge for left arrows, and the left edge for right arrows. The detached flag read at entry is
	 * restored in finally, so showing leaves it unchanged, even when a call throws.
	 */
	private void offsetShow(Node owner) {
		Objects.requireNonNull(owner);
		final boolean detached = isDetached();
		try {
			final Bounds ownerBounds = owner.localToScreen(owner.getBoundsInLocal());
			switch(getArrowLocation()) {
			case BOTTOM_LEFT:
			case BOTTOM_CENTER:
			case BOTTOM_RIGHT:
				show(owner, ownerBounds.getMinX() + (ownerBounds.getWidth()/2.), ownerBounds.getMinY() + getBottomOffset());
				break;
			case TOP_LEFT:
			case TOP_CENTER:
			case TOP_RIGHT:
				show(owner, ownerBounds.getMinX() + (ownerBounds.getWidth()/2.), ownerBounds.getMaxY() + getTopOffset());
				break;
			case LEFT_TOP:
			case LEFT_CENTER:
			case LEFT_BOTTOM:
				show(owner, ownerBounds.getMaxX() + getLeftOffset(), ownerBounds.getMinY() + (ownerBounds.getHeight()/2.));
				break;
			case RIGHT_TOP:
			case RIGHT_CENTER:
			case RIGHT_BOTTOM:
				show(owner, ownerBounds.getMinX() + getRightOffset(), ownerBounds.getMinY() + (ownerBounds.getHeight()/2.));
				break;
			default:
				break;
			}
		} finally {
			setDetached(detached);
		}
	}

	/**
	 * Attached bubbles keep the requested location if it fits; otherwise the first fitting
	 * fallback wins, or the request stays when none fits. Detached bubbles skip the search.
	 * Testing moves the bubble, so offsetShow runs again at the chosen location before
	 * registration.
	 */
	private void setBestArrowLocation(Node owner, ArrowLocation location) {
		show(owner); // Shows once so that the skin exists before locations are checked
		if(!isDetached() && !isValidLocation(location, owner)) {
			location = getTestLocations(location).stream().filter(l -> isValidLocation(l, owner)).findFirst().orElse(location);
		}

		final WindowManager wm = WindowManager.get();
		wm.getWindow(POPOVERBUBBLE_WINDOW_ID).ifPresent(w -> wm.unregister(w));
		if(!wm.isLocked()) {
			setArrowLocation(location);
			offsetShow(owner);

			// Centers the content on the owner's center. Example: owner center (500, 300), content
			// 200 by 100, and left and top borders of 10.5 give the anchor (389.5, 239.5).
			if(isDetached() && detachedCentered) {
				final Bounds ownerBounds = owner.getBoundsInLocal();
				final Point2D ownerCenter = owner.localToScreen(ownerBounds.getCenterX(), ownerBounds.getCenterY());
				final Bounds contentBounds = getContentNode().getBoundsInParent();
				setAnchorX(ownerCenter.getX() - getLeftBorder()  - contentBounds.getWidth()/2.);
				setAnchorY(ownerCenter.getY() - getTopBorder() - contentBounds.getHeight()/2.);
			}

			wm.register(this, POPOVERBUBBLE_WINDOW_ID);
		}
	}

	/**
	 * Collects settings for the private constructor, returning itself for chaining. For each
	 * section, the last call that supplies an element wins; calls with null or empty input leave
	 * the earlier value in place.
	 */
	public static class Builder {
		/**
		 * Defaults: top-center arrow, closable, detachable but not detached, corner radius 7,
		 * content width 80 to 240.
		 */
		private ArrowLocation arrowLocation = ArrowLocation.TOP_CENTER;
		private boolean closable = true;
		private BorderPane content = null;
		private double contentExtraHorizontalPadding = 0;
		private double contentExtraVerticalPadding = 0;
		private double cornerRadius = 7.0;
		private boolean detachable = true;
		private boolean detached = false;
		private boolean detachedCentered = false;
		private BorderPane footer = null;
		private BorderPane header = null;
		private double maximumWidth = DEFAULT_MAXIMUM_CONTENT_WIDTH;
		private double minimumWidth = DEFAULT_MINIMUM_CONTENT_WIDTH;
		private Runnable onCloseCallback = null;

		public PopOverBubble build() {
			return new PopOverBubble(this);
		}

		/**
		 * Sets the location of the arrow of the popover.
		 *
		 * @param location the location of the arrow of the popover
		 */
		public Builder arrowLocation(ArrowLocation location) {
			// A null location is ignored, keeping the previous one.
			if(location != null) {
				this.arrowLocation = location;
			}
			return this;
		}

		/**
		 * Sets whether or not the popover can be closed by the user.
		 *
		 * @param closable whether or not the popover can be closed by the user
		 */
		public Builder closable(boolean closable) {
			this.closable = closable;
			return this;
		}

		/**
		 * Sets the radius of the corners of the rectangular content of the popover.
		 *
		 * @param cornerRadius the radius of the corners of the rectangular content of the popover
		 */
		public Builder cornerRadius(double cornerRadius) {
			this.cornerRadius = cornerRadius;
			return this;
		}

		/**
		 * Sets whether or not the popover is detachable.
		 *
		 * @param detachable whether or not the popover is detachable
		 */
		public Builder detachable(boolean detachable) {
			this.detachable = detachable;
			return this;
		}

		/**
		 * Sets whether or not the popover is detached from its owner.
		 *
		 * @param detached whether or not the popover is detached from its owner
		 */
		public Builder detached(boolean detached) {
			this.detached = detached;
			return this;
		}

		/**
		 * Sets whether or not the detached popover is centered over its owner.
		 *
		 * @param centered whether or not the detached popover is centered over its owner
		 */
		public Builder detachedCentered(boolean centered) {
			this.detachedCentered = centered;
			return this;
		}

		/**
		 * Sets the content maximum width.
		 *
		 * @param maximumWidth the content maximum width
		 */
		public Builder maximumWidth(double maximumWidth) {
			this.maximumWidth = maximumWidth;
			return this;
		}

		/**
		 * Sets the content minimum width.
		 *
		 * @param minimumWidth the content minimum width
		 */
		public Builder minimumWidth(double minimumWidth) {
			this.minimumWidth = minimumWidth;
			return this;
		}

		/**
		 * Sets the action to perform when the popover is closed.
		 *
		 * @param callback the action to perform when the popover is closed
		 */
		public Builder onClose(Runnable callback) {
			this.onCloseCallback = callback;
			return this;
		}

		/**
		 * A single node goes straight into a BorderPane; the other overloads wrap their nodes in a
		 * TextFlow first.
		 */
		public Builder withContent(Node contentElement) {
			if(contentElement != null) {
				this.content = new BorderPane(contentElement);
			}
			return this;
		}

		/**
		 * Several nodes flow as inline text in one TextFlow; an empty array changes nothing.
		 */
		public Builder withContent(Node... content) {
			if(content.length > 0) {
				final TextFlow popoverContentTextFlow = new TextFlow(content);
				popoverContentTextFlow.setId("popoverContentTextFlow");
				return withContent(popoverContentTextFlow);
			} else {
				return this;
			}
		}

		/**
		 * Even a one-element collection takes the TextFlow path, unlike withContent(Node).
		 */
		public Builder withContent(Collection<Node> content) {
			if((content != null) && !content.isEmpty()) {
				return withContent(content.toArray(Node[]::new));
			} else {
				return this;
			}
		}

		public Builder withContent(List<String> content) {
			if((content != null) && !content.isEmpty()) {
				return withContent(content.toArray(String[]::new));
			} else {
				return this;
			}
		}

		/**
		 * Each string is cut by JavaFxUtil.splitStyledText, and each piece becomes a node from
		 * JavaFxUtil.createText; all pieces of all strings join one TextFlow in order.
		 */
		public Builder withContent(String... content) {
			if(content.length > 0) {
				return withContent(Stream.of(content).flatMap(t -> Stream.of(JavaFxUtil.splitStyledText(t))).map(t -> JavaFxUtil.createText(t)).toArray(Node[]::new));
			} else {
				return this;
			}
		}

		/**
		 * Extras are added to the base 16 on both opposite sides, and they only take effect when
		 * nonzero.
		 */
		public Builder withContentExtraHorizontalPadding(double contentExtraHorizontalPadding) {
			this.contentExtraHorizontalPadding = contentExtraHorizontalPadding;
			return this;
		}

		public Builder withContentExtraVerticalPadding(double contentExtraVerticalPadding) {
			this.contentExtraVerticalPadding = contentExtraVerticalPadding;
			return this;
		}

		public Builder withContentExtraPadding(double contentExtraHorizontalPadding, double contentExtraVerticalPadding) {
			this.contentExtraHorizontalPadding = contentExtraHorizontalPadding;
			this.contentExtraVerticalPadding = contentExtraVerticalPadding;
			return this;
		}

		public Builder withFooter(Node footerElement) {
			if(footerElement != null) {
				this.footer = new BorderPane(footerElement);
			}
			return this;
		}

		/**
		 * Each action becomes a button through ActionBuilder.from, with its text shown or hidden
		 * per side; a null collection stays null, which the button overload treats as empty.
		 */
		public Builder withFooter(Collection<? extends Action> leftActions, boolean leftShowText, Collection<? extends Action> rightActions, boolean rightShowText, boolean uniformSize) {
			return withFooter(
					leftActions != null ? leftActions.stream().map(a -> ActionBuilder.from(a, leftShowText ? ActionUtils.ActionTextBehavior.SHOW : ActionUtils.ActionTextBehavior.HIDE)).collect(Collectors.toList()) : null,
					rightActions != null ? rightActions.stream().map(a -> ActionBuilder.from(a, rightShowText ? ActionUtils.ActionTextBehavior.SHOW : ActionUtils.ActionTextBehavior.HIDE)).collect(Collectors.toList()) : null,
					uniformSize);
		}

		/**
		 * Lays the buttons in one grid row: left buttons from column 0, then a filler column that
		 * grows to push the rest right, then the right buttons reversed, so the first one given
		 * ends up rightmost. Example: left [A] and right [X, Y] give A 0, filler 1, Y 2, X 3. If
		 * both collections are null or empty, no footer is set.
		 */
		public Builder withFooter(Collection<? extends Button> leftButtons, Collection<? extends Button> rightButtons, boolean uniformSize) {
			if(((leftButtons != null) && !leftButtons.isEmpty()) || ((rightButtons != null) && !rightButtons.isEmpty())) {
				int column = 0;
				final GridPane popoverFooterButtonsPane = new GridPane();
				popoverFooterButtonsPane.setId("popoverFooterButtonsPane");
				if((leftButtons != null) && !leftButtons.isEmpty()) {
					for(final Button b : leftButtons) {
						b.setMinWidth(32);
						GridPane.setConstraints(b, column++, 0, 1, 1, HPos.LEFT, VPos.CENTER, Priority.NEVER, Priority.NEVER);
						popoverFooterButtonsPane.getChildren().add(b);
					}
				}
				final Pane filler = new Pane();
				// The flag keeps the filler out of makeSamePrefWidth's measuring and counting.
				filler.getProperties().put(SKIP_RESIZE_PROPERTY, true);
				GridPane.setConstraints(filler, column++, 0, 1, 1, HPos.CENTER, VPos.CENTER, Priority.ALWAYS, Priority.NEVER);
				popoverFooterButtonsPane.getChildren().add(filler);
				if((rightButtons != null) && !rightButtons.isEmpty()) {
					final List<Button> rightList = new ArrayList<>(rightButtons);
					Collections.reverse(rightList);
					for(final Button b : rightList) {
						b.setMinWidth(32);
						GridPane.setConstraints(b, column++, 0, 1, 1, HPos.RIGHT, VPos.CENTER, Priority.NEVER, Priority.NEVER);
						popoverFooterButtonsPane.getChildren().add(b);
					}
				}
				if(uniformSize) {
					// Each width change defers the equalizing with runLater, so it runs after the
					// current change is handled; makeSamePrefWidth itself resizes children and
					// lays the pane out again.
					popoverFooterButtonsPane.widthProperty().addListener((ChangeListener<Number>)(observable, oldValue, newValue) -> Platform.runLater(() -> PopOverBubble.makeSamePrefWidth(popoverFooterButtonsPane)));
				}
				return withFooter(popoverFooterButtonsPane);
			} else {
				return this;
			}
		}

		public Builder withHeader(String header) {
			return withHeader(header, null);
		}

		public Builder withHeader(Node headerElement) {
			return withHeader(headerElement, false);
		}

		/**
		 * Centered puts the element in the BorderPane center, otherwise on the left; the right
		 * slot is left for initHeader's close button.
		 */
		public Builder withHeader(Node headerElement, boolean centered) {
			if(headerElement != null) {
				this.header = new BorderPane();
				if(centered) {
					this.header.setCenter(headerElement);
				} else {
					this.header.setLeft(headerElement);
				}
			}
			return this;
		}

		/**
		 * Blank or null text sets no header, even when a graphic is given. A graphic is wrapped
		 * with 4 pixels of padding on all sides; without one, the label gets 4 pixels above and
		 * below instead.
		 */
		public Builder withHeader(String header, Node graphics) {
			if(StringUtils.isNotBlank(header)) {
				if(Objects.nonNull(graphics)) {
					graphics = new BorderPane(graphics);
					((BorderPane)graphics).setPadding(new Insets(4));
				}
				final Label headerLabel = new Label(header, graphics);
				headerLabel.setId("popoverHeaderLabel");
				if(Objects.isNull(graphics)) {
					headerLabel.setPadding(new Insets(4, 0, 4, 0));
				}
				return withHeader(headerLabel);
			} else {
				return this;
			}
		}
	}
}
