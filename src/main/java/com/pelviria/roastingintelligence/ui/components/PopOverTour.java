package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver.ArrowLocation;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A guided sequence of pop-over pages shown one after another, each anchored to an owner node or
 * centred when detached. Pages are shown in the order they were added, and the header numbers them
 * from 1. Owners can be given when a page is added, or resolved from node properties by
 * show(Parent).
 */
public class PopOverTour {

	/**
	 * The property key used for checking whether a {@link Node} is part of this 
	 * tour, by means of an ID. 
	 */
	public static final String ID_PROPERTY = "tour-identifier";

	/**
	 * The property key used for checking whether a {@link Node} is part of this 
	 * tour, by means of page ID-s (the values separated by a comma).
	 */
	public static final String PAGE_PROPERTY = "page-identifier";
	
	/**
	 * The footer actions get these IDs so the Next, Previous and Restart controls can be located
	 * by ID.
	 */
	public static final String NEXT_BUTTON_ID = "next-button";
	
	public static final String PREVIOUS_BUTTON_ID = "previous-button";
	
	public static final String RESTART_BUTTON_ID = "restart-button";
	
	private static final Log LOGGER = LogFactory.getLog(PopOverTour.class);
	
	
	/**
	 * @param node the given {@link Node}.
	 * @return the ID, if any, attached to the given {@link Node}, 
	 * which is associated with the current tour.
	 * 
	 * @see PopOverTour#setId(Node, String)
	 * @see PopOverTour#setPage(Node, String)
	 * @see PopOverTour#getPage(Node)
	 */
	public static String getId(final Node node) {
		Objects.requireNonNull(node, "Null 'node' parameter");
		final Map<Object, Object> properties = node.getProperties();
		// A value stored under this key that is not a String makes this cast throw
		// ClassCastException.
		return (String) properties.get(ID_PROPERTY);
	}
	
	/**
	 * @param node the given {@link Node}.
	 * @return the IDs of the pages, if any, attached to the given {@link Node}, 
	 * which are associated with the current tour.
	 * 
	 * @see PopOverTour#setId(Node, String)
	 * @see PopOverTour#setPage(Node, String)
	 * @see PopOverTour#getId(Node)
	 */
	public static String getPage(final Node node) {
		Objects.requireNonNull(node, "Null 'node' parameter");
		final Map<Object, Object> properties = node.getProperties();
		return (String) properties.get(PAGE_PROPERTY);
	}

	/**
	 * Attach an ID to the given {@link Node}, which is then associated
	 * with the current tour.
	 * @param node the given node.
	 * @param identifier the ID property value. If {@code null} or blank 
	 * it will be set to {@code null}.
	 * 
	 * @see #getId(Node)
	 * @see #setPage(Node, String)
	 */
	public static void setId(final Node node, final String identifier) {
		// A blank or null identifier is stored as null, so such a node never matches any tour in
		// show(Parent).
		Objects.requireNonNull(node, "Null 'node' parameter")
			.getProperties()
			.put(ID_PROPERTY, StringUtils.defaultIfBlank(identifier, null));
	}
	
	/**
	 * Attach one or more IDs (separated by comma) of the pages with which the given {@link Node}, is
	 * associated within the current {@link PopOverTour}.
	 * @param node the given node.
	 * @param identifier the IDs property value (separated by comma). If {@code null} or blank
	 * it will be set to {@code null}.
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 */
	public static void setPage(final Node node, final String identifier) {
		// A blank or null value is stored as null, and show(Parent) skips nodes whose page value
		// is blank.
		Objects.requireNonNull(node, "Null 'node' parameter")
			.getProperties()
			.put(PAGE_PROPERTY, StringUtils.defaultIfBlank(identifier, null));
	}
	
	/**
	 * Validate.notBlank throws NullPointerException for null and IllegalArgumentException for
	 * empty or whitespace-only input, and returns the ID unchanged.
	 */
	private static String checkID(final String id) {
		return Validate.notBlank(id);
	}
	
	private final String id;
	
	private final int maxWidth;
	
	private final int minWidth;
	
	private final List<TourPage> pages = new ArrayList<TourPage>();
	
	private final VeilSupport veilSupport = new VeilSupport(true);
	
	/**
	 * Creates a new instance using minimum pop-over width of 80 pixels and a 
	 * maximum width, of 240 pixels.
	 */
	public PopOverTour() {
		this(80, 240);
	}
	
	/**
	 * Creates a new instance with a minimum pop-over width of 80 pixels and a
	 * maximum width same as given.
	 * @param maxWidth the maximum width for the pop-over, expressed in pixels.
	 */
	public PopOverTour(final int maxWidth) {
		this(80, maxWidth);
	}
	
	/**
	 * Creates a new instance using specified pop-over minimum and maximum widths.
	 * @param minWidth the minimum width for the pop-over, expressed in pixels.
	 * @param maxWidth the maximum width for the pop-over, expressed in pixels.
	 */
	public PopOverTour(final int minWidth, final int maxWidth) {
		// With no ID, only show() can be used; show(Parent) throws IllegalStateException.
		this.id = null;
		this.maxWidth = maxWidth;
		this.minWidth = minWidth;
	}
	
	/**
	 * Creates a new instance with the given ID property value (see {@link #ID_PROPERTY}),
	 * using minimum pop-over width of 80 pixels and maximum width of 240 pixels.
	 * @param id the ID property value.
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour(final String id) {
		this(checkID(id), 80, 240);
	}

	/**
	 * Creates a new instance with the given ID property value (see {@link #ID_PROPERTY}),
	 * a minimum pop-over width of 80 pixels and maximum width same as given.
	 * @param id the ID property value.
	 * @param maxWidth the maximum width for the pop-over, expressed in pixels.
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour(final String id, final int maxWidth) {
		this(checkID(id), 80, maxWidth);
	}

	/**
	 * Creates a new instance using specified pop-over minimum and maximum widths.
	 * @param id the ID property value.
	 * @param minWidth the minimum width for the pop-over, expressed in pixels.
	 * @param maxWidth the maximum width for the pop-over, expressed in pixels.
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour(final String id, final int minWidth, final int maxWidth) {
		this.id = checkID(id);
		this.maxWidth = maxWidth;
		this.minWidth = minWidth;
	}
	
	/**
	 * Add a "custom" tour page - which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final String title, final Node content) {
		return addCustomPage(title, (Runnable) null, content);
	}
	
	/**
	 * Add a "custom" tour page, with an action to be executed before the page is shown, which doesn't provide 
	 * any formatted content. Adjacent nodes aren't required or processed. 
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final String title, final Runnable beforePage, final Node content) {
		// This page has neither an ID nor an owner. Under show() it stays unanchored, and only
		// show(Parent) gives it the root as owner.
		pages.add(new NodeTourPage(null, null, ArrowLocation.TOP_CENTER, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a "custom" tour page - which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param arrowLocation the {@link ArrowLocation} to be used when the page is shown as a pop-over. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final ArrowLocation arrowLocation, final String title, final Node content) {
		return addCustomPage(arrowLocation, title, (Runnable) null, content);
	}
	
	/**
	 * Add a "custom" tour page, with an action to be executed before the page is shown, which doesn't provide 
	 * any formatted content. Adjacent nodes aren't required or processed. 
	 * @param arrowLocation the {@link ArrowLocation} to be used when the page is shown as a pop-over. 
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final ArrowLocation arrowLocation, final String title, final Runnable beforePage, 
		final Node content) {
		pages.add(new NodeTourPage(null, null, arrowLocation, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a "custom" tour page with the specified ID - which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param id the ID property value for the "custom" content.
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addCustomPage(final String id, final String title, final Node content) {
		return addCustomPage(id, title, (Runnable) null, content);
	}
	
	/**
	 * Add a "custom" tour page with the specified ID, with an action to be executed before the page is shown, which doesn't provide 
	 * any formatted content. Adjacent nodes aren't required or processed. 
	 * @param id the ID property value for the "custom" content.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final String id, final String title, final Runnable beforePage, final Node content) {
		// The ID is checked here, so blank IDs are rejected at add time rather than at show time.
		pages.add(new NodeTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a "custom" tour page with the specified ID - which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param id the ID property value for the "custom" content.
	 * @param arrowLocation the {@link ArrowLocation} to be used when the page is shown as a pop-over. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addCustomPage(final String id, final ArrowLocation arrowLocation, final String title, final Node content) {
		return addCustomPage(id, arrowLocation, title, (Runnable) null, content);
	}
	
	/**
	 * Add a "custom" tour page with the specified ID, which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param id the ID property value for the "custom" content.
	 * @param arrowLocation the {@link ArrowLocation} to be used when the page is shown as a pop-over. 
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addCustomPage(final String id, final ArrowLocation arrowLocation, final String title, final Runnable beforePage, final Node content) {
		pages.add(new NodeTourPage(checkID(id), null, arrowLocation, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a "custom" tour page, for which the centering is anchored to the given owner {@link Node},
	 * which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final Node owner, final String title, final Node content) {
		return addCustomPage(owner, title, (Runnable) null, content);
	}
	
	/**
	 * Add a "custom" tour page, for which the centering is anchored to the given owner {@link Node},
	 * and an action to be executed before the page is shown, which doesn't provide 
	 * any formatted content. Adjacent nodes aren't required or processed. 
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final Node owner, final String title, final Runnable beforePage, final Node content) {
		pages.add(new NodeTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), ArrowLocation.TOP_CENTER, 
			false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a "custom" tour page,  for which the centering is anchored to the given owner {@link Node},
	 * which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param arrowLocation the {@link ArrowLocation} to be used when the page is shown as a pop-over. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final Node owner, final ArrowLocation arrowLocation, final String title, final Node content) {
		return addCustomPage(owner, arrowLocation, title, (Runnable) null, content);
	}

	/**
	 * Add a "custom" tour page,  for which the centering is anchored to the given owner {@link Node},
	 * and an action to be executed before the page is shown, which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param arrowLocation the {@link ArrowLocation} to be used when the page is shown as a pop-over.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addCustomPage(final Node owner, final ArrowLocation arrowLocation, final String title, final Runnable beforePage, 
		final Node content) {
		pages.add(new NodeTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), arrowLocation, 
			false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a "custom" tour page with the centering anchored to the stage (front-most window when the page is shown),
	 * which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addDetachedCustomPage(final String title, final Node content) {
		return addDetachedCustomPage(title, (Runnable) null, content);
	}
	
	/**
	 * Add a "custom" tour page with the centering anchored to the stage (front-most window when the page is shown),
	 * and an action to be executed before the page is shown, which doesn't provide any formatted content. 
	 * Adjacent nodes aren't required or processed. 
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addDetachedCustomPage(final String title, final Runnable beforePage, final Node content) {
		// Passing true marks the page as detached, so the pop-over is built already detached and
		// centred.
		pages.add(new NodeTourPage(null, null, ArrowLocation.TOP_CENTER, true, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a "custom" tour page,  for which the centering is anchored to the given owner {@link Node},
	 * which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addDetachedCustomPage(final Node owner, final String title, final Node content) {
		return addDetachedCustomPage(owner, title, (Runnable) null, content);
	}
	
	/**
	 * Add a "custom" tour page,  for which the centering is anchored to the given owner {@link Node},
	 * and an action to be executed before the page is shown, which doesn't provide any formatted content. 
	 * Adjacent nodes aren't required or processed. 
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 */
	public PopOverTour addDetachedCustomPage(final Node owner, final String title, final Runnable beforePage, final Node content) {
		pages.add(new NodeTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), 
			ArrowLocation.TOP_CENTER, true, title, beforePage, content));
		return this;
	}

	/**
	 * Add a "custom" tour page with the specified ID, for which the centering is anchored to 
	 * the stage (front-most window when the page is shown),
	 * which doesn't provide any formatted content. Adjacent nodes aren't required or processed. 
	 * @param id the ID property value for the "custom" content.
	 * @param title the title for the page. Must not be blank.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addDetachedCustomPage(final String id, final String title, final Node content) {
		return addDetachedCustomPage(id, title, (Runnable) null, content);
	}

	/**
	 * Add a "custom" tour page with the specified ID, for which the centering is anchored to 
	 * the stage (front-most window when the page is shown),
	 * and an action to be executed before the page is shown, which doesn't provide any formatted content. 
	 * Adjacent nodes aren't required or processed. 
	 * @param id the ID property value for the "custom" content.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the custom {@link Node} content. Must not be null.<br>
	 * Note that the pagination is anchored to this instance, thus you should use {@link Button}s specifically for moving on or off the
	 * previous/current/next pages, as part of the custom {@link Node} content.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addDetachedCustomPage(final String id, final String title, final Runnable beforePage, final Node content) {
		pages.add(new NodeTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, true, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a tour page. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addDetachedPage(final String title, final String[] content) {
		return addDetachedPage(title, (Runnable) null, content);
	}
	
	/**
	 * Add a tour page, with an action to be executed before the page is shown. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addDetachedPage(final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(null, null, ArrowLocation.TOP_CENTER, true, title, beforePage, content));
		return this;
	}

	/**
	 * Add a tour page, for which the centering is anchored to the given owner {@link Node}. 
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addDetachedPage(final Node owner, final String title, final String... content) {
		return addDetachedPage(owner, title, (Runnable) null, content);
	}
	
	/**
	 * Add a tour page, for which the centering is anchored to the given owner {@link Node},
	 * and an action to be executed before the page is shown.
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addDetachedPage(final Node owner, final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), ArrowLocation.TOP_CENTER, 
			true, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a tour page with the specified ID. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param id the ID property value for the content.
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addDetachedPage(final String id, final String title, final String... content) {
		return addDetachedPage(id, title, (Runnable) null, content);
	}

	/**
	 * Add a tour page with the specified ID, and an action to be executed before the page is shown.
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param id the ID property value for the content.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addDetachedPage(final String id, final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, true, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a tour page. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final String title, final String[] content) {
		return addPage(title, (Runnable) null, content);
	}
	
	/**
	 * Add a tour page with an action to be executed before the page is shown. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(null, null, ArrowLocation.TOP_CENTER, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a tour page. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param arrowLocation the {@link ArrowLocation} to be used when showing the page. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final ArrowLocation arrowLocation, final String title, final String... content) {
		return addPage(arrowLocation, title, (Runnable) null, content);
	}
	
	/**
	 * Add a tour page with an action to be executed before the page is shown. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param arrowLocation the {@link ArrowLocation} to be used when showing the page. 
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final ArrowLocation arrowLocation, final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(null, null, arrowLocation, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a tour page with the specified ID. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param id the ID property value for the content.
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addPage(final String id, final String title, final String... content) {
		return addPage(id, title, (Runnable) null, content);
	}

	/**
	 * Add a tour page with the specified ID, and an action to be executed before the page is shown.
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param id the ID property value for the content.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addPage(final String id, final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(checkID(id), null, ArrowLocation.TOP_CENTER, false, title, beforePage, content));
		return this;
	}

	/**
	 * Add a tour page with the specified ID. Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param id the ID property value for the content.
	 * @param arrowLocation the {@link ArrowLocation} to be used when showing the page. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addPage(final String id, final ArrowLocation arrowLocation, final String title, final String... content) {
		return addPage(id, arrowLocation, title, (Runnable) null, content);
	}
	
	/**
	 * Add a tour page with the specified ID, and an action to be executed before the page is shown.
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param id the ID property value for the content.
	 * @param arrowLocation the {@link ArrowLocation} to be used when showing the page. 
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 * 
	 * @see #getId(Node)
	 * @see #setId(Node, String)
	 * @see #setPage(Node, String)
	 */
	public PopOverTour addPage(final String id, final ArrowLocation arrowLocation, final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(checkID(id), null, arrowLocation, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a tour page, for which the centering is anchored to the given owner {@link Node}. 
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final Node owner, final String title, final String... content) {
		return addPage(owner, title, (Runnable) null, content);
	}
	
	/**
	 * Add a tour page with an action to be executed before the page is shown.
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final Node owner, final String title, final Runnable beforePage, final String... content) {
		pages.add(new TextTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), 
			ArrowLocation.TOP_CENTER, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Add a tour page, for which the centering is anchored to the given owner {@link Node}. 
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param arrowLocation the {@link ArrowLocation} to be used when showing the page. 
	 * @param title the title for the page. Must not be blank.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final Node owner, final ArrowLocation arrowLocation, final String title, final String... content) {
		return addPage(owner, arrowLocation, title, (Runnable) null, content);
	}
	
	/**
	 * Add a tour page, for which the centering is anchored to the given owner {@link Node},
	 * and an action to be executed before the page is shown.
	 * Use {@link StringUtils#LF} to separate paragraphs in the same segment.
	 * @param owner a {@link Node}, which is used to anchor the pop-over page (it is also used in 
	 * case the starting tour point is unspecified, in which case it is assigned to the owner {@link Node}). Must not be {@code null}.
	 * @param arrowLocation the {@link ArrowLocation} to be used when showing the page. 
	 * @param title the title for the page. Must not be blank.
	 * @param beforePage the action to be executed before showing the page.
	 * @param content the content for the page as a string array. Each element in the array represents the content of a segment.
	 * Must not be empty.
	 * @return
	 */
	public PopOverTour addPage(final Node owner, final ArrowLocation arrowLocation, final String title, final Runnable beforePage, 
		final String... content) {
		pages.add(new TextTourPage(null, Objects.requireNonNull(owner, "Parameter 'owner' cannot be null."), arrowLocation, false, title, beforePage, content));
		return this;
	}
	
	/**
	 * Displays the first tour page pop-over, and then proceeds from page to page. 
	 * @throws IllegalStateException thrown in the following cases:
	 * <ul>
	 * <li>if no pages were added</li>
	 * <li>if all pages are without owner</li>
	 * </ul> 
	 * 
	 * @see #show(Parent)
	 * @see #addCustomPage(Node, String, Node)
	 * @see #addPage(String, String[])
	 */
	public void show() throws IllegalStateException {
		if (pages.isEmpty()) {
			throw new IllegalStateException("No pages added.");
		}
		// This requires only that at least one page has an owner, not every page. Pages are
		// anchored at their own owner when shown. show(Parent) fills in missing owners before
		// delegating here.
		if (pages.stream().filter(p -> p.getOwner() != null).count() == 0) {
			throw new IllegalStateException("All pages without owner.");
		}
		// The first page is shown on the JavaFX application thread, so show() may be called from
		// another thread. The checks above still run on the caller's thread and throw there.
		Platform.runLater(() -> showPage(0, null));
	}

	/**
	 * Displays the first tour page pop-over, and then proceeds from page to page.
	 * @param root the {@link Parent} which will be querried (recursively) to link
	 * the individual pages to their owner {@link Node}.  
	 * @throws NullPointerException in case the specified root is {@code null}.
	 * @throws IllegalStateException thrown in the following cases:
	 * <ul>
	 * <li>if this tour doesn't have an identifier, or</li>
	 * <li>if no pages were added.</li>
	 * </ul> 
	 * 
	 * @see #show()
	 * @see #addCustomPage(Node, String, Node)
	 * @see #addPage(String, String[])
	 */
	public void show(final Parent root) throws IllegalStateException {
		Objects.requireNonNull(root, "Null 'root' parameter.");
		// A tour built without an ID cannot be linked to nodes, because matching compares each
		// node's tour ID property against this ID.
		if (StringUtils.isBlank(id)) {
			throw new IllegalStateException("This tour doesn't have a defined identifier.");
		}
		// Only pages that carry an ID and have no explicit owner can be linked to scene nodes. An
		// owner given at add time is never replaced. Two such pages with the same ID make
		// Collectors.toMap throw IllegalStateException.
		final Map<String, TourPage> idToPageMap = pages.stream()
			.filter(p -> StringUtils.isNotBlank(p.getId()) && Objects.isNull(p.getOwner()))
			.collect(Collectors.toMap(p -> p.getId(), Function.identity()));
		// A node takes part only if its tour ID property equals this tour's ID. Its page property
		// may list several page IDs, split on commas and trimmed, and empty tokens are dropped.
		// For example, "intro, roast" links the node to pages "intro" and "roast". When several
		// nodes name the same page, the last one visited in the traversal becomes its owner.
		JavaFxUtil.newRecursiveChildrenStream(root)
			.filter(n -> id.equals(getId(n)))
			.filter(n -> StringUtils.isNotBlank(getPage(n)))
			.flatMap(n -> Stream.of(StringUtils.split(getPage(n), ',')).map(p -> Pair.of(n, p.trim())))
			.filter(pair -> idToPageMap.containsKey(pair.getRight()))
			.forEach(pair -> idToPageMap.get(pair.getRight()).setOwner(pair.getLeft()));
		// Any page still without an owner, whether it has no ID or no node matched it, is anchored
		// to the root. After this every page has an owner, so the owner check in show() passes
		// whenever at least one page exists.
		pages.stream()
			.filter(p -> Objects.isNull(p.getOwner()))
			.forEach(p -> p.setOwner(root));
		// With no pages added this still throws IllegalStateException from show().
		show();
	}
	
	/**
	 * Moving between pages always passes through here. A non-null previous pop-over is detached
	 * from the veil and hidden first, then the method re-enters with null so the same path shows
	 * the target page. The footer buttons keep pageIndex between 0 and pages.size() - 1, because
	 * Previous and Restart are disabled on the first page and Next on the last.
	 */
	private void showPage(final int pageIndex, final PopOverBubble previousPopover) {
		if (previousPopover != null) {
			veilSupport.uninstallHandler(previousPopover);
			previousPopover.hide();
			showPage(pageIndex, null);
			return;
		}
		// Throws IndexOutOfBoundsException if the index lies outside the page list.
		final TourPage page = pages.get(pageIndex);
		if (page.getBeforePage() != null) {
			// A page with a beforePage action is shown in a later pass of the JavaFX event queue.
			// The action runs first, then the page is built, so anything the action changes in the
			// scene is already in place when the owner is looked up and the pop-over is anchored.
			Platform.runLater(() -> {
				page.getBeforePage().run();
				showPage(page, pageIndex);
			});
		} else {
			showPage(page, pageIndex);
		}
	}

	private void showPage(final TourPage page, final int pageIndex) {
		final Node pageOwner = page.getOwner();
		// The second argument is false only when the page is detached and its owner is the veil's
		// original root. Every attached page, and every detached page anchored elsewhere, passes
		// true.
		veilSupport.setVeiledScene(
			pageOwner, 
			!page.isDetached() || pageOwner != veilSupport.getOriginalRoot()
		);
		// This is a one-slot holder because the footer lambdas must capture an effectively final
		// variable but need the pop-over that is only built further down. The slot is filled
		// before the pop-over is shown, so any button click finds it set.
		final PopOverBubble[] popover = new PopOverBubble[1];
		// The header number pattern "#0" prints plain integers with no grouping separator. For
		// example, pageIndex 2 of 12 pages titled "Heat" gives "3 of 12 - Heat".
		final PopOverBubble.Builder builder = PopOverBubble.builder()
			.closable(true)
			.detachable(true)
			.detached(page.isDetached())
			.detachedCentered(true)
			.maximumWidth(maxWidth)
			.minimumWidth(minWidth)
			.withHeader(
				MessageFormat.format("{0,number,#0} of {1,number,#0} - {2}", 1 + pageIndex, pages.size(), page.getTitle()), 
				Icon.TIP.load("icon--muted")
			)
			.withFooter(
				List.of(
					new ActionBuilder(Messages.m_("Restart tour"), e -> showPage(0, popover[0]))
						.disabled(pageIndex == 0)
						.id(RESTART_BUTTON_ID)
						.styleClass("button--plain")
						.build()
				), 
				true, 
				List.of(
					new ActionBuilder(e -> showPage(pageIndex + 1, popover[0]))
						.disabled(pageIndex == pages.size() - 1)
						.graphics(Icon.CHEVRON_RIGHT.load())
						.id(NEXT_BUTTON_ID)
						.build(),
					new ActionBuilder(e -> showPage(pageIndex - 1, popover[0]))
						.disabled(pageIndex == 0)
						.graphics(Icon.CHEVRON_LEFT.load())
						.id(PREVIOUS_BUTTON_ID)
						.build()
				), 
				false, 
				false
			);
		// Every page is one of these two subclasses, so exactly one content branch applies.
		if (page instanceof TextTourPage) {
			builder.withContent(((TextTourPage) page).getTextContent());
		} else if (page instanceof NodeTourPage) {
			builder.withContent(((NodeTourPage) page).getNodeContent());
		}
		popover[0] = builder.build();
		// Auto-hide is off so a click outside the bubble does not dismiss the page. The tour moves
		// only through the footer actions or the close control.
		popover[0].setAutoHide(false);
		popover[0].showAt(page.getOwner(), page.getArrowLocation());
		// The handler is installed only after the pop-over is showing. It is removed in
		// showPage(int, PopOverBubble) before the pop-over is hidden, so each page's handler pairs
		// with exactly one install.
		veilSupport.installHandler(popover[0]);
	}
	
	/**
	 * A page whose body is a caller-supplied node. Navigation between pages is driven by this
	 * tour, so the node is placed as it is without extra controls.
	 */
	private static class NodeTourPage extends TourPage {

		private final Node content;

		NodeTourPage(final String id, final Node owner, final ArrowLocation arrowLocation, final boolean detached, final String title, 
			final Runnable beforePage, final Node content) {
			super(id, owner, arrowLocation, detached, title, beforePage);
			this.content = Objects.requireNonNull(content, "Null 'content' parameter.");
		}

		public Node getNodeContent() {
			return content;
		}
		
	}
	
	/**
	 * A page whose body is one or more text segments. Validate.notEmpty rejects a null or
	 * zero-length array, but not null elements.
	 */
	private static class TextTourPage extends TourPage {
		
		private final String[] content;

		TextTourPage(final String id, final Node owner, final ArrowLocation arrowLocation, final boolean detached, final String title, 
			final Runnable beforePage, final String... content) {
			super(id, owner, arrowLocation, detached, title, beforePage);
			this.content = Validate.notEmpty(content);
		}
		
		public String[] getTextContent() {
			return content;
		}
		
	}
	
	/**
	 * This holds the shared page state. Only owner is mutable, because show(Parent) fills it in
	 * after the page is added. The title must not be blank, while the ID, beforePage and arrow
	 * location may be null.
	 */
	private static class TourPage {
		
		private final ArrowLocation arrowLocation;
		
		private final Runnable beforePage;
		
		private final boolean detached;
		
		private final String id;
		
		private final String title;
		
		private Node owner = null;

		TourPage(final String id, final Node owner, final ArrowLocation arrowLocation, final boolean detached, final String title, 
			final Runnable beforePage) {
			this.id = id;
			this.title = Validate.notBlank(title);
			this.owner = owner;
			this.arrowLocation = arrowLocation;
			this.detached = detached;
			this.beforePage = beforePage;
		}
		
		
		public ArrowLocation getArrowLocation() {
			return arrowLocation;
		}

		public Runnable getBeforePage() {
			return beforePage;
		}

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Node getOwner() {
			return owner;
		}

		public boolean isDetached() {
			return detached;
		}

		/**
		 * This is package-private so owners can be resolved at show time without exposing a public
		 * setter.
		 */
		void setOwner(final Node owner) {
			this.owner = owner;
		}
		
	}
	
}
