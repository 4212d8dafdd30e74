/*
 * Declares persistence for preferences, a cached Data object and the alarm list. Preference
 * loading and saving and alarm saving declare IOException, while the data-cache methods and
 * loadAlarms declare no checked exception.
 */
package com.pelviria.roastingintelligence.service;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;

import java.io.IOException;
import java.util.List;

public interface StorageService {
    boolean isPreferencesAvailable();

    Preferences loadPreferences() throws IOException;

    Preferences loadMachinePreferences() throws IOException;

    void savePreferences(Preferences preferences) throws IOException;

    Data loadDataCache();

    void saveDataCache(Data logData);

    List<Alarm> loadAlarms();

    void saveAlarms(List<Alarm> alarms) throws IOException;
}
