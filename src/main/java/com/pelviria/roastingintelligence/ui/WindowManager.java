package com.pelviria.roastingintelligence.ui;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import javafx.event.EventHandler;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility and manager for active windows. Makes it easy to check whether the given window is already showing an therefore shouldn't be (re)opened again.
 * <br>
 * <br>A Window is associated with an unique identifier. A single identifier but multiple associated windows could occur, but only the first one will be returned by {@link #getWindow(String)}.
 * <br>
 * This class uses a lock flag, in order to allow user to prevent further window registrations.
 * <br><br>Example of use:
 * <pre>
 * // Register a stage
 * Stage stage = ...;
 * boolean success = WindowManager.get().register(stage, "mainStage");
 * 
 * // Check for a window other than the stage in order to display it or do something else in meantime.
 * Optional&lt;Window&gt; mainWindow = WindowManager.get().getWindow("mainStage");
 * 
 * // ... Do other stuff ...
 * // Eventually lock the manager to prevent further registrations, in order to prevent further window creations.
 * WindowManager.get().lock();
 * 
 * // Getting the window?
 * if(mainWindow.isPresent()){
 * 	// Got the window, give focus to it and show it.
 * 	mainWindow.get().requestFocus();
 * 	mainWindow.get().show();
 * } else{
 * 	// Create the window, in this case really create the stage.
 * }
 * ...
 * </pre><br>
 */
public final class WindowManager {
	private static final String DEFAULT_ID = "managed-window-default-id";
	private static final String MANAGED_ID_PROPERTY = "managed-window-id";
	
	/**
	 * Weak keys mean a window is not kept reachable only by this map. The synchronized wrapper
	 * guards single map calls.
	 */
	private final Map<Window, String> showingWindowToIdMap = Collections.synchronizedMap(new WeakHashMap<>());
	
	/**
	 * Both handlers are fields so unregister can pass the same instances to removeEventFilter. A
	 * fresh lambda would not match and would stay attached.
	 */
	private final EventHandler<WindowEvent> onHiddenHandler = e -> unregister((Window)e.getSource());
	private final EventHandler<WindowEvent> onShownHandler = e -> {
		Window window = (Window)e.getSource();
		// Reads the id that register stored on the window, recording it once the window actually
		// shows.
		showingWindowToIdMap.put(window, (String)window.getProperties().getOrDefault(MANAGED_ID_PROPERTY, MANAGED_ID_PROPERTY)); 
	};
	
	private volatile boolean locked = false;
	
	/**<p>Returns singleton.</p>*/
	public static WindowManager get() {
		return WindowsManageraHolder.INSTANCE;
	}
	
	private WindowManager() {}
	
	// Holder
	/**<p>Singleton's holder.</p>*/
	private static final class WindowsManageraHolder {
        private static final WindowManager INSTANCE = new WindowManager();
    }
	
	/**
	 * <p>Returns the first Window associated with the given identifier.</p>
	 * 
	 * @param id | Not null identifier.
	 * @return The window, if any, associated with the given id.
	 */
	public Optional<Window> getWindow(String id){
		Objects.requireNonNull(id, "Null 'id' parameter."); 
		
		// When several windows share an id, WeakHashMap iteration order decides which one comes
		// "first".
		return showingWindowToIdMap.entrySet()
				.stream()
				.filter(e -> id.equals(e.getValue()))
				.map(e -> e.getKey())
				.findFirst();
	}
	
	/**
	 * <p>Returns true if the manager is locked and other windows cannot be registered.</p>
	 * 
	 * @return true if locked.
	 */
	public synchronized boolean isLocked() {
		return locked;
	}
	
	/**
	 * <p>Returns true if the given id is present in the manager; else false.</p>
	 * @param id | Not null identifier.
	 * @return true if a showing window is associated with the id.
	 */
	public boolean isShowing(String id) {
		return showingWindowToIdMap.containsValue(Objects.requireNonNull(id, "Null 'id' parameter."));
	}
	
	/**
	 * <p>Locks the manager preventing further registrations but allowing unregistrations.</p>
	 */
	public synchronized void lock() {
		locked = true;
	}
	
	/**
	 * <p>Registers the given window associating the given id.</p>
	 * <p>If the id is blank a default id is used.</p>
	 * 
	 * @param window | Window to be registered
	 * @param id | Identifier, blank means the default id.
	 * @return true if successfully registered; false means manager is locked.
	 */
	public boolean register(Window window, String id) {
		// Manager has been locked ?
		if(isLocked())
			return false;
		
		// The lock check runs before this null check, so a locked manager returns false even for a
		// null window.
		Objects.requireNonNull(window, "Null 'window' parameter."); 
		// Keeping the id in the window's own properties lets onShownHandler recover it later.
		window.getProperties().put(MANAGED_ID_PROPERTY, StringUtils.isBlank(id) ? DEFAULT_ID :id);
		// Hiding a window goes through unregister, which removes both filters. A window hidden and
		// shown again is not tracked until it is registered again.
		window.addEventFilter(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);
		// A window already showing gets no WINDOW_SHOWN event, so it is recorded immediately.
		// Other windows are recorded on their first show.
		if(window.isShowing())
			showingWindowToIdMap.put(window, (String)window.getProperties().getOrDefault(MANAGED_ID_PROPERTY, MANAGED_ID_PROPERTY));
		else
			window.addEventFilter(WindowEvent.WINDOW_SHOWN, onShownHandler);
		return true;
	}
	
	public Set<Window> showingWindows() 
	{
	  // Returns a snapshot, so callers can iterate while windows are shown or hidden.
	  return Set.copyOf(showingWindowToIdMap.keySet());
	}
	
	/**
	 * <p>Unlocks the manager.</p>
	 */
	public synchronized void unlock() {
		locked = false;
	}
	
	/**
	 * <p>Unregisters the given window.</p>
	 * <p>The window is returned.</p>
	 * <p><b>Important:</b> the method always returns the window even if not registered.</p>
	 * 
	 * @param window | Window to be removed (not null)
	 * @return The removed window.
	 */
	public Window unregister(Window window) {
		Objects.requireNonNull(window, "Null 'window' parameter."); 
		window.removeEventFilter(WindowEvent.WINDOW_HIDDEN, onHiddenHandler);
		window.removeEventFilter(WindowEvent.WINDOW_SHOWN, onShownHandler);
		// Removing a window that was never registered leaves the map unchanged.
		showingWindowToIdMap.remove(window);
		return window;
	}
}
