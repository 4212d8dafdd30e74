package com.pelviria.roastingintelligence.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.text.Text;

/** Runs test code on the JavaFX application thread, starting the toolkit once for the whole test run. */
public final class FxThread {

	private FxThread() {
	}

	/**
	 * Blocks until the task has run on the JavaFX thread. An exception from the task comes back
	 * wrapped in an ExecutionException, and a task still running after 30 seconds raises a
	 * TimeoutException.
	 */
	public static <T> T call(Callable<T> task) throws Exception {
		try {
			// A second startup throws IllegalStateException, so every call after the first reuses
			// the running toolkit.
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// started by another test
		}
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(30, TimeUnit.SECONDS);
	}

	/** The texts of the labels and texts under a node, in document order. */
	public static List<String> texts(Node node) {
		List<String> texts = new ArrayList<>();
		if (node instanceof Labeled labeled) {
			texts.add(labeled.getText());
		} else if (node instanceof Text text) {
			texts.add(text.getText());
		}
		// Depth first: a node's own text comes before its children's.
		if (node instanceof Parent parent) {
			parent.getChildrenUnmodifiable().forEach(child -> texts.addAll(texts(child)));
		}
		return texts;
	}
}
