package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns a JSON string holding a fully qualified class name into that Class. If the class cannot be
 * found, it logs a warning and returns null instead of failing. Any token other than a string also
 * yields null.
 */
public class LenientClassDeserialzer extends StdDeserializer<Class<?>> {

    private static final long serialVersionUID = 1L;
    private final Log log = LogFactory.getLog(LenientClassDeserialzer.class);

    protected LenientClassDeserialzer() {
        super(Class.class);
    }

    @Override
    public Class<?> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        Class<?> clazz = null;
        if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
            String className = jp.getValueAsString();
            try {
                // Class.forName loads and initializes the class with this class's loader, so the
                // class's static initializers run here.
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Only ClassNotFoundException is caught; linkage or initializer errors still
                // propagate.
                log.warn("Class not found: " + className);
            }
        }

        return clazz;
    }
}
