/*
 * Fills a map from a JSON array of objects, each with a name and either a value, read through the
 * Measure deserializer, or a values object, read as a TreeMap<Long, Double> sorted by key. The
 * three-argument form fills the map it is given; the two-argument form passes a new LinkedHashMap,
 * so entries keep their array order. This reads the layout MapAsNameValuesSerializer writes.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.Measure;

/**
 * Deserializes named values from a flat array such as:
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
public class MapAsNameValuesDeserializer extends StdDeserializer<Map<String, Object>> {

    private static final long serialVersionUID = 2357782234266221778L;

    public MapAsNameValuesDeserializer() {
        super(Map.class);
    }

    @Override
    public Map<String, Object> deserialize(JsonParser jp, DeserializationContext ctxt, Map<String, Object> intoValue)
            throws IOException, JsonProcessingException {

        // Both delegate deserializers are resolved from the context on every call.
        MapType mapType = TypeFactory.defaultInstance().constructMapType(TreeMap.class, Long.class, Double.class);
        JsonDeserializer<Object> mapDeserializer = ctxt.findContextualValueDeserializer(mapType, null);

        JavaType measureType = TypeFactory.defaultInstance().constructType(Measure.class);
        JsonDeserializer<Object> measureDeserializer = ctxt.findContextualValueDeserializer(measureType, null);

        // For non-array input, the given map is returned unchanged.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                Object object = null;
                // Field names match case-insensitively; if an object has both value and values,
                // whichever comes last wins because object is overwritten; other scalar fields are
                // skipped.
                while (jp.nextValue() != JsonToken.END_OBJECT) {
                    if ("name".equalsIgnoreCase(jp.getCurrentName())) {
                        name = jp.getText();
                    } else if ("value".equalsIgnoreCase(jp.getCurrentName())) {
                        object = measureDeserializer.deserialize(jp, ctxt);
                    } else if ("values".equalsIgnoreCase(jp.getCurrentName())) {
                        object = mapDeserializer.deserialize(jp, ctxt);
                    }
                }
                // An entry with neither value nor values maps its name to null, and a repeated
                // name keeps the last object. Whether a missing name, stored as a null key, is
                // accepted depends on the map passed in.
                intoValue.put(name, object);
            }
        }

        return intoValue;
    }

    @Override
    public Map<String, Object> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        // LinkedHashMap keeps entries in the order they appear in the array.
        return deserialize(jp, ctxt, new LinkedHashMap<String, Object>());
    }

}
