/*
 * Holds a title and content strings fixed at construction, and finds a page image stored as a
 * resource beside the concrete subclass. The image is found by its simple class name: image()
 * walks the formats in declaration order and, for each extension, tries the plain name, then the
 * current OS postfix, then the fallback postfix.
 */
package com.pelviria.roastingintelligence.ui.whatsnew;

import java.net.URL;

import org.apache.commons.lang3.SystemUtils;

/**
 * Base page abstract class, meant to be populated with arbitrary contents given in the class constructor.
 *
 */
public abstract class AbstractPage implements WhatsNewPage {

	private final String[] content;
	private final String title;

	/**
	 * Declaration order sets lookup priority: PNG before GIF before JPEG, and ".jpeg" before
	 * ".jpg".
	 */
	private enum ImageFormat {
		PNG(".png"),
		GIF(".gif"),
		JPEG(".jpeg", ".jpg");

		/** The extensions, including the dot. */
		private final String[] extensions;

		private ImageFormat(String... extensions) {
			this.extensions = extensions;
		}

		public String[] getExtensions() {
			return extensions;
		}
	}

	public enum PlatformPostfix {
		MAC("_mac"),
		WIN("_win"),
		LINUX("_linux");

		private final String postfix;

		private PlatformPostfix(String postfix) {
			this.postfix = postfix;
		}

		public String getPostfix() {
			return postfix;
		}
	}

	protected AbstractPage(String title, String... content) {
		this.content = content;
		this.title = title;
	}

	@Override
	public String[] content() {
		return content;
	}

	/**
	 * Overriding this to return null skips the fallback step in image().
	 */
	public PlatformPostfix fallbackPlatformPostfix() {
		return PlatformPostfix.WIN;
	}

	@Override
	public URL image() {
		URL imageUrl = null;
		for (ImageFormat format : ImageFormat.values()) {
			for (String extension : format.getExtensions()) {
				// For a subclass named Foo on Mac, ".png" tries Foo.png, then Foo_mac.png, then
				// Foo_win.png, before moving to ".gif".
				imageUrl = getClass().getResource(getClass().getSimpleName() + extension);
				if (imageUrl == null) {
					if (SystemUtils.IS_OS_MAC_OSX) {
						imageUrl = getClass().getResource(getClass().getSimpleName() + PlatformPostfix.MAC.getPostfix() + extension);
					}
					else if (SystemUtils.IS_OS_WINDOWS) {
						imageUrl = getClass().getResource(getClass().getSimpleName() + PlatformPostfix.WIN.getPostfix() + extension);
					}
					else if (SystemUtils.IS_OS_LINUX) {
						imageUrl = getClass().getResource(getClass().getSimpleName() + PlatformPostfix.LINUX.getPostfix() + extension);
					}
					if (imageUrl == null && fallbackPlatformPostfix() != null) {
						imageUrl = getClass().getResource(getClass().getSimpleName() + fallbackPlatformPostfix().getPostfix() + extension);
					}
				}
				if (imageUrl != null) {
					return imageUrl;
				}
			}
		}
		// Reached only when every lookup failed, so this returns null.
		return imageUrl;
	}

	@Override
	public String title() {
		return title;
	}
}
