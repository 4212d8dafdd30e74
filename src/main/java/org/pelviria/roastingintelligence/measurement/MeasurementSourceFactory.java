/*
 * Describes one kind of measurement device through its channel count, types, per-measure units and
 * setup parameters, and builds its measurement sources; setup takes parameter values and may
 * throw.
 */
package org.pelviria.roastingintelligence.measurement;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface MeasurementSourceFactory
{
    int getChannelCount();

    String[] getTypes();

    Unit getUnit(final String unitName);

    Set<SourceParameter> getParameters();

    void setup(Set<SourceParameter> parameters) throws Exception;

    /**
     * Defaults give no setup warnings, make each measure's alias its own name, and report
     * auto-start as unsupported for any parameters.
     */
    default List<String> getSetupWarnings()
    {
        return Collections.emptyList();
    }

    MeasurementSource[] getMeasurementSources() throws IOException;
    
    default String getAlias(String measureName)
    {
        return measureName;
    }
    
    default boolean supportsAutoStart(Set<SourceParameter> parameters) {
        return false;
    }
}
