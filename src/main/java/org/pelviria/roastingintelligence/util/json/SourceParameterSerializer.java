/*
 * Writes a map of source names to parameter sets as nested JSON, with one inner object per source
 * that maps each parameter name to its string value.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class SourceParameterSerializer extends StdSerializer<Map<String, Set<SourceParameter>>> {

	public SourceParameterSerializer() {
		super(Set.class, false);
	}

	@Override
	public void serialize(Map<String, Set<SourceParameter>> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject();
		for (Map.Entry<String, Set<SourceParameter>> sourceEntry : value.entrySet()) {
			// Null or empty sets are dropped along with their key, so {"probe":{a=1},"idle":{}}
			// becomes {"probe":{"a":"1"}}.
			if (sourceEntry.getValue() != null && !sourceEntry.getValue().isEmpty()) {
				gen.writeFieldName(sourceEntry.getKey());
				gen.writeStartObject();
				for (SourceParameter s : sourceEntry.getValue()) {
					// Each parameter becomes its own field, so two parameters with the same name
					// repeat a key.
					gen.writeStringField(s.getName(), s.getValue());
				}
				gen.writeEndObject();
			}
		}
		gen.writeEndObject();
	}
}
