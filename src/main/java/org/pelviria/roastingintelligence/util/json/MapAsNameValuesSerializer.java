package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * Serializes a Map&lt;String, Measure&gt; as a flat array such as:
 *
 * <pre>
 * <code>
 * [
 *   {"name" : "EBT", "value": 280.0},
 *   {"name" : "ETbtDiff", "value": 25.0},
 *   {"name" : "EtBT", "value": 255.0},
 *   {"name" : "BT", "value": 230.0}
 * ]</pre>
 */
public class MapAsNameValuesSerializer extends StdSerializer<Map<String, ?>> {

    private static final long serialVersionUID = 1259445170897609007L;

    public MapAsNameValuesSerializer() {
        super(Map.class, false);
    }

    @Override
    public void serialize(Map<String, ?> value, JsonGenerator jgen, SerializerProvider provider) throws IOException,
            JsonProcessingException {

        // Array order follows the map's iteration order.
        jgen.writeStartArray();
        for (Map.Entry<String, ?> entry : value.entrySet()) {
            jgen.writeStartObject();

            // Write name as string
            jgen.writeFieldName("name");
            jgen.writeString(entry.getKey());

            // Write value as measure / as values array if it's a map or collection
            if (entry.getValue() instanceof Map || entry.getValue() instanceof Collection)
                jgen.writeFieldName("values");
            else
                jgen.writeFieldName("value");
            jgen.writeObject(entry.getValue());

            jgen.writeEndObject();
        }
        jgen.writeEndArray();
    }
}
