package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.skin.NoTitlePopOverSkin;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.controlsfx.control.action.ActionUtils;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A dialog to show the user new features and changes in the user interface. The dialog is used for both displaying information about how to use
 * specific features, and about what is new. Pages that need attention are marked with a status indicator in their banner.
 *
 */
public final class WhatsNewDialog extends PopOver {

	/**
	 * Path of the style sheet with additional styling for a WhatsNewDialog in addition to the default PopOver CSS added to the root.
	 */
	public static final String WHATSNEW_STYLE_SHEET = WhatsNewDialog.class.getResource(
			SystemUtils.IS_OS_MAC_OSX ? "whatsnewdialog-mac.css" : "whatsnewdialog.css").toExternalForm();

	/** The log. */
	private static final Log LOGGER = LogFactory.getLog(WhatsNewDialog.class);

	/**
	 * The content pane.
	 */
	private final WhatsNewPane contentPane = new WhatsNewPane();

	/**
	 * If the dialog should be centered in its UI owner.
	 */
	private final boolean centered;

	/**
	 * The function to get the last seen page identifier.
	 */
	private final IntSupplier lastSeenPageIdentifierGetter;

	/**
	 * The function to set the last seen page identifier.
	 */
	private final IntConsumer lastSeenPageIdentifierSetter;

	/**
	 * The pages.
	 */
	private final Map<Integer, WhatsNewPage> pages = new TreeMap<>();

	/**
	 * The veil support.
	 */
	private final VeilSupport veilSupport = new VeilSupport(false);

	/**
	 * The pages list. It is computed when showing the dialog from the contents of the {@link #pages} field.
	 */
	private List<WhatsNewPage> pagesList = List.of();

	/**
	 * Records whether the stored identifier matched the last page when shown, so an unchecked
	 * close resets storage only in that case.
	 */
	private boolean wasGotitCheckboxChecked = false;

	/**
	 * @return A new builder for a WhatsNewDialog.
	 */
	public static Builder builder() {
		return new Builder(null, null);
	}

	/**
	 * @param lastSeenPageGetter A getter to get the last seen page identifier from some persistent storage provider.
	 * @param lastSeenPageSetter A setter to set the last seen page identifier to some persistent storage provider.
	 *
	 * @return A new builder for a WhatsNewDialog.
	 */
	public static Builder builder(IntSupplier lastSeenPageGetter, IntConsumer lastSeenPageSetter) {
		return new Builder(lastSeenPageGetter, lastSeenPageSetter);
	}

	private WhatsNewDialog(Builder builder) {
		centered = builder.centered;
		lastSeenPageIdentifierGetter = builder.lastSeenPageIdentifierGetter;
		lastSeenPageIdentifierSetter = builder.lastSeenPageIdentifierSetter;

		setCloseButtonEnabled(false);
		setCornerRadius(builder.cornerRadius);
		setDetachable(true);
		setHeaderAlwaysVisible(true);

		getRoot().getStylesheets().add(JavaFxController.STYLE_SHEET);
		getRoot().getStylesheets().add(WHATSNEW_STYLE_SHEET);

		init(builder.title, builder.pagesPackage);
	}

	/**
	 * Adds a page to the dialog. If multiple pages are added, a label showing the page number, and next and previous buttons are displayed,
	 * allowing to change the current page.
	 */
	public WhatsNewDialog addPage(WhatsNewPage page) {
		if (page != null) {
			// TreeMap keyed by identifier: pages stay sorted, and a page with an existing
			// identifier replaces the earlier one.
			pages.put(page.identifier(), page);
		}

		return this;
	}

	/**
	 * Centers the dialog at its UI owner.
	 */
	public void centerAtOwner() {
		Node owner = getOwnerNode();
		Point2D ownerCenter = owner.localToScreen(owner.getBoundsInLocal().getCenterX(), owner.getBoundsInLocal().getCenterY());

		setAnchorX(ownerCenter.getX() - getSkin().getNode().getBoundsInParent().getWidth() / 2);
		setAnchorY(ownerCenter.getY() - getSkin().getNode().getBoundsInParent().getHeight() / 2);
	}

	/**
	 * Returns the maximum identifier of the pages.
	 */
	public int lastPageIdentifier() {
		// Returns -1 when no pages exist.
		return pages.values().stream().mapToInt(p -> p.identifier()).max().orElse(-1);
	}

	/**
	 * Looks for all the pages implementing the WhatsNewPage interface in the application, by using a {@link ServiceLoader}.
	 */
	public WhatsNewDialog lookupPages() {
		ServiceLoader.load(WhatsNewPage.class).stream().map(p -> p.get()).filter(p -> !p.disabled()).forEach(p -> addPage(p));
		return this;
	}

	/**
	 * Looks for all pages implementing the WhatsNewPage interface in a specific package.
	 */
	public WhatsNewDialog lookupPages(String packageName) {

		// Abstract classes are skipped. Pages whose no-arg constructor is missing, inaccessible or
		// throws are logged and skipped.
		try (ScanResult scanResult = new ClassGraph().enableClassInfo().acceptPackages(packageName).scan()) {
			for (ClassInfo classInfo : scanResult.getClassesImplementing(WhatsNewPage.class)) {
				if (classInfo.isAbstract()) {
					// We ignore abstract super classes
					continue;
				}
				try {
					WhatsNewPage page = (WhatsNewPage) classInfo.loadClass().getDeclaredConstructor().newInstance();
					if (!page.disabled()) {
						this.addPage(page);
					}
				}
				catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
					LOGGER.warn("Unable to add page of type: " + classInfo.getSimpleName(), ex);
				}
			}
		}

		return this;
	}

	/**
	 * Shows the whats new dialog.
	 */
	public WhatsNewDialog showAt(Node owner) {
		// The handler is installed before veiling so that hiding the dialog unveils. A second
		// showAt before the dialog hides throws IllegalStateException from installHandler.
		veilSupport.installHandler(this);
		veilSupport.setVeiledScene(owner, false);

		// Snapshot in ascending identifier order. Pages added afterwards appear only after another
		// showAt.
		pagesList = pages.values().stream().collect(Collectors.toList());

		if (!pagesList.isEmpty()) {
			boolean setterExists = lastSeenPageIdentifierSetter != null;
			boolean getterExists = lastSeenPageIdentifierGetter != null;

			final int lastSeenPageId = getterExists ? lastSeenPageIdentifierGetter.getAsInt() : -1;
			int firstPageIndex = 0;
			// Starts after the last seen page. With identifiers 1, 3, 5, 7 and last seen 4, the
			// highest index with an identifier up to 4 is 1, so paging starts at index 2
			// (identifier 5). A negative last seen value, or one at or above the last identifier,
			// starts at 0.
			if (lastSeenPageId >= 0 && lastSeenPageId < (lastPageIdentifier())) {
				firstPageIndex = IntStream
						.range(0, pagesList.size())
						.filter(i -> pagesList.get(i).identifier() <= lastSeenPageId)
						.max()
						.orElse(-1) + 1;
			}

			wasGotitCheckboxChecked = setterExists && getterExists && lastSeenPageId == lastPageIdentifier();

			showPage(firstPageIndex);
		}

		// Show the dialog detached at its owner

		setDetached(true);
		performShow(owner);

		return this;
	}

	public WhatsNewDialog showAt(Scene scene) {
		return showAt(scene.getRoot());
	}

	/**
	 * {@inheritDoc}
	 *
	 * Uses a NoTitlePopOverSkin.
	 */
	@Override
	protected Skin<?> createDefaultSkin() {
		return new NoTitlePopOverSkin(this);
	}

	private void init(String title, String pagesPackage) {
		contentPane.getTitleLabel().setText(title);
		// Checked stores the highest identifier, so the next showAt starts at index 0 with the box
		// checked. Unchecking a box that was checked when shown stores -1.
		contentPane.getCloseButton().setOnAction(e -> {
			hide();
			boolean canBeSaved = lastSeenPageIdentifierSetter != null;
			boolean checked = contentPane.getGotitCheckbox().isSelected();
			if (canBeSaved) {
				if (checked) {
					lastSeenPageIdentifierSetter.accept(lastPageIdentifier());
				}
				else if (wasGotitCheckboxChecked) {
					// The checkbox was unchecked, so reset the stored identifier
					lastSeenPageIdentifierSetter.accept(-1);
				}
			}
		});

		JavaFxUtil.setDefaultLineSpacing(contentPane);

		setContentNode(contentPane);

		if (pagesPackage != null) {
			lookupPages(pagesPackage);
		}
	}

	private void performShow(Node owner) {
		// localToScreen returns null while the owner is not in a showing window, so the show is
		// retried on a later run of the FX thread.
		if (owner.localToScreen(owner.getBoundsInLocal()) == null) {

			// Schedule again if the owner is not displayed yet

			Platform.runLater(() -> performShow(owner));
		}
		else {
			show(owner, 0);
			// Centering runs after show because it reads the size of the skin node.
			if (centered) {
				centerAtOwner();
			}
		}
	}

	private void showPage(int pageIndex) {
		WhatsNewPage page = pagesList.get(pageIndex);

		final BorderPane imageContainer = contentPane.getImageContainer();
		if (!imageContainer.getChildren().isEmpty()) {
			imageContainer.getChildren().clear();
		}

		URL imageUrl = page.image();
		imageContainer.setVisible(imageUrl != null);
		if (imageUrl != null) {

			// Depending on the format, the image is loaded in a different way. Both SVG and other images are scaled to a 500 pixels width
			// and centered in the container.

			if (imageUrl.getPath().toLowerCase().endsWith(".svg")) {
				imageContainer.setCenter(JavaFxUtil.loadSvg(imageUrl).scaleTo(500.0));
			}
			else {
				Image image = new Image(imageUrl.toExternalForm());
				ImageView view = new ImageView(image);
				view.setFitWidth(500);
				view.setPreserveRatio(true);
				view.setSmooth(true);
				view.setCache(true);
				imageContainer.setCenter(view);
			}
		}

		contentPane.getBannerTitle().setText(page.title());
		contentPane.getBannerStatus().setVisible(page.needsAttention());

		contentPane.getContentFlow().getChildren().clear();
		contentPane.getContentFlow().getChildren().addAll(page.contentNodes());

		boolean showButtons = pagesList.size() > 1 || page.action() != null;
		contentPane.getButtonsContainer().setVisible(showButtons);

		contentPane.getActionButton().setVisible(page.action() != null);

		contentPane.getNotificationContainer().setVisible(pagesList.size() > 1);
		if (page.action() != null) {
			// The previous page's action is unbound before the new one is bound to the shared
			// button.
			ActionUtils.unconfigureButton(contentPane.getActionButton());
			ActionUtils.configureButton(page.action(), contentPane.getActionButton());
		}

		if (pagesList.size() > 1) {
			contentPane.getNotificationLabel().setText(
					Messages.m_("Notification {0,number,#0} of {1,number,#0}", pageIndex + 1,
							pagesList.size()));

			contentPane.getPreviousButton().setDisable(pageIndex == 0);
			// Each handler captures this pageIndex. The disabled states at the first and last page
			// keep the index within range.
			contentPane.getPreviousButton().setOnAction(e -> showPage(pageIndex - 1));

			contentPane.getNextButton().setDisable(pageIndex >= pagesList.size() - 1);
			contentPane.getNextButton().setOnAction(e -> showPage(pageIndex + 1));
		}

		// Mark as "read" the notifications as they come

		boolean canBeSaved = lastSeenPageIdentifierSetter != null && lastSeenPageIdentifierGetter != null;
		// The box is checked only when the stored identifier equals the highest one. It is
		// disabled unless both getter and setter exist.
		boolean checked = canBeSaved && lastSeenPageIdentifierGetter.getAsInt() == lastPageIdentifier();
		contentPane.getGotitCheckbox().setSelected(checked);
		contentPane.getGotitCheckbox().setDisable(!canBeSaved);
		if (canBeSaved) {
			// The stored identifier only grows while paging. With 5 stored, viewing page 3 leaves
			// 5.
			if (page.identifier() > lastSeenPageIdentifierGetter.getAsInt()) {
				lastSeenPageIdentifierSetter.accept(page.identifier());
			}
		}

		JavaFxUtil.setDefaultLineSpacing(contentPane);
	}

	/**
	 * The Class Builder.
	 */
	public static class Builder {

		private final IntSupplier lastSeenPageIdentifierGetter;
		private final IntConsumer lastSeenPageIdentifierSetter;
		private double cornerRadius = 11;
		private boolean centered = true;
		private String pagesPackage = null;
		private String title = Messages.m_("What's new?");

		public Builder(IntSupplier lastSeenPageIdentifierGetter, IntConsumer lastSeenPageIdentifierSetter) {
			this.lastSeenPageIdentifierGetter = lastSeenPageIdentifierGetter;
			this.lastSeenPageIdentifierSetter = lastSeenPageIdentifierSetter;
		}

		/**
		 * Builds.
		 *
		 * @return the whats new dialog
		 */
		public WhatsNewDialog build() {
			return new WhatsNewDialog(this);
		}

		/**
		 * If the dialog must be centered at the owner.
		 *
		 * @param centered If the popover must be centered at the owner.
		 * @return This builder.
		 */
		public Builder centered(boolean centered) {
			this.centered = centered;
			return this;
		}

		/**
		 * Corner radius of the whats new dialog.
		 */
		public Builder cornerRadius(double cornerRadius) {
			this.cornerRadius = cornerRadius;
			return this;
		}

		/**
		 * Package name to be scanned for WhatsNewPage implementations.
		 */
		public Builder withPages(String pagesPackage) {
			this.pagesPackage = pagesPackage;
			return this;
		}

		/**
		 * Title of the whats new dialog.
		 */
		public Builder withTitle(String title) {
			this.title = title;
			return this;
		}
	}
}
