/*
 * Base for models wrapping a single source curve. Construction fails if the source chain already
 * contains a model of this class, and getModel checks this model before delegating to the source.
 */
package org.pelviria.roastingintelligence.model.impl;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Simple facade model extended by other models
 */
public abstract class FacadeCurveModel extends AbstractCurveModel {

    protected final CurveModel _source;

    public FacadeCurveModel(CurveModel source) {
        if (source.getModel(this.getClass()) != null) {
            throw new IllegalStateException("Duplicate model in hierachy");
        }
        _source = source;
    }

    @Override
    public <T extends CurveModel> T getModel(Class<T> type) {
        if (type.isInstance(this)) {
            return (T) this;
        }
        return _source.getModel(type);
    }
}
