package org.pelviria.roastingintelligence.util.json;

import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.Curve;

/**
 * Reads a JSON array of objects carrying name, unit and values into an insertion-ordered map from
 * curve name to Curve. Each values object goes through Jackson's deserializer for TreeMap<Long,
 * Double>, so the points arrive sorted by key before being copied into the curve. This reads the
 * layout that CurveSerializer writes.
 */
public class CurveDeserializer extends StdDeserializer<Map<String, Curve>> {

    private static final long serialVersionUID = 4746567512001773153L;

    public CurveDeserializer() {
        super(Map.class);
    }

    @Override
    public Map<String, Curve> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
            JsonProcessingException {
        MapType mapType = TypeFactory.defaultInstance().constructMapType(TreeMap.class, Long.class, Double.class);
        // Resolved from the context on each call, so the context's configured key and value
        // handling applies.
        JsonDeserializer<Object> mapDeserializer = ctxt.findContextualValueDeserializer(mapType, null);

        // Any input other than an array yields null, without consuming tokens.
        if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
            Map<String, Curve> curves = new LinkedHashMap<String, Curve>();

            // Stops at the first token that is not an object start, normally the closing
            // END_ARRAY.
            while (jp.nextToken() == JsonToken.START_OBJECT) {
                String name = null;
                Unit unit = null;
                Map<Long, Double> values = null;
                // nextValue skips past the field name to its value, so getCurrentName names the
                // field being read; names match case-insensitively, and other scalar fields are
                // skipped.
                while (jp.nextValue() != JsonToken.END_OBJECT) {
                    if ("name".equalsIgnoreCase(jp.getCurrentName())) {
                        name = jp.getText();
                    } else if ("unit".equalsIgnoreCase(jp.getCurrentName())) {
                        // Unit.valueOf throws IllegalArgumentException for an unknown or
                        // differently cased unit name.
                        unit = Unit.valueOf(jp.getText());
                    } else if ("values".equalsIgnoreCase(jp.getCurrentName())) {
                        values = (Map<Long, Double>) mapDeserializer.deserialize(jp, ctxt);
                    }
                }
                Curve curve = new Curve(unit);
                curve.putAll(values);
                // A repeated name replaces the earlier curve but keeps that curve's original
                // position in the map.
                curves.put(name, curve);
            }

            return curves;
        }

        return null;
    }

}
