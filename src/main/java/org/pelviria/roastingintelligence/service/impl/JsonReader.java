/*
 * Reads roasts, between-batch logs, preferences, data and alarms from JSON with one shared Jackson
 * mapper that ignores unknown properties and decodes colors from hex strings. Roast and preference
 * files are first parsed into a tree, rewritten from older layouts, and only then bound to their
 * classes, so old files load into the current model. Alarm files must carry both a version and an
 * alarms field.
 */
package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TreeTraversingParser;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;

public class JsonReader {

    private final Log _log = LogFactory.getLog(JsonReader.class);

    private final ObjectMapper _mapper;

    public JsonReader() {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(Color.class, new ColorDeserializer());
        _mapper = new ObjectMapper();
        // Extra fields in a file are skipped instead of making binding fail.
        _mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        _mapper.registerModule(module);
    }

    public Roast read(Reader reader) throws IOException {
        ObjectNode rootNode = _mapper.readValue(reader, ObjectNode.class);
        /** the version is only logged, not mapped */
        JsonNode version = rootNode.remove("version");
        if (version != null) {
            _log.debug("Loading roast file version " + version.asText());
        }
        /** legacy roastValue field moves into the measures */
        JsonNode roastValueNode = rootNode.remove("roastValue");
        if (roastValueNode != null) {
            String roastValue = roastValueNode.asText();
            // A JSON null gives the text "null" from asText, so it is skipped along with blank
            // values.
            if (roastValue != null && roastValue.trim().length() > 0 && !roastValue.trim().equals("null")) {
                // findValue searches the whole tree and returns the first "measures" node it finds
                // at any depth.
                ObjectNode measureNode = (ObjectNode)rootNode.findValue("measures");
                if (measureNode == null) {
                    measureNode = _mapper.createObjectNode();
                }
                ObjectNode newNode = _mapper.createObjectNode();
                // The amount is kept as text, exactly as it appeared in the old field.
                newNode.put("amount", roastValue);
                newNode.put("unit", Defaults.ROAST_VALUE_UNIT.name());
                measureNode.put("roastValue", newNode);
                rootNode.put("measures", measureNode);
            }
        }
        /** measures stored as an object become an array of name/value pairs */
        JsonNode measureNode = rootNode.get("measures");
        // Runs after the roastValue merge, which writes into object form. Example:
        // {"roastValue":{...}} becomes [{"name":"roastValue","value":{...}}]; measures that are
        // already an array are left as they are.
        if (measureNode != null && measureNode.isObject()) {
            ArrayNode measureArray = _mapper.createArrayNode();
            Iterator<Map.Entry<String, JsonNode>> iterator = measureNode.fields();
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = iterator.next();
                ObjectNode newNode = _mapper.createObjectNode();
                newNode.put("name", entry.getKey());
                newNode.put("value", entry.getValue());
                measureArray.add(newNode);
            }
            rootNode.put("measures", measureArray);
        }
        /** removal of schedule data */
        if (rootNode.has("schedule")) {
            rootNode.remove("schedule");
        }
        // Binds the rewritten tree, not the original text.
        Roast roast = _mapper.readValue(new TreeTraversingParser(rootNode), Roast.class);
        return roast;
    }

    public UnsavedBetweenBatchLog readBetweenBatchLog(Reader reader) throws IOException {
        // Bound directly with no migration step.
        return _mapper.readValue(reader, UnsavedBetweenBatchLog.class);
    }

    public Preferences readPreferences(Reader reader) throws IOException {
        ObjectNode rootNode = _mapper.readValue(reader, ObjectNode.class);
        try {
            JsonNode channelsNode = rootNode.get("channels");
            if (channelsNode != null) {
                for (JsonNode jsonNode : channelsNode) {
                    ObjectNode channelNode = (ObjectNode)jsonNode;
                    JsonNode nameNode = channelNode.get("name");
                    // The pattern needs at least one character before "Temperature", so a channel
                    // named exactly "Temperature" is left unchanged.
                    if (nameNode != null && nameNode.asText() != null && nameNode.asText().matches(".+Temperature")) {
                        JsonNode rorNode = channelNode.get("riseRate");
                        if (rorNode != null) {
                            // Any riseRate above zero becomes ror true; zero, negative or
                            // non-numeric values give false.
                            channelNode.put("ror", rorNode.asInt() > 0);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // A failure is only logged, and binding still runs on whatever part of the tree was
            // already rewritten.
            _log.error("Error migrating AppModel", ex);
        }
        return _mapper.readValue(new TreeTraversingParser(rootNode), Preferences.class);
    }

    public Data readData(Reader reader) throws IOException {
        return _mapper.readValue(reader, Data.class);
    }

    public List<Alarm> readAlarms(Reader reader) throws IOException {
        ObjectNode rootNode = _mapper.readValue(reader, ObjectNode.class);
        JsonNode version = rootNode.remove("version");
        if (version != null) {
            _log.debug("Loading alarms file version " + version.asText());
            JsonNode alarmsNode = rootNode.get("alarms");
            if (alarmsNode != null) {
                // Only the contents of "alarms" are bound, as a List of Alarm.
                return _mapper.treeToValue(alarmsNode, TypeFactory.defaultInstance().constructCollectionType(List.class, Alarm.class));
            } else {
                throw new IOException("Error reading alarms file: missing alarms data.");
            }
        } else {
            throw new IOException("Error reading alarms file: missing version.");
        }
    }

    public class ColorDeserializer extends JsonDeserializer<Color> {

        @Override
        public Color deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Reads six hex digits as RGB, so "ff8000" becomes 0xFF8000. The int constructor
            // ignores alpha, which makes the color opaque; blank text gives null and non-hex text
            // throws NumberFormatException.
            String colorHexString = jp.getText();
            if (StringUtils.isNotBlank(colorHexString)) {
                return new Color(Integer.parseInt(colorHexString, 16));
            } else {
                return null;
            }
        }
    }

}
