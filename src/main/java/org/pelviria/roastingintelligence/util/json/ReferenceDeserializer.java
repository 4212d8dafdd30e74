/*
 * Reduces a reference to its id as a Long. It accepts an object such as {"id": 42}, a plain
 * integer such as 42, or a JSON null, which gives null. Any other token throws
 * IllegalStateException.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Deserializes a reference Object from a JSON field, as {"id" : long}. It is
 * simply reduced to only its id.
 */
public class ReferenceDeserializer extends StdDeserializer<Long> {

    private static final long serialVersionUID = 1L;

    public ReferenceDeserializer() {
        super(Long.class);
    }

    @Override
    public Long deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        Long id = null;
        if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
            // Other fields in the object are skipped, "id" matches case-insensitively, and a
            // repeated id keeps the last value.
            while (jp.nextValue() != JsonToken.END_OBJECT) {
                if ("id".equalsIgnoreCase(jp.getCurrentName())) {
                    // If the id value is not numeric, Jackson's getLongValue throws a parse
                    // exception.
                    id = jp.getLongValue();
                }
            }
            // An object without an id field is rejected, not mapped to null.
            if (id == null)
                throw new IllegalStateException("Field \"id\" expected!");
        } else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
            id = jp.getLongValue();
        } else if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            throw new IllegalStateException("No valid reference format!");
        }
        return id;
    }

}
