/*
 * Reads roaster measurements and writes burner, exhaust fan and drum settings over a WebSocket
 * connection that exchanges JSON request and reply messages. open starts the Jetty client, waits
 * for onConnect to release a latch, then asks for supported features and logs them. Every command
 * goes through request, which registers a CompletableFuture under a random message id, sends the
 * text and waits for onMessage to complete the future whose id matches the reply. getValues polls
 * the current roasting step, maps its fields to channel names and sends a keep-alive when enough
 * time has passed, while setValue writes one control parameter. The session field, set and cleared
 * by the socket callbacks, decides readiness for both paths.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Connects to a Probat Sample Roaster via WebSocket.
 */
@WebSocket(maxTextMessageSize = 64 * 1024)
public class ProbatSampleRoasterSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private static final Log _log = LogFactory.getLog(ProbatSampleRoasterSource.class);

    // JSON property names
    private static final String BEAN_NODE = "beanTemp";
    private static final String EXHAUST_NODE = "exhaustAirTemp";
    private static final String BURNER_NODE = "burner";
    private static final String AIRPRESSURE_NODE = "airPressure";
    private static final String DRUM_NODE = "drum";
    private static final String EXHAUST_FAN_NODE = "exhaustFan";
    private static final String INTAKE_AIR_NODE = "intakeAirTemp";
    private static final String AMBIENT_NODE = "ambientTemp";
    private static final String COOLING_AIR_NODE = "coolingAirTemp";

    /**
     * Timeouts in milliseconds: open waits up to 4000 for the connect callback, and each request
     * waits up to 500 for the send and up to 500 more for the reply.
     */
    private static final int CONNECT_TIMEOUT = 4000; // ms
    private static final int READ_TIMEOUT = 500; // ms
    private static final int WRITE_TIMEOUT = 500; // ms
    /**
     * In seconds; getValues multiplies by 1000 to compare with millisecond times.
     */
    private static final int KEEP_ALIVE_INTERVAL = 25; // s
    /**
     * Upper bound for request ids, so getRandomMessageId yields 1 to 999999.
     */
    private static final int MAX_ID = 999999;

    // Commands
    private static final String DATA_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"getCurrentRoastingStep\" }",
        CONTROL_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"setControlParams\", \"params\": { \"%s\": %d }}",
        KEEP_ALIVE_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"keepAlive\"}",
        GET_SUPPORTED_FEATURES_COMMAND = "{ \"id\": %d, \"roasterID\": %d, \"command\": \"getSupportedFeatures\"}";

    /**
     * Parses incoming replies; the constructor sets it to accept replies carrying properties it
     * does not know.
     */
    private final ObjectMapper _objectMapper;

    /**
     * Names recorded by configure, in the given order; empty until configure runs, and only
     * reported back by getConfiguredChannels, not used to filter getValues.
     */
    private Set<String> _channelNames = Collections.emptySet();

    /**
     * Roaster id sent in every command; it is always 0.
     */
    private final Long _roasterId = 0L;
    private final URI _uri;
    private final WebSocketClient _client = new WebSocketClient();
    /**
     * Created in open and counted down by onConnect; awaitConnect blocks on it, so it must exist
     * before awaitConnect runs.
     */
    private CountDownLatch _connectLatch;

    /**
     * Pending requests keyed by message id; request adds an entry before sending and removes it
     * afterwards, while onMessage completes it from the socket thread, which is why the map is
     * concurrent.
     */
    private final Map<Integer, CompletableFuture<JsonNode>> _messageQueue = new ConcurrentHashMap<>();
    private final Random _random = new Random();
    /**
     * Millisecond time of the last keep-alive or connect; volatile because onConnect writes it on
     * the socket thread while getValues reads it on the polling thread.
     */
    private volatile long _lastKeepAlive = 0L;

    /**
     * Set by onConnect and cleared by onClose; null means there is no connection and request
     * refuses to send.
     */
    private Session _session;

    public ProbatSampleRoasterSource(final ProbatSampleRoasterSourceFactory factory, final InetAddress ipAddress)
        throws IOException {
        super(factory);
        _objectMapper = new ObjectMapper();
        _objectMapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
        _objectMapper.enable(SerializationFeature.INDENT_OUTPUT).disable(SerializationFeature.WRITE_NULL_MAP_VALUES)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        try {
            _uri = new URI("ws://" + ipAddress.getHostAddress() + "/WebSocket");
        } catch (URISyntaxException e) {
            // Turns the syntax error into an IOException, the single checked type this constructor
            // declares.
            throw new IOException("Illegal URI: ws://" + ipAddress.getHostAddress() + "/WebSocket");
        }
    }

    @Override
    public void open() {
        try {
            // The client has to be running before connect can be called.
            _client.start();
            final ClientUpgradeRequest request = new ClientUpgradeRequest();
            request.setHeader("Origin", "http://" + InetAddress.getLocalHost().toString() + "\r\n");
            _log.info(String.format("Connecting to: %s", _uri));
            // connect returns without waiting; onConnect arrives later on a socket thread.
            _client.connect(this, _uri, request);

            _connectLatch = new CountDownLatch(1);
            // Waits at most 4000 ms for onConnect; on timeout the IOException is caught below and
            // the source stays not ready.
            if (!awaitConnect(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new IOException("Timeout");
            }
            // The feature list is only logged; a missing or failed reply does not stop open.
            final JsonNode supportedFeatures = requestSupportedFeatures(_roasterId);
            if (supportedFeatures == null) {
                _log.info("Supported features cannot be read");
            } else {
                final StringBuilder builder = new StringBuilder();
                // Appends each field as key: value with no separator between entries.
                supportedFeatures.fields().forEachRemaining(entry -> builder.append(entry.getKey() + ": " + entry.getValue()));
                _log.info("Supported features: " + builder.toString());
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so callers must check isReady after open.
            _log.error("Error connecting to Probat WebSocket: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isReady() {
        return _session != null && _session.isOpen();
    }

    @Override
    public void close() throws IOException {
        // Closes the session first, then stops the client; any failure from either is wrapped in
        // one IOException.
        try {
            if (_session != null) {
                _session.close();
            }
            _client.stop();
        } catch (Exception e) {
            throw new IOException("Error closing Probat WebSocket", e);
        }
    }

    @Override
    public void configure(final Collection<Channel> channels) {
        // Each call replaces the earlier set, so channels from a previous configure are dropped.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    /**
     * Copies one field into values under measureName; a null parent, a missing field or a JSON
     * null leaves the map unchanged, and a text value that does not parse as a number becomes 0.0
     * through asDouble.
     */
    private void addValue(final JsonNode parentNode, final Map<String, Double> values, final String measureName,
        final String fieldName) {
        if (parentNode == null || !parentNode.has(fieldName)) {
            return;
        }
        final JsonNode measureNode = parentNode.get(fieldName);
        if (!measureNode.isNull()) {
            values.put(measureName, measureNode.asDouble());
        }
    }

    @Override
    public Double getValue(final String channelName) {
        // Each call makes a full round trip to the roaster for one channel.
        return getValues().get(channelName);
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            // Returns an empty map when there is no open session rather than trying to reconnect.
            return Collections.emptyMap();
        }
        final Map<String, Double> values = new LinkedHashMap<>();
        try {
            // Takes the data object of the reply; if it is absent, dataNode is null and each
            // addValue call below adds nothing.
            final JsonNode dataNode = requestData(_roasterId).get("data");
            if (_log.isDebugEnabled()) {
                _log.debug("Parse: " + dataNode.toString());
            }

            addValue(dataNode, values, "beanTemperature", BEAN_NODE);
            addValue(dataNode, values, "exhaustTemperature", EXHAUST_NODE);
            addValue(dataNode, values, "inletTemperature", INTAKE_AIR_NODE);
            // drumTemperature is filled from the ambient temperature field and otherTemperature
            // from the cooling air field.
            addValue(dataNode, values, "drumTemperature", AMBIENT_NODE);
            addValue(dataNode, values, "otherTemperature", COOLING_AIR_NODE);

            addValue(dataNode, values, "gas", BURNER_NODE);
            // Each control channel reports the same value as its readback, so gasControl shows the
            // current burner value.
            if (values.containsKey("gas")) {
                values.put("gasControl", values.get("gas"));
            }
            addValue(dataNode, values, "airflow", EXHAUST_FAN_NODE);
            if (values.containsKey("airflow")) {
                values.put("airflowControl", values.get("airflow"));
            }
            addValue(dataNode, values, "drumSpeed", DRUM_NODE);
            if (values.containsKey("drumSpeed")) {
                values.put("drumSpeedControl", values.get("drumSpeed"));
            }
            addValue(dataNode, values, "drumPressure", AIRPRESSURE_NODE);
            // Multiplies by 1000, so a reading of 0.05 becomes 50.0, matching the Pascal unit the
            // factory reports.
            if (values.containsKey("drumPressure")) {
                // kPa -> Pascal
                values.put("drumPressure", values.get("drumPressure") * 1000.0);
            }

            final long now = NanoTime.currentTimeMillis();
            // With the last keep-alive at 1000 ms and now at 26000 ms the gap is 25000, which
            // meets the 25000 limit, so a keep-alive is sent.
            if (now - _lastKeepAlive >= KEEP_ALIVE_INTERVAL * 1000) {
                // keep connection alive
                requestKeepAlive(_roasterId);
                _lastKeepAlive = NanoTime.currentTimeMillis();
            }
        } catch (IOException e) {
            _log.error("Error requesting values", e);
            // request wraps a reply timeout as the cause of its IOException, so only an unanswered
            // request closes the source and isReady turns false on the next poll; a missing
            // session does not close it.
            if (e.getCause() instanceof TimeoutException) {
                IOUtils.closeQuietly(this);
            }
        }
        return values;
    }

    @Override
    public void setValue(final String field, final Double value) {
        // Any field other than the three control channels throws before a connection is attempted.
        if (!("gasControl".equals(field) || "airflowControl".equals(field)
            || "drumSpeedControl".equals(field))) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }
        if (!isReady()) {
            // Connects on demand; if that fails the value is dropped after logging.
            open();
            if (!isReady()) {
                _log.error("Failed to write gas value because connecting failed");
                return;
            }
        }
        try {
            // intValue drops the fraction, so 42.7 is sent to the roaster as 42.
            _log.info(String.format("Will be writing %s value: %d", field, value.intValue()));
            final String controlNode;
            switch (field) {
                case "gasControl":
                    controlNode = BURNER_NODE;
                    break;
                case "airflowControl":
                    controlNode = EXHAUST_FAN_NODE;
                    break;
                case "drumSpeedControl":
                    controlNode = DRUM_NODE;
                    break;
                default:
                    throw new IllegalArgumentException("Field not supported: " + field);
            }
            // The roaster receives the integer under the matching JSON parameter name.
            final JsonNode response = requestSetControl(_roasterId, controlNode, value.intValue());
            final JsonNode status = response.get("status");
            // A reply without status is logged as an error, status ok as success, and any other
            // status at info level.
            if (status == null) {
                _log.error(String.format("Error setting %s. Response: %s", field, response.asText()));
            } else if (status.asText().equals("ok")) {
                _log.info(String.format("%s value %.1f written.", field, value));
            } else {
                _log.info(String.format("Error setting %s. Status: %s", field, response.get("status")));
            }
        } catch (Exception ex) {
            // Send, timeout and parse failures are logged only; the caller is not told that the
            // write failed.
            _log.error("Error writing to PLC", ex);
        }
    }

    @Override
    public Double getMinValue(String field) {
        // The three control channels accept 0 to 100; any other field has no limit and yields
        // null.
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 0d;
        }
        return null;
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 100d;
        }
        return null;
    }

    private boolean awaitConnect(final int duration, final TimeUnit unit) throws InterruptedException {
        return _connectLatch.await(duration, unit);
    }

    @OnWebSocketClose
    public void onClose(final int statusCode, final String reason) {
        // Clearing the session makes isReady false and makes request throw until onConnect runs
        // again.
        _session = null;
        _log.info(String.format("Connection closed: %d - %s", statusCode, reason));
        fireStatusChanged();
    }

    @OnWebSocketConnect
    public void onConnect(final Session session) {
        _log.info(String.format("Connection opened: %s", session.getRemoteAddress().toString()));
        _session = session;
        // Releases open, which is waiting in awaitConnect.
        _connectLatch.countDown();
        fireStatusChanged();
        // Starts the keep-alive interval from the moment of connection.
        _lastKeepAlive = NanoTime.currentTimeMillis();
    }

    @OnWebSocketError
    public void onError(final Throwable ex) {
        // The stack trace is logged only when debug logging is on; otherwise only message and
        // class name.
        if (_log.isDebugEnabled()) {
            _log.error(String.format("Error: %s - %s", ex.getClass().getSimpleName(), ex.getMessage()), ex);
        } else {
            _log.error(String.format("Error: %s - %s", ex.getMessage(), ex.getClass().getSimpleName()));
        }
    }

    @OnWebSocketMessage
    public void onMessage(final String message) {
        if (_log.isDebugEnabled()) {
            _log.debug("Received message: " + message);
        }
        // One text frame may carry several newline-separated JSON messages, and each is parsed on
        // its own.
        final String[] messages = message.split("\n");
        for (String msg : messages) {
            if (_log.isDebugEnabled()) {
                _log.debug("Handle message: " + msg);
            }
            try {
                final JsonNode json = _objectMapper.readTree(msg);

                // Messages without an id, or with an id nobody waits for, such as a reply arriving
                // after its request timed out, are dropped.
                if (json.has("id")) {
                    Integer msgId = json.get("id").asInt();
                    final CompletableFuture<JsonNode> pending = _messageQueue.get(msgId);
                    if (pending != null) {
                        // complete returns false when the future is already done, for example when
                        // the same id is answered twice.
                        if (!pending.complete(json)) {
                            _log.error("Error completing request " + msg);
                        }
                    }
                }
            } catch (IOException e) {
                // A line that fails to parse is logged and the remaining lines are still handled.
                _log.error("Error parsing message", e);
            }
        }
    }

    /**
     * Sends msg and blocks until the reply carrying msgId arrives, throwing IOException when there
     * is no session or no reply within 500 ms.
     */
    private JsonNode request(String msg, final int msgId) throws IOException {
        if (_session == null) {
            throw new IOException("No session");
        }
        final CompletableFuture<JsonNode> responseFuture = new CompletableFuture<>();
        // Registered before sending so that a reply arriving quickly already finds its future.
        _messageQueue.put(msgId, responseFuture);
        Future<Void> requestFuture = null;
        try {
            requestFuture = _session.getRemote().sendStringByFuture(msg);
            requestFuture.get(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
            if (_log.isDebugEnabled()) {
                _log.debug("Message sent: " + msg);
            }
        } catch (ExecutionException | InterruptedException e) {
            _log.error("Error sending message", e);
        } catch (TimeoutException e) {
            _log.error("Error sending message: timed out");
            if (requestFuture != null) {
                requestFuture.cancel(true);
            }
        }
        JsonNode response = null;
        try {
            response = responseFuture.get(READ_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // The entry is removed on both paths so the pending map does not grow; on timeout the
            // wrapped cause is the TimeoutException that getValues checks.
            _messageQueue.remove(msgId);
            throw new IOException(e);
        }
        _messageQueue.remove(msgId);
        return response;
    }

    private int getRandomMessageId() {
        // nextInt(999999) gives 0 to 999998, so adding 1 yields 1 to 999999.
        return _random.nextInt(MAX_ID) + 1;
    }

    private JsonNode requestData(final Long roasterId) throws IOException {
        final int msgId = getRandomMessageId();
        // Locale.ENGLISH keeps the number formatting independent of the system locale.
        return request(String.format(Locale.ENGLISH, DATA_COMMAND, msgId, roasterId), msgId);
    }

    private JsonNode requestSetControl(final Long roasterId, final String control, final int value) throws IOException {
        final int msgId = getRandomMessageId();
        return request(String.format(Locale.ENGLISH, CONTROL_COMMAND, msgId, roasterId, control, value), msgId);
    }

    private JsonNode requestKeepAlive(final Long roasterId) throws IOException {
        final int msgId = getRandomMessageId();
        return request(String.format(Locale.ENGLISH, KEEP_ALIVE_COMMAND, msgId, roasterId), msgId);
    }

    /**
     * Returns the data object only when the reply status is ok; any failure, including a timeout,
     * yields null after logging.
     */
    private JsonNode requestSupportedFeatures(final Long roasterId) {
        final int msgId = getRandomMessageId();
        try {
            final JsonNode response = request(
                String.format(Locale.ENGLISH, GET_SUPPORTED_FEATURES_COMMAND, msgId, roasterId), msgId);
            if (response == null) {
                return null;
            }
            final JsonNode status = response.get("status");
            if (status == null || !"ok".equals(status.asText())) {
                return null;
            }
            return response.get("data");
        } catch (IOException e) {
            _log.error("Error requesting supported features");
        }
        return null;
    }

}
