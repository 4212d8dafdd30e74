/*
 * Writes the application's objects as indented JSON through one shared Jackson mapper, and most
 * outputs get a top-level "version" field from the program's version. Property filters choose
 * which fields go out. Some methods install a filter provider on the shared mapper, where it stays
 * for later calls that set none, while others pass filters to a single writer and leave the mapper
 * unchanged. Colors are written as six-digit hex strings.
 */
package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;

public class JsonWriter {

    private final Version _version;

    private final ObjectMapper _mapper;

    public JsonWriter(Version version) {
        _version = version;
        SimpleModule module = new SimpleModule();
        module.addSerializer(Color.class, new ColorSerializer());
        _mapper = new ObjectMapper();
        // A bean whose filter id has no registered filter is written with all its properties
        // instead of failing.
        _mapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
        _mapper.registerModule(module);
        _mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        // Map entries with null values are left out.
        _mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    public void write(Writer writer, Preferences preferences) throws IOException {
        // Drops sources and channels; writeMachinePreferences writes those with selectedMachineId,
        // so the two outputs split the preferences between them.
        FilterProvider filters = new SimpleFilterProvider().addFilter("preferences",
                SimpleBeanPropertyFilter.serializeAllExcept("sources", "channels"));
        _mapper.setFilterProvider(filters);
        // Converting to a tree first lets the version be added as a top-level field.
        ObjectNode rootNode = _mapper.convertValue(preferences, ObjectNode.class);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void writeMachinePreferences(Writer writer, Preferences preferences) throws IOException {
        FilterProvider filters = new SimpleFilterProvider().addFilter("preferences",
                SimpleBeanPropertyFilter.filterOutAllExcept("selectedMachineId", "sources", "channels"));
        _mapper.setFilterProvider(filters);
        ObjectNode rootNode = _mapper.convertValue(preferences, ObjectNode.class);
        // Clears the filter right after conversion; the tree written next does not need it.
        _mapper.setFilterProvider(null);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void write(Writer writer, Data data) throws IOException {
        _mapper.setFilterProvider(new SimpleFilterProvider().addFilter("roast", SimpleBeanPropertyFilter.serializeAll()));
        ObjectNode rootNode = _mapper.convertValue(data, ObjectNode.class);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void write(Writer writer, Roast roast) throws IOException {
        // Uses whatever filter provider an earlier call left on the mapper.
        ObjectNode rootNode = _mapper.convertValue(roast, ObjectNode.class);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void writeShort(Writer writer, Roast roast) throws IOException {
        FilterProvider filters = new SimpleFilterProvider().addFilter("roast", SimpleBeanPropertyFilter.filterOutAllExcept("notes"));
        // A per-call writer keeps only notes, leaves the mapper's filter state alone, and adds no
        // version.
        _mapper.writer(filters).writeValue(writer, roast);
    }

    public void writeBetweenBatchLog(Writer writer, UnsavedBetweenBatchLog betweenBatchLog) throws IOException {
        FilterProvider filters = new SimpleFilterProvider().addFilter("unsavedBetweenBatchLog",
                SimpleBeanPropertyFilter.serializeAllExcept("duration", "previousBatch", "nextBatch"));
        _mapper.writer(filters).writeValue(writer, betweenBatchLog);
    }

    public void write(Writer writer, WorkerTask task) throws IOException {
        _mapper.writer().writeValue(writer, task);
    }

    public void write(Writer writer, List<Alarm> alarms) throws IOException {
        ObjectNode rootNode = _mapper.createObjectNode();
        // Alarms go under "alarms" next to "version", the two fields JsonReader.readAlarms
        // requires.
        rootNode.put("alarms", _mapper.valueToTree(alarms));
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public class ColorSerializer extends JsonSerializer<Color> {

        @Override
        public void serialize(Color value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // getRGB puts alpha in the top byte, so masking keeps 24 bits and drops alpha. Padding
            // keeps six digits: blue 255 gives "ff", written as "0000ff".
            String colorHexString = StringUtils.leftPad(Integer.toHexString(value.getRGB() & 0xffffff), 6, "0");
            jgen.writeString(colorHexString);
        }

    }

}
