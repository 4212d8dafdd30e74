/*
 * Mouse handler that opens a detached comment popover when a node is clicked. On a primary press,
 * it hides a popover that is already showing and records the screen position. On the matching
 * release, if the press did not close the popover and the pointer stayed within 5 pixels, it
 * passes itself and the screen point to the callback. The callback is expected to call one of the
 * show methods. show places the popover and moves focus to the first visible editor.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;

import java.util.function.BiConsumer;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.util.Messages;

public class PopOverHandler<T extends CommentPopupContent> implements EventHandler<MouseEvent> {

    private final T content;
    private final BiConsumer<PopOverHandler<T>, Point2D> handler;
    private final PopOverBubble popOver;
    /**
     * Set when a press hid the popover. It stops the following release from reopening it straight
     * away.
     */
    private volatile boolean closed;

    private volatile double pressedScreenX;
    private volatile double pressedScreenY;

    public PopOverHandler(Node header, T content, BiConsumer<PopOverHandler<T>, Point2D> handler) {
        this.content = content;
        this.handler = handler;

        Button closeButton = new Button(Messages.m_("Close"));
        closeButton.getStyleClass().add("button--plain");
        closeButton.setMaxHeight(Double.POSITIVE_INFINITY);
        closeButton.setMaxWidth(Double.POSITIVE_INFINITY);
        // The footer button fills its area and is the control provided here to hide the popover.
        popOver = PopOverBubble.builder().withHeader(header, true).withContent(content).withFooter(closeButton).closable(false).detachable(true).detached(
                true).build();
        closeButton.setOnAction(e -> popOver.hide());
    }

    public T getContentNode() {
        return content;
    }

    public void show(Node node, Point2D location) {
        popOver.setDetached(true);
        // The popover is shown 12 pixels above the given point.
        popOver.showAt(node, location.getX(), location.getY() - 12.0);
        // Focus goes to the gas editor if its container is visible, otherwise to the air editor,
        // otherwise to the note input. selectAll lets typing replace the current value.
        if (content.getGasEditor().getParent().isVisible()) {
            content.getGasEditor().requestFocus();
            content.getGasEditor().selectAll();
        } else if (content.getAirEditor().getParent().isVisible()) {
            content.getAirEditor().requestFocus();
            content.getAirEditor().selectAll();
        } else {
            content.getNoteInput().requestFocus();
        }
    }

    public void show(Node node, PopOver.ArrowLocation reference, Point2D location) {
        popOver.setDetached(true);
        // This variant anchors with an arrow location and shifts the point 32 pixels to the right.
        // It uses the same focus order as the other show method.
        popOver.showAt(node, reference, location.getX() + 32, location.getY());
        if (content.getGasEditor().getParent().isVisible()) {
            content.getGasEditor().requestFocus();
            content.getGasEditor().selectAll();
        } else if (content.getAirEditor().getParent().isVisible()) {
            content.getAirEditor().requestFocus();
            content.getAirEditor().selectAll();
        } else {
            content.getNoteInput().requestFocus();
        }
    }

    public void hide() {
        popOver.hide();
    }

    @Override
    public void handle(MouseEvent e) {
        // Only primary-button events are handled.
        if (!e.getButton().equals(MouseButton.PRIMARY)) {
            return;
        }
        // On macOS, Control-click is also ignored.
        if (SystemUtils.IS_OS_MAC_OSX && e.isControlDown()) {
            return;
        }
        if (MouseEvent.MOUSE_PRESSED.equals(e.getEventType())) {
            closed = false;
            if (popOver != null && popOver.isShowing()) {
                popOver.hide();
                closed = true;
            }
            pressedScreenX = e.getScreenX();
            pressedScreenY = e.getScreenY();
        } else if (!closed && MouseEvent.MOUSE_RELEASED.equals(e.getEventType())) {
            // Make sure the click was within a few pixels from the first recorded pressed position
            if (Math.abs(e.getScreenX() - pressedScreenX) <= 5.0 && Math.abs(e.getScreenY() - pressedScreenY) <= 5.0) {
                handler.accept(this, new Point2D(e.getScreenX(), e.getScreenY()));
                // The event is consumed only when the callback has been invoked.
                e.consume();
            }
        }
    }

}
