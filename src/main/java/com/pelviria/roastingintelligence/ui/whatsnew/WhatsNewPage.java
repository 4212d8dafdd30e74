package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.scene.Node;

import org.controlsfx.control.action.Action;

/**
 * A page of the "what's new" window. Title and content are required, image, action and the flags
 * have defaults, and the identifier comes from the class name unless overridden.
 */
public interface WhatsNewPage {

    /**
     * Must match the whole simple class name. "N10_BbpStopAndMouseCoordinates" captures "10". At
     * least two digits are required, so "N7_X" never matches.
     */
    Pattern PAGE_INDEX_PATTERN =  Pattern.compile("N(\\d{2,})_\\w+");

    /**
     * Provides a page content. All page must override this method. The returned array
     * will be a collection of paragraphs.
     *
     * @return the page's content
     */
    String[] content();

    /**
     * Provides a page title. All pages must override this method.
     *
     * @return the page title
     */
    String title();

    /**
     * Gets the action associated with the page.
     *
     * @return the action associated with the page or null if the page has no associated action
     */
    default Action action() {
        return null;
    }

    /**
     * Provides the array of nodes, ready to place in page, that represent each of the paragraph
     * in the {@link #content()} array.
     *
     * @return the array of nodes ready to be placed at page body
     */
    default Node[] contentNodes() {
        // A null or empty content array gives no nodes instead of failing inside Stream.of.
        String[] content = content();
        if (content == null || content.length == 0) {
            return new Node[0];
        }
        // A paragraph can split into several styled segments, each becoming its own node, so the
        // result may be longer than content().
        return Stream.of(content)
            .flatMap(t -> Stream.of(JavaFxUtil.splitStyledText(t)))
            .map(t -> JavaFxUtil.createText(t))
            .toArray(Node[]::new);
    }

    /**
     * Returns whether this page should be disabled
     *
     * @return true if this page should be disabled, false otherwise
     */
    default boolean disabled() {
        return false;
    }

    /**
     * The image associated with the page. All pages can override this method to provide an image.
     *
     * @return the image associated with the page or null if there is no associated image with the page
     */
    default URL image() {
        return null;
    }

    /**
     * @return The identifier of the page
     */
    default int identifier() {
        Matcher matcher = PAGE_INDEX_PATTERN.matcher(this.getClass().getSimpleName());
        if(matcher.matches()) {
            return Integer.parseInt(matcher.group(1));
        }
        // Reached by any page whose class name breaks the N<digits>_ form and which keeps this
        // default.
        throw new IllegalStateException("Page index not parsable from " + this.getClass().getSimpleName());
    }

    /**
     * Returns whether this page needs extra attention by user
     *
     * @return true if this page should be tagged to inform user that needs extra attention
     */
    default boolean needsAttention() {
        return false;
    }

    /**
     * Only title is checked. Content may be null and is returned as the very array passed in. The
     * identifier is the given index, so these pages never parse a class name.
     */
    static WhatsNewPage build(int index, String title, String... content) {
        Objects.requireNonNull(title, "Null 'title' parameter");


        return new WhatsNewPage() {
            @Override
            public String[] content() {
                return content;
            }

            @Override
            public int identifier() {
                return index;
            }

            @Override
            public String title() {
                return title;
            }
        };
    }

    /**
     * Like the shorter build, but image and action may be null, which matches the defaults.
     * disabled() keeps its default false.
     */
    static WhatsNewPage build(int index, String title, URL image, Action action, boolean needsAttention, String... content) {
        Objects.requireNonNull(title, "Null 'title' parameter");


        return new WhatsNewPage() {
            @Override
            public Action action() {
                return action;
            }

            @Override
            public String[] content() {
                return content;
            }

            @Override
            public URL image() {
                return image;
            }

            @Override
            public int identifier() {
                return index;
            }

            @Override
            public boolean needsAttention() {
                return needsAttention;
            }

            @Override
            public String title() {
                return title;
            }
        };
    }
}
