/*
 * Holds one analysis result: an id, an id tag, a free-text summary, and sets of cuppings and
 * physical records. It also derives three values from that data. A score is parsed from the start
 * of the summary, and one physical record is picked from the set. Sensory descriptors from every
 * cupping item are tallied by name. The summary is written to JSON as "resultSummary", and the
 * derived getters are left out of JSON.
 */
package org.pelviria.roastingintelligence.model;

import com.pelviria.util.Collect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Analysis {

  private Long _id;
  private String _idTag;

  private String _summary;

  /**
   * Both sets start as immutable empty sets, so callers must replace them through the setters
   * rather than add to them.
   */
  private Set<Cupping> _cuppings = Collections.emptySet();
  private Set<Physical> _physicals = Collections.emptySet();

  public Long getId() {
    return _id;
  }

  public void setId(Long id) {
    _id = id;
  }

  public String getIdTag() {
    return _idTag;
  }

  public void setIdTag(String idTag) {
    _idTag = idTag;
  }

  @JsonProperty("resultSummary")
  public String getSummary() {
    return _summary;
  }

  public void setSummary(String summary) {
    _summary = summary;
  }

  public Set<Cupping> getCuppings() {
    return _cuppings;
  }

  public void setCuppings(Set<Cupping> cuppings) {
    _cuppings = cuppings;
  }

  public Set<Physical> getPhysicals() {
    return _physicals;
  }

  public void setPhysicals(Set<Physical> physicals) {
    _physicals = physicals;
  }

  @JsonIgnore
  public Physical getPhysical() {
    return _physicals != null ? Collect.first(_physicals) : null;
  }

  @JsonIgnore
  public Float getScore() {
    // StringUtils.split returns null for a null summary and skips empty tokens. For example,
    // "86.5,clean" gives the first token "86.5", which becomes 86.5f.
    String[] split = StringUtils.split(_summary, ",");
    // The whole first token must be digits with an optional decimal part. " 86.5", "-2" and "86."
    // all give null.
    if ((split != null) && (split.length > 0) && split[0].matches("\\d+(?:\\.\\d+)?")) {
      return Float.parseFloat(split[0]);
    }
    return null;
  }

  @JsonIgnore
  public Map<Descriptor, Integer> getDescriptorsCounted() {
    if ((_cuppings == null) || _cuppings.isEmpty()) {
      return Collections.emptyMap();
    }
    // Counts are keyed by name, so descriptors with the same name from different items merge into
    // one entry.
    Map<String, Integer> descriptorCount = new HashMap<>();
    Map<Descriptor, Integer> descriptors = new LinkedHashMap<>();
    _cuppings.stream()
        .flatMap(c -> c.getItems().stream())
        .flatMap(i -> i.getDescriptors().stream())
        .filter(d -> {
          if (descriptorCount.containsKey(d.getName())) {
            descriptorCount.put(d.getName(), descriptorCount.get(d.getName()) + 1);
            return false;
          } else {
            descriptorCount.put(d.getName(), 1);
            return true;
          }
        })
        .sorted((l, r) -> l.getName().compareTo(r.getName()))
        .sorted((l, r) -> descriptorCount.get(r.getName()).compareTo(descriptorCount.get(l.getName())))
        .forEach(d -> descriptors.put(d, descriptorCount.get(d.getName())));
    return descriptors;
  }

}
