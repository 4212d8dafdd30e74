/*
 * Holds only a name and is visible only inside its package.
 */
package org.pelviria.roastingintelligence.model;

class CuppingSheetItem {

  private String _name;

  public String getName() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

}
