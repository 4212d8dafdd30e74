/*
 * Link label whose text is the analysis ID tag and whose path targets the analysis's physical
 * record.
 */
package com.pelviria.roastingintelligence.ui.components;

import org.pelviria.roastingintelligence.model.Analysis;

/**
 * Link to an {@link Analysis} physical.
 */
public class LinkToPhysicalLabel extends AbstractLinkLabel<Analysis> {

  @Override
  public void init(Analysis analysis) {
    setText(analysis.getIdTag());
    path = String.format("/r/physical/%s", analysis.getPhysical().getId());
  }

}
