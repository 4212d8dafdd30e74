/*
 * Link label whose text is the analysis ID tag and whose path uses the analysis's own ID.
 */
package com.pelviria.roastingintelligence.ui.components;

import org.pelviria.roastingintelligence.model.Analysis;

/**
 * Link to an {@link Analysis} sensorial.
 */
public class LinkToSensorialLabel extends AbstractLinkLabel<Analysis> {

  @Override
  public void init(Analysis analysis) {
    setText(analysis.getIdTag());
    path = String.format("/r/sensorial/%s", analysis.getId());
  }

}
