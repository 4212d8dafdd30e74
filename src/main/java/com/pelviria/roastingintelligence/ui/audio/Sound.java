/*
 * Lists the bundled alert sounds, each with an audio file, a translated display name and a base
 * repetition count. The file is resolved from the classpath when the enum is initialised. Playback
 * is handed to the SoundManager singleton, which caches one clip per constant.
 */
package com.pelviria.roastingintelligence.ui.audio;

import java.util.Objects;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Enumerates the available sounds
 */
public enum Sound {

  INFORMATIVE1("informative-01.mp3", Messages.c_("Name of a sound", "Informative 1")),
  INFORMATIVE2("informative-02.mp3", Messages.c_("Name of a sound", "Informative 2")),
  INFORMATIVE3("informative-03.mp3", Messages.c_("Name of a sound", "Informative 3")),
  INFORMATIVE4("informative-04.mp3", Messages.c_("Name of a sound", "Informative 4")),
  INFORMATIVE5("informative-05.mp3", Messages.c_("Name of a sound", "Informative 5")),
  INFORMATIVE6("informative-06.mp3", Messages.c_("Name of a sound", "Informative 6")),
  /**
   * The only constant with a base count of 2, so it plays twice for every manager repetition.
   */
  LEGACY("legacy.mp3", 2, Messages.c_("Name of a sound", "Warning 1")),
  WARNING1("warning-01.mp3", Messages.c_("Name of a sound", "Warning 2")),
  WARNING2("warning-02.mp3", Messages.c_("Name of a sound", "Warning 3")),
  WARNING3("warning-03.mp3", Messages.c_("Name of a sound", "Warning 4")),
  WARNING4("warning-04.mp3", Messages.c_("Name of a sound", "Warning 5")),
  WARNING5("warning-05.mp3", Messages.c_("Name of a sound", "Warning 6"));

  private final int repetitions;
  private final String soundFile;
  private final String soundName;

  private Sound(String soundFileName, String soundName) {
    // Sounds declared without a count play once per manager repetition.
    this(soundFileName, 1, soundName);
  }

  private Sound(String soundFileName, int repetitions, String soundName) {
    Objects.requireNonNull(soundFileName, "Null 'soundFileName' parameter.");
    // Each file must exist under /audio/ on the classpath. If it is missing, getResource returns
    // null and this line throws while the enum is initialised.
    soundFile = Sound.class.getResource("/audio/" + soundFileName).toExternalForm();
    // The count is clamped to at least 1, so values such as 0 or -3 become 1.
    this.repetitions = Math.max(1, repetitions);
    this.soundName = soundName;
  }

  public int getRepetitions() {
    return repetitions;
  }

  /**
   * Package-private and read by SoundManager when it first builds the clip.
   */
  String getSoundFile() {
    return soundFile;
  }

  public String getSoundName() {
    return soundName;
  }

  public void play() {
    // With a null identifier, isPlaying(String) never matches this playback.
    play(null);
  }

  /**
   * <p>Plays the sound using the SoundManager.</p>
   *
   * @param identifier | Optional identifier of the playback, may be null.
   */
  public void play(String identifier) {
    SoundManager.get().play(this, identifier);
  }
}
