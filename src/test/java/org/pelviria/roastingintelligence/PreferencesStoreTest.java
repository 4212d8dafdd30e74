/*
 * Checks that PreferencesStore saves the server URI and loads it again into a new AppModel, and
 * that the system property PreferencesStore.PROPERTY_URI wins over the stored value on a later
 * load.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.UUID;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.remote.Version;

class PreferencesStoreTest {

	@Test
	void serverUriIsKeptAndTheSystemPropertyOverridesIt() throws Exception {
		// A random child node keeps each run apart from real settings and from earlier runs; it is
		// removed in finally.
		Preferences node = Preferences.userRoot().node("org/pelviria/roastingintelligence-test/" + UUID.randomUUID());
		try {
			AppModel appModel = new AppModel(new Version("1.0"));
			appModel.setUri(URI.create("http://localhost:8443"));
			new PreferencesStore(node, appModel).save();

			AppModel restarted = new AppModel(new Version("1.0"));
			// A new AppModel stands for the next start, so the URI can only come from the saved
			// node.
			new PreferencesStore(node, restarted).load();
			assertEquals(URI.create("http://localhost:8443"), restarted.getUri());

			// The stored value is still 8443, so getting 9443 shows that load prefers the
			// property.
			System.setProperty(PreferencesStore.PROPERTY_URI, "http://localhost:9443");
			new PreferencesStore(node, restarted).load();
			assertEquals(URI.create("http://localhost:9443"), restarted.getUri());
		} finally {
			// The property is cleared so that later tests in the same JVM do not pick up this URI.
			System.clearProperty(PreferencesStore.PROPERTY_URI);
			node.removeNode();
		}
	}
}
