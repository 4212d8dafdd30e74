/*
 * Reduces a scheduled object to a date string. A localDate array such as [2015,5,7] is preferred
 * and becomes "2015-05-07". Otherwise the dateTime epoch milliseconds are formatted with
 * Defaults.DATE_FORMAT.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Date;

import org.pelviria.roastingintelligence.Defaults;

/**
 * Deserializes a Scheduled object with
 * <li>"dateTime": 1430742417000</li>
 * <li>"localDate": [2015,5,7]</li>
 * to a date string, either from localDate or formatted from dateTime
 */
public class ScheduledDeserializer extends StdDeserializer<String> {

    private static final long serialVersionUID = 531524279028225555L;

    protected ScheduledDeserializer() {
        super(String.class);
    }

    @Override
    public String deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {

        Date date = null;
        String localDate = null;

        // Reads tokens after the object start until END_OBJECT; field names match
        // case-insensitively.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            if ("dateTime".equalsIgnoreCase(jp.getCurrentName())) {
                // A dateTime whose value is not an integer, such as null, leaves date unset.
                if (jp.nextToken() == JsonToken.VALUE_NUMBER_INT) {
                    date = new Date(jp.getLongValue());
                }
            } else if ("localDate".equalsIgnoreCase(jp.getCurrentName())) {
                if (jp.nextToken() == JsonToken.START_ARRAY) {
                    // nextIntValue(0) yields 0 if the next token is not an int; the %02d padding
                    // turns 5 into 05.
                    localDate = String.format("%04d-%02d-%02d",
                            jp.nextIntValue(0), jp.nextIntValue(0),
                            jp.nextIntValue(0));
                    // Steps onto the array's END_ARRAY, so the outer loop resumes at the next
                    // field.
                    jp.nextToken();
                }
            }
        }

        // localDate wins whenever it is present, even if dateTime was also given.
        if (localDate != null) {
            return localDate;
        } else {
            return Defaults.DATE_FORMAT.format(date);
        }
    }
}
