/*
 * Singleton that plays Sound constants as JavaFX AudioClips, building each clip on first use and
 * reusing it from a cache. It tracks at most one current clip plus an optional caller identifier,
 * and any new play stops the previous one first. The volume and repetition multiplier are read at
 * each play, so changes only affect later playbacks. The play and stop methods are synchronized,
 * but the setters are not.
 */
package com.pelviria.roastingintelligence.ui.audio;

import java.util.Objects;
import java.util.WeakHashMap;

import javafx.scene.media.AudioClip;

/**
 * SoundManager for caching the sound clips, adjusting volume and repetition.
 */
public final class SoundManager {
    /**
     * Keys are enum constants, which stay strongly reachable through their static fields, so
     * cached clips are effectively kept.
     */
    private final WeakHashMap<Sound, AudioClip> cache = new WeakHashMap<>();
    
    /**
     * Global multiplier applied on top of each sound's own count.
     */
    private int repetitions = 1;
    /**
     * Applied to the clip at every play; AudioClip volume ranges from 0.0 to 1.0.
     */
    private double volume = 0.7;
    private AudioClip currentlyPlayingClip = null;
    private String currentlyPlayingIdentifier = null;
    
    public static SoundManager get(){
        return SoundManagerHolder.INSTANCE;
    }
    
    private SoundManager() {}
    
    // Holder
	private static final class SoundManagerHolder {
        private static final SoundManager INSTANCE = new SoundManager();
    }
    
	public synchronized void play(Sound sound){
		play(sound, null);
	}
	
	public synchronized void play(Sound sound, String identifier) {
		AudioClip clip = cache.get(Objects.requireNonNull(sound, "Null 'sound' parameter."));
		if(clip == null) {
			final String soundFile = sound.getSoundFile();
			if(soundFile != null) {
				clip = new AudioClip(soundFile);
				cache.put(sound, clip);
			}
		}
		
		// Runs before the null check, so a failed load still stops the previous playback and
		// clears its identifier before throwing.
		stop();
		
		if(clip == null)
			throw new IllegalStateException("Could not load sound: " + sound);
		
		currentlyPlayingClip = clip;
		currentlyPlayingIdentifier = identifier;
		
		clip.setVolume(getVolume());
		// For example, LEGACY has 2 repetitions; with the manager set to 3, this gives 2 × 3 = 6
		// cycles.
		clip.setCycleCount(sound.getRepetitions() * getRepetitions());
		clip.play();
	}
    
    public boolean isPlaying() {
        // A clip that finished on its own stays recorded, so this also asks the clip whether it is
        // still playing.
        return currentlyPlayingClip != null && currentlyPlayingClip.isPlaying();
    }
    
    public boolean isPlaying(String identifier) {
        Objects.requireNonNull(identifier, "Null 'identifier' parameter.");
        return isPlaying() && identifier.equals(currentlyPlayingIdentifier);
    }
	
	public synchronized void stop(){
		// Does nothing when no clip is tracked.
		if(currentlyPlayingClip != null){
			currentlyPlayingClip.stop();
			currentlyPlayingClip = null;
			currentlyPlayingIdentifier = null;
		}
	}
	
	public String getCurrentlyPlayingIdentifier() {
	    return currentlyPlayingIdentifier;
	}
	
	public int getRepetitions() {
		return repetitions;
	}
	
	public void setRepetitions(int repetitions) {
		// Not validated and not applied to the clip already playing.
		this.repetitions = repetitions;
	}
	
	public double getVolume() {
		return volume;
	}
	
	public void setVolume(double volume) {
		this.volume = volume;
	}
}
