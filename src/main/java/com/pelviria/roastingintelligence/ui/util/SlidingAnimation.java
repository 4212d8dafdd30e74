/*
 * Animates a horizontal slide by stepping the left (LTR) or right (RTL) padding of a second pane
 * in 5-pixel increments on a JavaFX Timeline. hideAll, showMain and showAll choose a full-width or
 * half-width step from the tracked slidingPosition and hand it to slide, which updates that
 * position and builds and plays the timeline. The sliding pane starts hidden, and the first show
 * call places it via translateX before stepping. Only one timeline runs at a time.
 */
package com.pelviria.roastingintelligence.ui.util;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

/**
 * Slides a pane horizontally while the padding of a second pane is grown or shrunk step by step on its right (RTL)
 * or left (LTR) side.
 */
public class SlidingAnimation {
    private Animation animation;
    private final Pane slidingPane, shrinkingPane;
    private final SlidingDirection direction;
    private final Insets initialPadding;
    /**
     * Logical offset updated by each slide call, which adds the width times the direction factor,
     * so with RTL a positive slide lowers it. The public methods compare it with 0 and the pane
     * width to pick a step size.
     */
    private double slidingPosition;
    private EventHandler<ActionEvent> onFinished;
    /**
     * Start offset for an invisible sliding pane: minus the left padding for LTR, the right
     * padding for RTL, both read from the shrinking pane at construction.
     */
    private double slidingOffset;

    public SlidingAnimation(Pane slidingPane, Pane shrinkingPane, SlidingDirection direction) {
        this.slidingPane = slidingPane;
        this.slidingPane.setVisible(false);
        this.shrinkingPane = shrinkingPane;
        this.direction = direction;
        // Kept so each frame rebuilds the Insets from the original top, bottom and untouched side,
        // changing only the animated side.
        this.initialPadding = shrinkingPane != null ? shrinkingPane.getPadding() : null;
        this.slidingOffset = SlidingDirection.LTR.equals(direction) ? -shrinkingPane.getPadding().getLeft()
                : shrinkingPane.getPadding().getRight();
    }

    public void setOnFinished(EventHandler<ActionEvent> onFinished) {
        this.onFinished = onFinished;
    }

    public void hideAll() {
        //Slide the whole of the main pane away
        if (slidingPosition <= 0) {
            // From at or below 0 a full-width step back is taken, otherwise a half-width one.
            slide(-slidingPane.getWidth());
        } else {
            slide(-slidingPane.getWidth() / 2.0);
        }
    }

    public void showMain() {
        if (!slidingPane.isVisible()) {
            // An invisible pane is first placed one width plus the offset to the side, and the
            // position is reset to that width, so the next branch treats it as fully hidden.
            slidingPane.setTranslateX(slidingPane.getWidth() + slidingOffset);
            slidingPosition = slidingPane.getWidth();
        }

        if (slidingPosition <= 0) {
            slide(-slidingPane.getWidth() / 2.0);
        } else {
            slide(slidingPane.getWidth() / 2.0);
        }
    }

    public void showAll() {
        if (!slidingPane.isVisible()) {
            slidingPane.setTranslateX(slidingPane.getWidth() + slidingOffset);
            slidingPosition = slidingPane.getWidth();
        }

        // Example: RTL, width 400, hidden pane: the position becomes 400, so slide(400) runs and
        // the position ends at 400 + 400 × -1 = 0.
        if (slidingPosition >= slidingPane.getWidth()) {
            slide(slidingPane.getWidth());
        } else {
            slide(slidingPane.getWidth() / 2.0);
        }
    }

    public void slide(double slidingWidth) {
        // Requests arriving while a timeline is running are dropped, not queued, and leave
        // slidingPosition unchanged.
        if (animation == null || !animation.getStatus().equals(Animation.Status.RUNNING)) {
            int duration = 300;
            double pxPerCycle = 5;
            // Each cycle moves 5 px, so the total padding change is |width| rounded down to a
            // multiple of 5. Below 5 px nothing happens and the position stays as it was.
            int cycles = (int) (Math.abs(slidingWidth) / pxPerCycle);
            if (cycles == 0) {
                return;
            }
            int frame = duration / cycles;
            // If 300 is not a multiple of cycles, frame is raised once to 300 / cycles + 1, and
            // the loop then ends because cycles × frame always divides by cycles. Example: width
            // 200 gives 40 cycles; 300 % 40 = 20, so frame goes from 7 to 8 ms and the slide lasts
            // 320 ms.
            while (duration % cycles != 0) {
                duration = cycles * (++frame);
            }

            slidingPosition = slidingPosition + (slidingWidth * direction.getTranslateXFactor());
            // A positive width makes the pane visible before the timeline starts; a negative one
            // leaves visibility as it is.
            if (slidingWidth > 0) {
                slidingPane.setVisible(true);
            }
            if (slidingWidth > 0) {
                if (shrinkingPane != null) {
                    if (SlidingDirection.RTL.equals(direction)) {
                        // The single KeyFrame fires once per cycle and reads the current padding
                        // each time, so after all cycles the animated side has grown by cycles × 5
                        // px on top of whatever padding was present.
                        animation = new Timeline(
                                new KeyFrame(new Duration(frame),
                                        e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                                                shrinkingPane.getPadding().getRight() + pxPerCycle, initialPadding.getBottom(),
                                                initialPadding.getLeft()))));
                    } else {
                        animation = new Timeline(
                                new KeyFrame(new Duration(frame),
                                        e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(), initialPadding.getRight(),
                                                initialPadding.getBottom(), shrinkingPane.getPadding().getLeft() + pxPerCycle))));
                    }
                }
            } else {
                if (shrinkingPane != null) {
                    if (SlidingDirection.RTL.equals(direction)) {
                        // Shrinking mirrors growth, subtracting 5 px per cycle from the same side.
                        animation = new Timeline(
                                new KeyFrame(new Duration(frame),
                                        e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(),
                                                shrinkingPane.getPadding().getRight() - pxPerCycle, initialPadding.getBottom(),
                                                initialPadding.getLeft()))));
                    } else {
                        animation = new Timeline(
                                new KeyFrame(new Duration(frame),
                                        e -> shrinkingPane.setPadding(new Insets(initialPadding.getTop(), initialPadding.getRight(),
                                                initialPadding.getBottom(), shrinkingPane.getPadding().getLeft() - pxPerCycle))));
                    }
                }
            }
            animation.setCycleCount(cycles);
            // onFinished is read at this point, so a handler set later only applies to the next
            // slide.
            animation.setOnFinished(onFinished);
            animation.play();
        }
    }

    public enum SlidingDirection {
        /**
         * The sign of the factor decides whether a slide adds its width to slidingPosition or
         * subtracts it.
         */
        LTR(1), RTL(-1);

        private double translateXFactor;

        SlidingDirection(double translateXFactor) {
            this.translateXFactor = translateXFactor;
        }

        public double getTranslateXFactor() {
            return translateXFactor;
        }
    }
}
