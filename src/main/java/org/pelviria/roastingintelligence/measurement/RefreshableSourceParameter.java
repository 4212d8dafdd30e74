/*
 * A source parameter whose subclasses compute a fresh String array from a collection of parameter
 * values through refresh.
 */
package org.pelviria.roastingintelligence.measurement;

import java.util.Collection;

public abstract class RefreshableSourceParameter extends SourceParameter
{
    public RefreshableSourceParameter(String name, Class<?> type, String value)
    {
        super(name, type, value);
    }

    public abstract String[] refresh(final Collection<SourceParameter> paramValues);
}
