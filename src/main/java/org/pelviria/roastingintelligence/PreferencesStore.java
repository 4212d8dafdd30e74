/*
 * Moves session state between a Preferences node and the AppModel: load reads each key, with a
 * default when it is absent, and sets it on the model, while save writes the model back and
 * flushes the node. A null value is stored by removing its key, so a later load sees it as absent
 * and applies the default. Arrays are kept as JSON text in one key through the instance's
 * ObjectMapper.
 */
package org.pelviria.roastingintelligence;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Keeps the application model's session state (server, user, selections) in the Java preferences node of the instance. */
public class PreferencesStore {

	private static final Log _log = LogFactory.getLog(PreferencesStore.class);

	/**
	 * Key names inside the node; the uri key is read only when the PROPERTY_URI system property is
	 * not set.
	 */
	private static final String URI = "uri";
	/** System property that gives the server URI at start. */
	public static final String PROPERTY_URI = RoastingIntelligenceApp.PACKAGE_LEGACY + ".uri";
	private static final String USER = "user";
	private static final String USER_NAME = "userName";
	private static final String PASSWORD = "password";
	private static final String REMEMBER_PASSWORD = "rememberPassword";
	private static final String SYNC_TIME = "syncTime";
	private static final String SCORE = "score";
	private static final String COUNT = "count";
	private static final String ROASTING_PERSON = "selectedRoastingPerson";
	private static final String PROFILE_ID = "selectedProfileId";

	private final Preferences _preferences;
	private final AppModel _appModel;
	private final ObjectMapper _mapper = new ObjectMapper();

	public PreferencesStore(final Preferences preferences, final AppModel appModel) {
		_preferences = preferences;
		_appModel = appModel;
	}

	public Preferences getPreferences() {
		return _preferences;
	}

	public void load() {
		// The system property wins over the stored value; an unparsable URI is logged and the
		// model's URI is left as it was.
		final String uri = System.getProperty(PROPERTY_URI, _preferences.get(URI, null));
		if (uri != null) {
			try {
				_appModel.setUri(new URI(uri));
			} catch (URISyntaxException ex) {
				_log.warn("Ignoring invalid server URI " + uri, ex);
			}
		}
		_appModel.setUser(_preferences.get(USER, null));
		_appModel.setUserName(_preferences.get(USER_NAME, null));
		_appModel.setRememberPassword(_preferences.getBoolean(REMEMBER_PASSWORD, false));
		// The password is read only when rememberPassword was stored as true; otherwise the
		// model's password is not touched.
		if (_appModel.getRememberPassword()) {
			_appModel.setPassword(_preferences.get(PASSWORD, null));
		}
		_appModel.setSyncTime(_preferences.getLong(SYNC_TIME, -1));
		_appModel.setScore(_preferences.getLong(SCORE, 0));
		_appModel.setCount(_preferences.getLong(COUNT, 0));
		_appModel.setSelectedRoastingPerson(_preferences.get(ROASTING_PERSON, null));
		// Absent keys give -1 and any negative id becomes null, so a profile id that save removed
		// loads back as no selection.
		final long profileId = _preferences.getLong(PROFILE_ID, -1);
		_appModel.setSelectedProfileId(profileId >= 0 ? profileId : null);
	}

	public void save() throws BackingStoreException {
		// getUri() is dereferenced here, so save needs the model to hold a URI.
		_preferences.put(URI, _appModel.getUri().toString());
		put(USER, _appModel.getUser());
		put(USER_NAME, _appModel.getUserName());
		_preferences.putBoolean(REMEMBER_PASSWORD, _appModel.getRememberPassword());
		// When the password is not to be remembered, any previously stored one is removed.
		put(PASSWORD, _appModel.getRememberPassword() ? _appModel.getPassword() : null);
		_preferences.putLong(SYNC_TIME, _appModel.getSyncTime());
		_preferences.putLong(SCORE, _appModel.getScore());
		_preferences.putLong(COUNT, _appModel.getCount());
		put(ROASTING_PERSON, _appModel.getSelectedRoastingPerson());
		setId(PROFILE_ID, _appModel.getSelectedProfileId());
		_preferences.flush();
	}

	/**
	 * Ids are stored as decimal text, for example 42 as "42", which getLong parses back in load.
	 */
	public void setId(final String key, final Long id) {
		put(key, id != null ? id.toString() : null);
	}

	public <T> T[] getArray(final String key, final Class<T[]> type) {
		final String json = _preferences.get(key, null);
		try {
			// A missing key gives null; JSON that cannot be read into the array type is logged and
			// also gives null.
			return json != null ? _mapper.readValue(json, type) : null;
		} catch (IOException ex) {
			_log.warn("Ignoring unreadable preference " + key, ex);
			return null;
		}
	}

	public <T> void setArray(final String key, final T[] array) {
		try {
			put(key, array != null ? _mapper.writeValueAsString(array) : null);
		} catch (IOException ex) {
			_log.warn("Error storing preference " + key, ex);
		}
	}

	/**
	 * Preferences.put does not accept a null value, so null removes the key instead.
	 */
	private void put(final String key, final String value) {
		if (value != null) {
			_preferences.put(key, value);
		} else {
			_preferences.remove(key);
		}
	}
}
