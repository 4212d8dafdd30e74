/*
 * A lot of stock. It holds an id, an id tag, a creation date, a name, a project, a weight, a
 * location and a set of source transactions. JSON writes these in a fixed order and leaves out the
 * sources when they are empty.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

@JsonPropertyOrder({ "id", "idTag", "creationDate", "name", "project", "location", "weight", "sources" })
public class Lot implements Identifiable {

  private Long _id;
  private String _idTag;
  private Date _creationDate;
  private String _name;
  private Project _project;
  private Measure _weight;

  private Location _location;

  // Final with no setter, so sources are added and removed through getSources. Insertion order is
  // kept.
  private final Set<LotTransaction> _sources = new LinkedHashSet<>();

  public Lot() {
    super();
  }

  public Lot(Long id, String name) {
    // Delegates to the no-argument constructor so any setup there also runs here.
    this();
    _id = id;
    _name = name;
  }

  @Override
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

  public Date getCreationDate() {
    return _creationDate;
  }

  public void setCreationDate(Date creationDate) {
    _creationDate = creationDate;
  }

  @Override
  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public Project getProject() {
    return _project;
  }

  public void setProject(Project project) {
    _project = project;
  }

  public Measure getWeight() {
    return _weight;
  }

  public void setWeight(Measure weight) {
    _weight = weight;
  }

  public Location getLocation() {
    return _location;
  }

  public void setLocation(Location location) {
    _location = location;
  }

  // NON_EMPTY leaves the sources out of JSON when the set is empty.
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Set<LotTransaction> getSources() {
    return _sources;
  }

  @Override
  public String toString() {
    // With tag "L12", name "Kenya" and weight w, this prints "[L12] Kenya w". A null name leaves
    // just "[L12] w", and a null weight prints "null".
    return String.format("[%s]%s %s", _idTag, _name != null ? " " + _name : "", _weight);
  }

}
