package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Curve;

/**
 * Writes a map of curves as a JSON array, one object per entry in the map's iteration order,
 * holding the name, the unit's enum name and the curve under values. This is the layout
 * CurveDeserializer reads back.
 */
public class CurveSerializer extends StdSerializer<Map<String, Curve>> {

    public CurveSerializer() {
        super(Map.class, false);
    }

    @Override
    public void serialize(Map<String, Curve> value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonGenerationException {

        jgen.writeStartArray();
        for (Map.Entry<String, Curve> entry : value.entrySet()) {
            jgen.writeStartObject();
            jgen.writeStringField("name", entry.getKey());
            // Every curve must have a non-null unit, since name() is called on it.
            jgen.writeStringField("unit", entry.getValue().getUnit().name());
            // The curve is written by whatever serializer Jackson resolves for its type.
            jgen.writeObjectField("values", entry.getValue());
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
    }

}
