/*
 * Link label showing the roast's lot ID tag, with a path built from the lot's ID.
 */
package com.pelviria.roastingintelligence.ui.components;

import org.pelviria.roastingintelligence.model.Roast;

/**
 * Link to a {@link Roast}.
 */
public class LinkToRoastLabel extends AbstractLinkLabel<Roast> {

  @Override
  public void init(Roast roast) {
    setText(roast.getLot().getIdTag());
    path = String.format("/r/roast/%s", roast.getLot().getId());
  }

}
