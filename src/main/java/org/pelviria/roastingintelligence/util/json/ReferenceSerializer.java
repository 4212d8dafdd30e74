package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Serializes a reference Object in the form of &lt;field&gt; : { "id" : long }.
 * It is simply reduced to only its id.
 */
public class ReferenceSerializer extends StdSerializer<Long> {

    private static final long serialVersionUID = 1L;

    public ReferenceSerializer() {
        // For example, 42 is written as {"id": 42}, which ReferenceDeserializer reads back to 42.
        super(Long.class, true);
    }

    @Override
    public void serialize(Long value, JsonGenerator jgen,
            SerializerProvider provider) throws IOException,
            JsonGenerationException {
        jgen.writeStartObject();
        // Only write ID
        jgen.writeFieldName("id");
        jgen.writeNumber(value);
        jgen.writeEndObject();
    }
}
