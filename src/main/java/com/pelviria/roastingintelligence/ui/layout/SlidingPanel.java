/*
 * Slides a side panel in and out by animating its own translateX. The same animation can widen
 * another pane's left padding step by step, so that pane's content is not covered. slide() picks
 * its direction from the last composite animation it started: if that began with the open
 * transition it closes, otherwise it opens. toggleSlidingPanel chooses which child is shown,
 * closing first when a different child is out. A "shrunk" flag kept in the pane's properties map
 * records that its padding has been widened.
 */
package com.pelviria.roastingintelligence.ui.layout;

import java.util.Optional;
import java.util.function.Supplier;

import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

public class SlidingPanel extends StackPane {
	
	/**
	 * Key under which the shrunk flag is stored in a node's properties map.
	 */
	private static final String SHRUNK_STATE = "slidingpane-shrinkable";
	
	private final TranslateTransition openAnimation = new TranslateTransition(new Duration(300), this);
	private final TranslateTransition closeAnimation;
	
	private ParallelTransition compositeAnimation;
	private Insets initialPadding;
		
	private Pane shrinkingPane;
	private Supplier<Boolean> shrinkingCondition;
	
	private Parent currentPanel;
	
	/**
	 * A null value removes the key. The parent is then asked to lay out again so the change takes
	 * effect.
	 */
	static void setConstraint(Node node, Object key, Object value) {
	    if(value == null) {
	    	node.getProperties().remove(key);
	    } else {
	    	node.getProperties().put(key, value);
	    }
	    if(node.getParent() != null) {
	        node.getParent().requestLayout();
	    }
	}

	/**
	 * hasProperties avoids creating an empty map just to read from it. A missing key gives null.
	 */
	static Object getConstraint(Node node, Object key) {
	    if (node.hasProperties()) {
	        Object value = node.getProperties().get(key);
	        if (value != null)
	        	return value;
	    }
	    return null;
	}

	/**
	 * A missing key, or any value other than Boolean.TRUE, counts as not shrunk.
	 */
	public static boolean isShrunk(Node child) {
	    return Boolean.TRUE.equals(getConstraint(child, SHRUNK_STATE));
	}

	public static void setShrunk(Node child, boolean shrinkable) {
	    setConstraint(child, SHRUNK_STATE, shrinkable);
	}
	
	public SlidingPanel() {
		super();
		// Opening always ends at x 0. The closing target is set in slide, because it depends on
		// the current width.
		openAnimation.setToX(0.0);
		// Closing uses the same 300 ms duration as opening.
		closeAnimation = new TranslateTransition(openAnimation.getDuration(), this);
		// The panel is hidden only after it has slid out of view. Opening makes it visible before
		// the animation starts.
		closeAnimation.setOnFinished(e -> {
			setVisible(false);
		});
	}
	
	/**
	 * Call this before slide if a pane should shrink. Its padding at this moment becomes the
	 * baseline that closing restores, and a null condition means the pane always shrinks.
	 */
	public void setShrinkingPane(Pane shrinkingPane, Supplier<Boolean> condition) {
		this.shrinkingPane = shrinkingPane;
		shrinkingCondition = condition != null ? condition : () -> true;
		initialPadding = shrinkingPane.getPadding();
	}
	
	/**
	 * Counts the panel as out unless it is translated further left than -300.
	 */
	public boolean isOut() {
		return getTranslateX() > -300.0;
	}
	
	/**
	 * Reads the direction from the first child of the current composite. The result stays the same
	 * after the animation ends, because the composite is kept.
	 */
	public boolean isSlidingIn() {
		return compositeAnimation != null && compositeAnimation.getChildren().stream().findFirst().get() == closeAnimation;
	}

	public boolean isSlidingOut() {
		return compositeAnimation != null && compositeAnimation.getChildren().stream().findFirst().get() == openAnimation;
	}

	/**
	 * Stops any running animation first, so two animations do not both change translateX and
	 * padding.
	 */
	public void slide(EventHandler<ActionEvent> onFinishHandler) {
		if(compositeAnimation != null) {
			compositeAnimation.stop();
		}
		// With 300 ms split into 10 ms frames there are 30 cycles, so a panel 300 wide moves the
		// padding 10 px per frame.
		double frame = 10.0;
		int cycles = (int) (openAnimation.getDuration().toMillis() / frame);
		final double paddingDiff = getWidth() / cycles;
		final Optional<Double> paddingLeft = Optional.ofNullable(shrinkingPane).map(Region::getPadding).map(Insets::getLeft);
		// The last animation started was opening, so this one closes.
		if(compositeAnimation != null && compositeAnimation.getChildren().stream().findFirst().get() == openAnimation) {
			closeAnimation.setToX(-getWidth());
			compositeAnimation = new ParallelTransition(closeAnimation);
			// Padding is grown back only if it is above the baseline and the pane is flagged
			// shrunk.
			if(paddingLeft.isPresent() && paddingLeft.get() > initialPadding.getLeft() && isShrunk(shrinkingPane)) {
				Timeline growAnimation = new Timeline(new KeyFrame(new Duration(frame), e -> {
					shrinkingPane.setPadding(new Insets(initialPadding.getTop(), initialPadding.getRight(), initialPadding.getBottom(), 
							shrinkingPane.getPadding().getLeft() - paddingDiff));
				}));
				// The frame count is the excess over the baseline divided by the step, truncated.
				// For example, padding 310, baseline 10 and step 10 give 30 frames, which bring
				// the padding back to 10.
				growAnimation.setCycleCount((int) ((paddingLeft.get() - initialPadding.getLeft()) / paddingDiff));
				compositeAnimation.getChildren().add(growAnimation);
			}
		} else {
			setVisible(true);
			compositeAnimation = new ParallelTransition(openAnimation);
			// Shrinks only while the current left padding is below 310 and the caller's condition
			// holds.
			if(paddingLeft.isPresent() && paddingLeft.get() < 310.0 && shrinkingCondition.get()) {
				Timeline shrinkAnimation = new Timeline(new KeyFrame(new Duration(frame), e -> {
					shrinkingPane.setPadding(new Insets(initialPadding.getTop(), initialPadding.getRight(), initialPadding.getBottom(), 
							shrinkingPane.getPadding().getLeft() + paddingDiff));
				}));
				// For example, width 300, padding 10, baseline 10 and step 10 give (300-10+10)/10
				// = 30 frames. The padding then ends at 310.
				shrinkAnimation.setCycleCount((int) ((getWidth() - paddingLeft.get() + initialPadding.getLeft()) / paddingDiff));
				shrinkAnimation.setOnFinished(e -> {
					setShrunk(shrinkingPane, true);
				});
				compositeAnimation.getChildren().add(shrinkAnimation);
			}
		}
		// The handler may be null; slide() passes null.
		compositeAnimation.setOnFinished(onFinishHandler);
		compositeAnimation.play();
	}
	
	public void slide() {
		slide(null);
	}

	/**
	 * Makes only the given child visible and hides every other child.
	 */
	public void switchPanel(Parent switchedPanel) {
		getChildren().stream().forEach(c -> c.setVisible(c == switchedPanel));
		currentPanel = switchedPanel;
	}
	
	public void toggleSlidingPanel(Parent newPanel) {
		// Another panel was requested while this one is closing. Replacing the finish handler
		// reruns the toggle once the close ends, and any earlier finish handler is dropped.
		if(currentPanel != newPanel && isOut() && isSlidingIn()) {
			compositeAnimation.setOnFinished(e -> toggleSlidingPanel(newPanel));
		} else if(currentPanel != newPanel && isOut() && !isSlidingIn()) {
			// Another panel is wanted while this one is out or opening: close first, then switch
			// and open.
			slide(e -> {
				switchPanel(newPanel);
				slide();
			});
		} else if(currentPanel != newPanel) {
			switchPanel(newPanel);
			slide();
		} else {
			// The same panel was requested again: close it and hide it, or show it and open it.
			if(isOut()) {
				slide(e -> newPanel.setVisible(false));
			} else {
				newPanel.setVisible(true);
				slide();
			}
		}
	}

}
