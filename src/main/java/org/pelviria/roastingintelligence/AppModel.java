/*
 * Holds the application's shared state: service address and credentials, preferences, cached
 * server data, recent and scheduled roasts, worker tasks, selections and the data directory, plus
 * listener sets notified through the fire methods. Most derived values are read from the
 * preferences and the cached data on each call, such as the selected machine, the reference roast
 * for the selected profile, unit-converted thresholds and the auto-start mode. activate and
 * persistRoast work through the persister given to setRoastPersister. setScheduledRoasts filters
 * against the recent roasts present when it runs, so loading recent roasts first lets already
 * roasted schedules drop out.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.StringUtil;

public class AppModel {

    public enum TimerType {
        NONE,
        DEVELOPMENT,
        MODULATION
    }

    public enum Hint {
        COMMENTS,
        @Deprecated
        BETWEEN_BATCH_RESET
    }

    /**
     * Result of updateAutoStartMode, which prefers MACHINE_EVENT over AUTO_DETECTION and falls
     * back to NONE.
     */
    public enum AutoStartMode {
    	AUTO_DETECTION,    		
		MACHINE_EVENT,
		NONE
	}

    public static final String PREFERENCES_FILE = "preferences.json";
    public static final String MACHINE_FILE = "machine.json";
    public static final String DATA_FILE = "cache.json";
    
	private final Log _log = LogFactory.getLog(AppModel.class);
    
    private final Version _version;
    
    /**
     * Service address; isReadOnlyConnection compares its host with the default host set in the
     * constructor.
     */
    private URI _uri;
    
    private boolean _demoMode;
    
    private String _user;
    private String _userName;
    private String _password;
    private boolean _rememberPassword;
    private long _score = 0L;
    private long _count = 0L;

    private Preferences _preferences = new Preferences();
    
    /**
     * Replaced as a whole by setData, which rejects null; volatile so other threads see the newest
     * instance.
     */
    private volatile Data _data = new Data();
    
    private File _dataDirectory;
    
    
    /**
     * Selection state read by several getters; volatile gives cross-thread visibility but no
     * atomic update spanning several fields.
     */
    private volatile String _selectedRoastingPerson;
    private volatile Long _selectedProfileId;
    private volatile Long _currentScheduledId;
    
    /**
     * Only assigned in the constructor and then changed in place, so a list obtained from
     * getRecentRoasts reflects later updates; copy-on-write lets readers iterate while it changes.
     */
    private volatile List<Roast> _recentRoasts;
    /**
     * Unmodifiable map looked up by scheduled id; empty until setScheduledRoasts replaces it.
     */
    private Map<Long, Scheduled> _scheduledRoasts;
    
    /**
     * setTasks swaps in a new copy, so a collection obtained earlier from getTasks keeps the old
     * tasks.
     */
    private volatile Collection<WorkerTask> _tasks;
    
    private volatile BetweenBatchModel _betweenBatchModel;
    private volatile UnsavedBetweenBatchLog _betweenBatchLog;
    
    /**
     * Handed out by getHints itself, so callers change hints in place.
     */
    private final EnumSet<Hint> _hints = EnumSet.noneOf(Hint.class);
    
    /**
     * -1 until setSyncTime stores a value.
     */
    private volatile long _syncTime = -1;

    private volatile boolean _restartRequired;
    
    private RoastPersister _roastPersister;
    
    /**
     * Set together with the factory below by updateAutoStartMode.
     */
    private AutoStartMode _autoStartMode = AutoStartMode.NONE; 
    private Class<? extends MeasurementSourceFactory> _autoStartSourceFactory = null;
    
    /**
     * Copy-on-write sets ignore duplicate registrations and let listeners be added or removed
     * while a fire method iterates.
     */
    private final CopyOnWriteArraySet<CsarDataListener> _csarDataListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<SettingsListener> _settingsListeners = new CopyOnWriteArraySet<>();
    
    /**
     * Starts with the default service address and empty roast, schedule and task collections;
     * persister and data directory stay null until their setters run.
     */
    public AppModel(final Version version) throws URISyntaxException {
        _version = version;
        _uri = new URI("https://roasting-service.example");
        _recentRoasts = new CopyOnWriteArrayList<>();
        _scheduledRoasts = Collections.emptyMap();
        _tasks = new CopyOnWriteArrayList<>();
    }
    
    public Version getVersion() {
    	return _version;
    }
    
    /**
     * Loads at most the preferred maximum count of recent roasts through the persister; a failure
     * while loading, including an unset persister, is logged and leaves the current list as it
     * was.
     */
    public void activate() {
		try {
			setRecentRoasts(_roastPersister.loadRecentRoasts(_preferences.getMaxRoastCount()));
		} catch (Exception e) {
            _log.error("Error loading recent roasts", e);
		}
    }
    
    public boolean isDemoMode() {
		return _demoMode;
	}
    
    public void setDemoMode(boolean demoMode) {
		_demoMode = demoMode;
	}
    
    /**
     * True only in demo mode against the default host from the constructor, compared
     * case-insensitively.
     */
    public boolean isReadOnlyConnection() {
		return _demoMode && _uri.getHost().equalsIgnoreCase("roasting-service.example");
	}
    
    public long getSyncTime() {
		return _syncTime;
	}
    
    public void setSyncTime(long syncTime) {
		_syncTime = syncTime;
	}
    
    public boolean isRestartRequired() {
		return _restartRequired;
	}
    
    public void setRestartRequired(boolean restartRequired) {
		_restartRequired = restartRequired;
	}
    
    public RoastPersister getRoastPersister() {
		return _roastPersister;
	}
    
    public void setRoastPersister(RoastPersister roastPersister) {
		_roastPersister = roastPersister;
	}
    
    /**
     * Also switches the preferred weight unit to the selected schedule's weight unit when that
     * schedule is in the current map and has a weight.
     */
    public void setCurrentScheduledId(final Long id) {
        _log.info("Selecting scheduled " + id);
        _currentScheduledId = id;
        Scheduled scheduled = getCurrentScheduled();
        if (scheduled != null && scheduled.getWeight() != null) {
            _preferences.setWeightUnit(scheduled.getWeight().getUnit());
        }
    }

    /**
     * Prefixes the profile text when the roast's profile id resolves in cached data; e.g. profile
     * P, two sources and a start amount of 1234.5 give "P | 2 Lot(s) | 1,234.50" followed by the
     * unit under an English locale.
     */
    public String getRoastInfo(Roast roast) {
        Profile profile = null;
        if (roast.getProfile() != null) {
        	profile = _data.getProfiles().get(roast.getProfile());
        }
        return String.format(
            "%s%d Lot(s) | %,.2f %s",
            profile != null ? profile + " | " : "",
            roast.getLot().getSources().size(),
            roast.getStartWeight().getAmount(),
            roast.getStartWeight().getUnit()
        ).trim();
    }
    
    /**
     * References are keyed by profile id, so this is the reference for the selected profile, or
     * null when none is selected.
     */
    public synchronized Roast getCurrentReference() {
        if (_selectedProfileId != null) {
            return _data.getReferences().get(_selectedProfileId);
        } else {
            return null;
        }
    }

    public Map<Long, Scheduled> getScheduledRoasts() {
		return _scheduledRoasts;
	}
    
    /**
     * Drops every schedule that a recent roast already points to, e.g. a recent roast with
     * scheduled id 7 removes entry 7, then stores the rest read-only.
     */
    public synchronized void setScheduledRoasts(final Collection<Scheduled> scheduledRoasts) {
        final Map<Long, Scheduled> scheduledMap = CollectionUtil.toMap(scheduledRoasts);
        for (final Roast roast : _recentRoasts) {
            if (roast.getScheduledId() != null) {
                scheduledMap.remove(roast.getScheduledId());
            }
        }
        _scheduledRoasts = Collections.unmodifiableMap(scheduledMap);
    }
    
    public List<Roast> getRecentRoasts() {
		return _recentRoasts;
	}
    
    /**
     * Refills the shared list rather than replacing it, keeping the same list for holders of
     * getRecentRoasts.
     */
    public void setRecentRoasts(final List<Roast> roasts) {
        _recentRoasts.clear();
        _recentRoasts.addAll(roasts);
    }
    
    /**
     * Newest roasts go first; once the size passes 100 the single oldest entry is removed, so a
     * list of 100 stays at 100.
     */
    public void addRecentRoast(final Roast currentRoast) {
		_recentRoasts.add(0, currentRoast);
        if (_recentRoasts.size() > 100) {
            _recentRoasts.remove(_recentRoasts.size() - 1);
        }
	}
    
    public Collection<WorkerTask> getTasks() {
        return _tasks;
    }
    
    public void setTasks(final Collection<WorkerTask> tasks) {
        _tasks = new CopyOnWriteArrayList<>(tasks);
    }
    
    public BetweenBatchModel getBetweenBatchModel() {
		return _betweenBatchModel;
	}
    
    public void setBetweenBatchModel(BetweenBatchModel betweenBatchModel) {
		_betweenBatchModel = betweenBatchModel;
	}
    
    public UnsavedBetweenBatchLog getBetweenBatchLog() {
		return _betweenBatchLog;
	}
    
    public void setBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
		_betweenBatchLog = betweenBatchLog;
	}
    
    public EnumSet<Hint> getHints() {
        return _hints;
    }
    
    public Preferences getPreferences() {
        return _preferences;
    }
    
    public Data getData() {
		return _data;
	}
    
    /**
     * Null is rejected here and in setPreferences, so getData and getPreferences never return
     * null.
     */
    public void setData(Data data) {
		if (data == null) {
			throw new IllegalArgumentException("Parameter data must not be null");
		}
		_data = data;
	}
    
    public void setPreferences(final Preferences preferences) {
    	if (preferences == null) {
			throw new IllegalArgumentException("Parameter preferences must not be null");
		}
        _preferences = preferences;
    }

    
    /**
     * Turning point, end and every event ending in "control" or "Control" after at least one
     * character, e.g. "gasControl", are always enabled; other events, and text comments under the
     * key TEXT_COMMENT, are enabled only if listed. Arrays.binarySearch needs the list sorted in
     * natural order, or listed names may be missed.
     */
    private boolean isCommentEnabled(final String[] enabledEvents, final RoastingComment comment) {
        if (comment.getEvent() != null) {
            return "turningPoint".equals(comment.getEvent()) || "end".equals(comment.getEvent()) || comment.getEvent().matches(".+[cC]ontrol") || Arrays.binarySearch(enabledEvents, comment.getEvent()) >= 0;
        } else {
            return Arrays.binarySearch(enabledEvents, "TEXT_COMMENT") >= 0;
        }
    }
    
    public boolean isEventEnabledInPopup(final RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsPopup(), comment);
    }
    
    public boolean isCommentEnabledInChart(final RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsChart(), comment);
    }
    
    public boolean isCommentEnabledInSidebar(final RoastingComment comment) {
        return isCommentEnabled(_preferences.getEnabledEventsSidebar(), comment);
    }
    
    /**
     * Converts the stored start threshold from the unit the preferences give for Unit.CELSIUS into
     * the requested unit through fromRelative.
     */
    public double getStartThreshold(Unit unit) {
        final Unit tempUnit = _preferences.getPreferredUnit(Unit.CELSIUS);
        BigDecimal startThreshold = BigDecimal.valueOf(_preferences.getStartThreshold());
        startThreshold = unit.fromRelative(startThreshold, tempUnit);
        return startThreshold.doubleValue();
    }
    
    /**
     * Only Fahrenheit triggers a conversion from the Celsius default; every other unit receives
     * the default value unchanged.
     */
    public double getTurningPointThreshold(Unit unit) {
    	if (Unit.FAHRENHEIT.equals(unit)) {
    		return Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_RISE_TURNINGPOINT, Unit.CELSIUS).doubleValue();
    	} else {
    		return Defaults.TEMPERATURE_RISE_TURNINGPOINT.doubleValue();
    	}
    }
    
    /**
     * Same conversion as getStartThreshold, applied to the end threshold.
     */
    public double getEndThreshold(Unit unit) {
        final Unit tempUnit = _preferences.getPreferredUnit(Unit.CELSIUS);
        BigDecimal endThreshold = BigDecimal.valueOf(_preferences.getEndThreshold());
        endThreshold = unit.fromRelative(endThreshold, tempUnit);
        return endThreshold.doubleValue();
    }
    
    /**
     * Recreates the directory if it has vanished; setDataDirectory must have stored one first,
     * since the field starts null.
     */
    public File getDataDirectory() {
    	if (!_dataDirectory.exists()) {
    		_dataDirectory.mkdirs();
    	}
    	
    	return _dataDirectory;
    }
    
    /**
     * Creates missing folders, and keeps the previous directory when the path still is not a
     * directory afterwards, e.g. when it names an existing regular file.
     */
    public void setDataDirectory(final String dataDirectoryPath) {
    	final File dataDirectory = new File(dataDirectoryPath);
    	if (!dataDirectory.exists()) {
    		dataDirectory.mkdirs();
    	}
    	
    	if (dataDirectory.isDirectory()) {
    		_dataDirectory = dataDirectory;
    	}
    }
    
    /**
     * Goes through getDataDirectory so the parent is recreated too, then creates the named folder
     * if needed.
     */
    private File getSubDirectory(final String subDirName) {
    	final File subDirectory = new File(getDataDirectory(), subDirName);
    	if (!subDirectory.exists()) {
    		subDirectory.mkdirs();
    	}
    	return subDirectory;
    }
    
    public File getOutboxDirectory() {
    	return getSubDirectory("outbox");
    }
    
    public File getSentDirectory() {
    	return getSubDirectory("sent");
    }
    
    public URI getUri() {
        return _uri;
    }

    public void setUri(final URI uri) {
        _uri = uri;
    }

    public String getUser() {
        return _user;
    }

    public void setUser(final String user) {
        _user = user;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(final String password) {
        _password = password;
    }
    
    /**
     * Checks user name and password only; _user plays no part.
     */
    public boolean areCredentialsSet() {
    	return !StringUtil.isBlank(_userName) && !StringUtil.isBlank(_password);
    }
    
    /**
     * Falls back from selected roasting person to user to user name on null only; unlike
     * getWorker, blank values are returned untrimmed.
     */
    public String getUserInfo() {
        String userInfo = _selectedRoastingPerson;
        
        if (userInfo == null)  {
            userInfo = _user;
        }
        if (userInfo == null) {
            userInfo = _userName;
        }
        return userInfo;
    }
    
    public long getScore() {
        return _score;
    }

    public void setScore(long score) {
        _score = score;
    }

    public long getCount() {
        return _count;
    }

    public void setCount(long count) {
        _count = count;
    }
    
    /**
     * Rejects unsynced roasts, and strips null measure entries from the caller's roast itself
     * before saving, so the object is changed even if saving then fails.
     */
    public void persistRoast(final Roast roast) throws IOException {
    	if (!roast.isSynced()) {
    		throw new IllegalArgumentException("Roast not synced");
    	}
    	
    	final Iterator<Measure> it = roast.getMeasures().values().iterator();
    	while (it.hasNext()) {
    	    if (it.next() == null) {
    	        it.remove();
    	    }
    	}
    	
		_roastPersister.save(roast);
	}
    
    public Long getCurrentScheduleId() {
        return _currentScheduledId;
    }
    
    /**
     * Null when nothing is selected or the id is missing from the current scheduled map.
     */
    public Scheduled getCurrentScheduled() {
        if (_currentScheduledId != null) {
            return _scheduledRoasts.get(_currentScheduledId);
        } else {
            return null;
        }
    }
    
    /**
     * Builds a new list on each call, keeping the order of the preference channels.
     */
    public Collection<Channel> getActiveChannels() {
    	List<Channel> channels = _preferences.getChannels()
    			.stream()
    			.filter(c -> c.isActive())
                .collect(Collectors.toList());
        return channels;
    }

    public Collection<Channel> getVisibleChannels(Channel.Visibility visibility) {
        List<Channel> channels = _preferences.getChannels()
                .stream()
                .filter(c -> c.isActive() && c.isVisible(visibility))
                .collect(Collectors.toList());
        return channels;
    }

    /**
     * First channel whose name equals channelName exactly, or null.
     */
    public Channel getChannel(final String channelName) {
    	Channel channel = _preferences.getChannels()
    			.stream()
    			.filter(c -> c.getName().equals(channelName))
    			.findFirst()
    			.orElse(null);
    	return channel;
    }
    
    /**
     * Matches the source factory class exactly, not subclasses; the result is a set, so equal
     * channels collapse.
     */
    public Set<Channel> getChannelsBySource(final Class<? extends MeasurementSourceFactory> clazz) {
    	Set<Channel> channels = _preferences.getChannels()
    			.stream()
    			.filter(c -> clazz.equals(c.getSourceFactory()))
                .collect(Collectors.toSet());
        return channels;
    }

    public boolean isChannelActive(final String channelName) {
    	final Channel channel = getChannel(channelName);
    	return channel != null && channel.isActive();
    }
    
    /**
     * True when any of the three control channels is active; missing ones count as inactive.
     */
    public boolean isControlActive() {
    	return isChannelActive("gasControl") || isChannelActive("airflowControl") || isChannelActive("drumPressureControl");
    }

    
    /**
     * Puts the given names first, keeping the first of any duplicates, then reinserts each name
     * only the current order has, right after its nearest earlier neighbour already merged. E.g.
     * current A, B, C, D and new C, A give C, D, A, B: B follows A and D follows C.
     */
    public void mergeChannelOrder(final String... channelOrder) {
		final List<String> channelOrderList = Arrays.asList(channelOrder);
		final Queue<String> missingChannels = new LinkedList<>(CollectionUtils.subtract(
				Arrays.asList(_preferences.getChannelOrder()), channelOrderList));
		final List<String> currentOrder = Arrays.asList(_preferences.getChannelOrder());
		final LinkedList<String> mergedOrder = new LinkedList<>(new LinkedHashSet<>(channelOrderList));
		while (!missingChannels.isEmpty()) {
			boolean merged = false;
			final String channel = missingChannels.poll();
			final int index = currentOrder.indexOf(channel);
			// insert after the nearest preceding channel that is already in the merged order
			for (int i = index; i >= 0; i--) {
				final int predecessorIndex = mergedOrder.indexOf(currentOrder.get(i));
				if (predecessorIndex >= 0) {
					mergedOrder.add(predecessorIndex + 1, channel);
					merged = true;
					break;
				}
			}
			// Reached when no earlier name is merged, e.g. current A, B with new B appends A to
			// give B, A.
			if (!merged) {
				mergedOrder.add(channel);
			}
		}
		_preferences.setChannelOrder(mergedOrder.toArray(new String[mergedOrder.size()]));
	}
    
    public boolean getRememberPassword() {
		return _rememberPassword;
	}
    
    public void setRememberPassword(boolean rememberPassword) {
		_rememberPassword = rememberPassword;
	}
    
    /**
     * Resolves the machine id kept in preferences against cached data; null when no id is stored
     * or the machine is not cached.
     */
    public synchronized Machine getSelectedMachine() {
		if (_preferences.getSelectedMachineId() != null) {
			return _data.getMachines().get(_preferences.getSelectedMachineId());
		} else {
			return null;
		}
	}
	
	public void setSelectedMachine(Machine machine) {
		_preferences.setSelectedMachineId(machine != null ? machine.getId() : null);
	}
    
    /**
     * Capacity converted to the preferred weight unit, or null without a selected machine or
     * capacity.
     */
    public Double getMaxStartWeight() {
    	final Machine machine = getSelectedMachine();
    	if (machine != null && machine.getCapacity() != null) {
	    	return machine.getCapacity().toUnit(_preferences.getWeightUnit()).getAmount();
    	} else {
    		return null;
    	}
    }

    /**
     * Empty array rather than null when no machine or channel list is known.
     */
    public String[] getAvailableChannels() {
    	if (getSelectedMachine() != null && getSelectedMachine().getChannels() != null) {
    		return getSelectedMachine().getChannels();
    	} else {
    		return new String[0];
    	}
    }
    
    /**
     * Trimmed selected roasting person, else trimmed user, skipping blank values; null when both
     * are blank.
     */
    public String getWorker() {
    	if (StringUtils.isNotBlank(_selectedRoastingPerson)) {
    		return _selectedRoastingPerson.trim();
    	} else if (StringUtils.isNotBlank(_user)) {
    		return _user.trim();
    	} else {
    		return null;
    	}
    }

	public String getSelectedRoastingPerson() {
		return _selectedRoastingPerson;
	}
	
	public void setSelectedRoastingPerson(String selectedRoastingPerson) {
		_selectedRoastingPerson = selectedRoastingPerson;
	}
	
	public Long getSelectedProfileId() {
		return _selectedProfileId;
	}
	
	public void setSelectedProfileId(Long selectedProfileId) {
		_selectedProfileId = selectedProfileId;
	}
	
	public Profile getSelectedProfile() {
		return _data.getProfiles().get(_selectedProfileId);
	}
	
	/**
	 * Leaves the id alone when the same profile is passed again; null clears the selection.
	 */
	public void setSelectedProfile(Profile profile) {
		if (profile != null && !profile.getId().equals(_selectedProfileId)) {
			_selectedProfileId = profile.getId();
		} else if (profile == null) {
			_selectedProfileId = null;
		}
	}
	
	public AutoStartMode getAutoStartMode() {
		return _autoStartMode;
	}
	
	public void setAutoStartMode(AutoStartMode autoStartMode) {
		_autoStartMode = autoStartMode;
	}
	
	public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
		return _autoStartSourceFactory;
	}
    
    public void addCsarDataListener(CsarDataListener listener) {
    	_csarDataListeners.add(listener);
    }
    
    public void removeCsarDataListener(CsarDataListener listener) {
    	_csarDataListeners.remove(listener);
    }
    
    public void fireCsarDataReceived() {
    	_csarDataListeners.forEach(l -> l.dataReceived(_data));
    }
    
    public void fireCsarTasksReceived() {
    	_csarDataListeners.forEach(l -> l.tasksReceived(_tasks));
    }
    
    public void fireRoastsUploaded(int numRoastsUploaded) {
    	_csarDataListeners.forEach(l -> l.roastsUploaded(numRoastsUploaded));
    }
    
    public void addSettingsListener(SettingsListener settingsListener) {
    	_settingsListeners.add(settingsListener);
    }

    public void removeSettingsListener(SettingsListener settingsListener) {
    	_settingsListeners.remove(settingsListener);
    }
    
    public void fireSettingsChanged() {
        for (SettingsListener settingsListener : _settingsListeners) {
        	settingsListener.settingsChanged(this);
        }
    }
    
    
    /**
     * MACHINE_EVENT needs a factory found and auto start enabled; otherwise the auto-detection
     * setting decides between AUTO_DETECTION and NONE. The found factory is stored even when the
     * mode ends up different.
     */
    public void updateAutoStartMode() {
    	Class<? extends MeasurementSourceFactory> autoStartSourceFactory = findAutoStartSourceFactory();
    	
    	AutoStartMode mode = AutoStartMode.NONE;
        if (autoStartSourceFactory != null && getPreferences().isAutoStartEnabled()) {
        	mode = AutoStartMode.MACHINE_EVENT;
        } else if (getPreferences().isAutoDetectionEnabled()) {
        	mode = AutoStartMode.AUTO_DETECTION;
        }
        
        _autoStartMode = mode;
        _autoStartSourceFactory = autoStartSourceFactory;
    }
    
    /**
     * Walks active channels in preference order and returns the factory class of the first channel
     * whose instance from retrieveSingleton reports auto-start support; factories without
     * parameters are skipped, and null means none qualify.
     */
    private Class<? extends MeasurementSourceFactory> findAutoStartSourceFactory() {
		List<Class<? extends MeasurementSourceFactory>> autoStartSourceFactories = new ArrayList<>();
        for (Channel channel : getActiveChannels()) {
        	MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
        	Set<SourceParameter> parameters = sourceFactory.getParameters();
        	if (parameters != null && sourceFactory.supportsAutoStart(parameters)) {
        		autoStartSourceFactories.add(channel.getSourceFactory());
        	}
        }
        return autoStartSourceFactories.size() > 0 ? autoStartSourceFactories.get(0) : null;
    }

}
