package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

/**
 * Reads a JSON object keyed by measurement source factory class names into an insertion-ordered
 * map from factory name to the recognised parameters, each carrying its string value.
 */
public class SourceParameterDeserializer extends StdDeserializer<Map<String, Set<SourceParameter>>> {

	private static final long serialVersionUID = 4748802054729803626L;

	private final Log log = LogFactory.getLog(SourceParameterDeserializer.class);

	public SourceParameterDeserializer() {
		super(Set.class);
	}

	@Override
	public Map<String, Set<SourceParameter>> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException,
			JsonProcessingException {

		Set<MeasurementSourceFactory> factories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
		Map<String, Set<SourceParameter>> sourceConfiguration = new LinkedHashMap<>();
		// Entered on the outer START_OBJECT, so each pass begins on a factory-name field.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String factoryName = jp.getCurrentName();

			// A key matches a factory only when it equals the factory class's simple name exactly.
			Optional<MeasurementSourceFactory> factory = factories.stream().filter(f -> f.getClass().getSimpleName().equals(factoryName)).findFirst();
			Set<SourceParameter> parameters = new LinkedHashSet<>();
			if (factory.isPresent()) {
				sourceConfiguration.put(factoryName, parameters);
			}
			else {
				log.warn("Ignoring unkown source factory " + factoryName);
			}

			// getting the token
			if (jp.nextToken() == JsonToken.START_OBJECT) {
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					if (jp.getCurrentToken() == JsonToken.FIELD_NAME) {
						String name = jp.getText();
						// Only string values are read as text. Any other token yields null, and
						// that null is what gets set.
						String value = jp.nextTextValue();
						SourceParameter param = factory
								.map(MeasurementSourceFactory::getParameters)
								.orElse(Collections.emptySet()).stream()
								.filter(p -> p.getName().equals(name))
								.findFirst().orElse(null);

						// Parameter names that the matched factory does not declare are dropped
						// without notice.
						if (param != null) {
							param.setValue(value);
							parameters.add(param);
						}
					}
				}
			}
		}
		return sourceConfiguration;
	}

}
