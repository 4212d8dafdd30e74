/*
 * Callback given the application model when settings change.
 */
package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.AppModel;

public interface SettingsListener
{
    void settingsChanged(AppModel settings);
}
