/*
 * Configures one measurement channel. It holds a fixed name, a source factory class, an index, a
 * probe type, a visibility set, an offset, a rate-of-rise flag, a colour and a primary flag.
 * Jackson auto-detection is turned off, so properties come only from explicitly annotated members,
 * in the order that JsonPropertyOrder gives. The mutable fields are volatile, so a write from one
 * thread is seen by later reads in another. A channel counts as active only once both its source
 * factory and its probe type are set.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Color;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Locale;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.json.LenientClassDeserialzer;

/**
 * With every visibility set to NONE, renaming an unannotated getter or field does not change the
 * JSON.
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonPropertyOrder({ "name", "sourceFactory", "index", "type", "visibility", "offset", "ror", "color", "primary" })
public class Channel implements Cloneable, Serializable {

  private static final long serialVersionUID = 6463652454129968693L;

  public static enum Visibility {
    STATUS,
    CHART
  }

  // The name is fixed at construction and serves as the key for curves elsewhere.
  private final String _name;
  private volatile Class<? extends MeasurementSourceFactory> _sourceFactory;
  private volatile int _index;
  private volatile String _probeType;
  // The constructor fills this with every Visibility value, so a new channel shows in both status
  // and chart.
  private volatile EnumSet<Visibility> _visibility;
  private volatile double _offset;
  private volatile boolean _rorEnabled;
  private volatile Color _color = Color.LIGHT_GRAY;
  private volatile boolean _primary = false;

  @JsonCreator
  public Channel(@JsonProperty("name") String name) {
    _name = name;
    _visibility = EnumSet.allOf(Visibility.class);
  }

  // Read-only after creation
  @JsonProperty
  public String getName() {
    return _name;
  }

  // Identify if this is a 'dummy' channel that should only be used for
  // real Roastbrain PID controls
  @JsonIgnore
  public boolean isControlChannel() {
    // The regex must match the whole name: at least one character, then "control" or "Control" at
    // the end. "BurnerControl" matches, while "control" and "ControlBT" do not.
    return _name.matches(".+[cC]ontrol");
  }

  @JsonProperty
  public Class<? extends MeasurementSourceFactory> getSourceFactory() {
    return _sourceFactory;
  }

  @JsonDeserialize(using = LenientClassDeserialzer.class)
  public void setSourceFactory(Class<? extends MeasurementSourceFactory> sourceFactory) {
    _sourceFactory = sourceFactory;
  }

  @JsonProperty
  public int getIndex() {
    return _index;
  }

  public void setIndex(int index) {
    _index = index;
  }

  public boolean isActive() {
    // Either field left null makes the channel inactive. BetweenBatchLog.getCurves then skips its
    // curve.
    return (_sourceFactory != null) && (_probeType != null);
  }

  @JsonProperty("type")
  public String getProbeType() {
    return _probeType;
  }

  public void setProbeType(String probeType) {
    _probeType = probeType;
  }

  @JsonProperty
  public EnumSet<Visibility> getVisibility() {
    return _visibility;
  }

  public void setVisibility(EnumSet<Visibility> visibility) {
    _visibility = visibility;
  }

  public boolean isVisible(Visibility visibility) {
    return _visibility.contains(visibility);
  }

  @JsonProperty
  public double getOffset() {
    return _offset;
  }

  public void setOffset(double offset) {
    _offset = offset;
  }

  @JsonProperty("ror")
  public boolean isRorEnabled() {
    return _rorEnabled;
  }

  public void setRorEnabled(boolean rorEnabled) {
    _rorEnabled = rorEnabled;
  }

  @JsonProperty
  public Color getColor() {
    return _color;
  }

  public void setColor(Color color) {
    _color = color;
  }

  @JsonProperty
  public boolean isPrimary() {
    return _primary;
  }

  public void setPrimary(boolean primary) {
    _primary = primary;
  }

  @Override
  public String toString() {
    // Locale.ENGLISH keeps a dot as the decimal separator, and %+.1f always shows the sign. For
    // index 2, type "K", name "BT", offset -3 and RoR true, this gives "Channel 2 type K (BT -3.0,
    // RoR true)".
    return String.format(Locale.ENGLISH, "Channel %d type %s (%s %+.1f, RoR %s)", _index, _probeType, _name, _offset, _rorEnabled);
  }

  @Override
  public Channel clone() {
    try {
      // super.clone is shallow, so the clone shares the same visibility EnumSet. Change it through
      // setVisibility rather than editing its contents.
      return (Channel) super.clone();
    } catch (CloneNotSupportedException ex) {
      // The class implements Cloneable, so the checked exception is only rethrown unchecked.
      throw new RuntimeException(ex);
    }
  }

}
