/*
 * Reads roaster measurements from a PLC over EtherNet/IP and writes two control set-points by
 * wrapping PCCC typed logical read and write commands inside CIP requests. The outer class owns
 * one CipClient. open connects it, and isReady reconciles a cached flag with the client state,
 * firing status events when they differ. getValues sends one blocking PCCC request per group of
 * configured channels. Each request nests a ProtectedTypedLogical command inside
 * ExecutePCCCService, which adds the requester id and PCCC header on encode, strips them on
 * decode, and hands the payload to the inner command. configure must run before getValues returns
 * any channel values, because the channel set starts empty.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.digitalpetri.enip.EtherNetIpClientConfig;
import com.digitalpetri.enip.EtherNetIpShared;
import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipResponseException;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.digitalpetri.enip.cip.epath.LogicalSegment;
import com.digitalpetri.enip.cip.epath.PortSegment;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.structs.MessageRouterRequest;
import com.digitalpetri.enip.cip.structs.MessageRouterResponse;
import com.digitalpetri.netty.fsm.State;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * The Diedrich Auto source.
 */
public class DiedrichAutoSource
    extends AbstractMeasurementSource
    implements MeasurementReaderWriter
{
    private static final Log _log = LogFactory.getLog(DiedrichAutoSource.class);

    /**
     * Client timeout in milliseconds, applied to every request through the client config.
     */
    private static final long TIMEOUT = 500L;
    /**
     * Number of attempts setValue makes before giving up.
     */
    private static final int RETRIES_WRITE = 3;

    /**
     * Source of PCCC sequence numbers for every request this source sends; it is atomic so each
     * caller gets a distinct value.
     */
    private final AtomicInteger _tnsNumber = new AtomicInteger(0);

    private final CipClient _client;

    /**
     * Cached readiness. open and close set it directly, and isReady overwrites it from the client
     * state and fires a status event when they disagree.
     */
    private boolean _isReady = false;
    /**
     * Empty until configure runs, so getValues sends no PLC requests before then.
     */
    private Set<String> _channelNames = Collections.emptySet();

    /**
     * Create a diedrich auto source.
     * @param factory The factory creating this source.
     * @param ipAddress The IP address to connect to.
     */
    public DiedrichAutoSource(MeasurementSourceFactory factory, InetAddress ipAddress)
    {
        super(factory);

        // The vendor id and serial number set here are also copied into every PCCC requester id by
        // ExecutePCCCService.encode, so changing them changes the request payload too.
        EtherNetIpClientConfig config = EtherNetIpClientConfig.builder(ipAddress.getHostAddress())
            .setSerialNumber(7079450)
            .setVendorId(1)
            .setTimeout(Duration.ofMillis(TIMEOUT))
            .build();

        EPath.PaddedEPath connectionPath = new EPath.PaddedEPath(
            new EPathSegment[]{ new PortSegment(1, new byte[] { 0 }) }
        );

        this._client = new CipClient(config, connectionPath);
    }


    public void open()
    {
        try
        {
            // Blocks until the connect attempt completes. On failure the exception is only logged,
            // _isReady keeps its previous value and no status event fires.
            _client.connect().get();
            _log.info("Connection opened: " + _client.getState());
            _isReady = true;
            fireStatusChanged();
        }
        catch (Exception ex)
        {
            _log.error("Error opening Ethernet/IP connection", ex);
        }
    }

    public synchronized boolean isReady()
    {
        // Compares the string form of the client state with the name of the state machine's
        // Connected state.
        boolean connected = State.Connected.toString().equals(_client.getState());
        if (_log.isTraceEnabled())
            _log.debug("Connected: " + connected + ", State: " + _client.getState().toString());
        // Fires only on a transition, so repeated polling does not flood listeners with status
        // events.
        if (connected != _isReady)
        {
            this._isReady = connected;
            fireStatusChanged();
        }
        return this._isReady;
    }

    public void close() throws IOException
    {
        try
        {
            // Cleared before disconnecting so the flag is false even if disconnect fails; no
            // status event is fired here.
            _isReady = false;
            _client.disconnect().get();
        }
        catch (Exception ex)
        {
            _log.error("Error closing Ethernet/IP connection: " + ex.getMessage(), ex);
        }
        // Runs after every close, including when disconnect threw, and releases the library's
        // shared resources.
        EtherNetIpShared.releaseSharedResources();
    }

    public synchronized void configure(Collection<Channel> channels)
    {
        // Replaces the set instead of clearing it, so a set previously returned by
        // getConfiguredChannels keeps the old names. Insertion order is kept and duplicate names
        // collapse into one.
        this._channelNames = new LinkedHashSet<String>();
        for (Channel channel : channels)
        {
            this._channelNames.add(channel.getName());
        }
    }

    public Set<String> getConfiguredChannels()
    {
        // Returns the live field, not a copy.
        return this._channelNames;
    }

    public Double getValue(String channelName)
    {
        // Runs a full getValues round per call, which is up to three PLC requests. Returns null if
        // the channel is not configured, the source is not ready, or that channel's read failed.
        return this.getValues().get(channelName);
    }

    public synchronized Map<String, Double> getValues()
    {
        // When not connected this returns an empty map and, unlike setValue, makes no reconnection
        // attempt.
        if (!this.isReady())
            return Collections.emptyMap();

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        // Reads one float from file 35 starting at element 2, matching the note near the end of
        // this method.
        if (this.getConfiguredChannels().contains("beanTemperature"))
        {
            ExecutePCCCService<Float[]> serviceFloat = new ExecutePCCCService<>(new ProtectedTypedLogicalReadFloat(35, 2, 1), nextTnsNumber(), this._client.getConfig());
            CompletableFuture<Float[]> futureFloat = this._client.invoke(serviceFloat);

            try
            {
                // Blocks until a response or a failure arrives. A failed or wrong-length read is
                // logged and leaves the channel out of the map, and the later groups are still
                // read.
                Float[] responseData = futureFloat.get();
                if (responseData.length != 1)
                    throw new IOException("invalid length of response");
                values.put("beanTemperature", (double)responseData[0]);
            }
            catch (IOException | InterruptedException | ExecutionException ex)
            {
                _log.error("Error processing Ethernet/IP request", ex);
            }
        }

        // A single request for two ints from file 33 starting at element 5 serves both channels:
        // the first value is gas and the second is airflow. Unconfigured channels are dropped from
        // the result.
        if (this.getConfiguredChannels().contains("gas") || this.getConfiguredChannels().contains("airflow"))
        {
            ExecutePCCCService<short[]> serviceShort = new ExecutePCCCService<>(new ProtectedTypedLogicalReadInt(33, 5, 2), nextTnsNumber(), this._client.getConfig());
            CompletableFuture<short[]> futureShort = this._client.invoke(serviceShort);

            try
            {
                short[] responseData = futureShort.get();
                if (responseData.length != 2)
                    throw new IOException("invalid length of response");
                if (this.getConfiguredChannels().contains("gas"))
                    values.put("gas", (double)responseData[0]);
                if (this.getConfiguredChannels().contains("airflow"))
                    values.put("airflow", (double)responseData[1]);
            }
            catch (IOException | InterruptedException | ExecutionException ex)
            {
                _log.error("Error processing Ethernet/IP request", ex);
            }
        }

        // Uses the same layout in file 32 at elements 5 and 6, which are the elements setValue
        // writes for gasControl and airflowControl.
        if (this.getConfiguredChannels().contains("gasControl") || this.getConfiguredChannels().contains("airflowControl"))
        {
            ExecutePCCCService<short[]> serviceShortControls = new ExecutePCCCService<>(new ProtectedTypedLogicalReadInt(32, 5, 2), nextTnsNumber(), this._client.getConfig());
            CompletableFuture<short[]> futureShortControls = this._client.invoke(serviceShortControls);

            try
            {
                short[] responseData = futureShortControls.get();
                if (responseData.length != 2)
                    throw new IOException("invalid length of response");
                if (this.getConfiguredChannels().contains("gasControl"))
                    values.put("gasControl", (double)responseData[0]);
                if (this.getConfiguredChannels().contains("airflowControl"))
                    values.put("airflowControl", (double)responseData[1]);
            }
            catch (IOException | InterruptedException | ExecutionException ex)
            {
                _log.error("Error processing Ethernet/IP request", ex);
            }
        }



        // TEMERATURE
        // Access-Mode: N35:2 1 Float-Tag
        // SEC
        // Access-Mode: N33:5 2 Int-Tags

        return values;
    }

    public synchronized void setValue(String field, Double value)
    {
        // Only the two control channels are writable, and this is checked before any connection
        // attempt.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field))
            throw new IllegalArgumentException("Field not supported!");

        // Unlike getValues, a write first tries to reconnect once and gives up with a log entry if
        // that fails.
        if (!this.isReady())
        {
            this.open();
            if (!this.isReady())
            {
                _log.error(String.format("Failed to write %s value because connecting failed", field));
                return;
            }
        }

        // Stops at the first successful write or after RETRIES_WRITE attempts. After three
        // failures the method returns normally with only error log entries.
        boolean writeSuccessful = false;
        for (int i = 0; !writeSuccessful && i < RETRIES_WRITE; ++i)
        {
            try
            {
                _log.info(String.format("Write %s value: %.1f", field, value));
                // shortValue truncates toward zero, so 42.7 writes 42. Element 5 of file 32 is
                // used for gasControl and element 6 for airflowControl, with exactly one element
                // written.
                ExecutePCCCService<short[]> service = new ExecutePCCCService<>(new ProtectedTypedLogicalWriteInt(32, "gasControl".equals(field) ? 5 : 6, 1, new short[]{ value.shortValue() }), nextTnsNumber(), this._client.getConfig());
                CompletableFuture<short[]> future = this._client.invoke(service);
                // Waits for completion only; the decoded result is discarded.
                future.get();
                writeSuccessful = true;
            }
            catch (Exception ex)
            {
                _log.error(String.format("Error writing to PLC (try %d)", i + 1), ex);
            }
        }
    }

    public Double getMinValue(String field)
    {
        // The control channels span 0 to 100, matching the percent unit in the factory. Other
        // fields return null.
        return "gasControl".equals(field) || "airflowControl".equals(field) ? 0.0 : null;
    }

    public Double getMaxValue(String field)
    {
        return "gasControl".equals(field) || "airflowControl".equals(field) ? 100.0 : null;
    }

    private short nextTnsNumber()
    {
        // The int counter is narrowed to short, so after 32767 the next value is -32768 and
        // sequence numbers repeat every 65536 requests.
        return (short)_tnsNumber.getAndIncrement();
    }

    /**
     * Wraps one inner PCCC command in a CIP request to the object at class 0x67, instance 1. The
     * request data is the requester id, then a 4-byte PCCC header, then the inner command bytes,
     * padded to an even length.
     */
    public class ExecutePCCCService<T> implements CipService<T> {

        private static final int SERVICE_CODE = 0x4B;
        /**
         * Requester id length: 1 byte for the length, 2 for the vendor id and 4 for the serial
         * number, which is 7.
         */
        private static final int REQUEST_ID_SIZE = 7;
        private static final int PCCC_TYPED_CMD = 0x0F;  // PCCC typed command
        private static final int PCCC_STATUS = 0x00;  // 0 when initiating a command


        private final Log _log = LogFactory.getLog(ExecutePCCCService.class);
        private final EPath.PaddedEPath _pcccObjectPath = new EPath.PaddedEPath(
            new LogicalSegment.ClassId(0x67),
            new LogicalSegment.InstanceId(0x01)
        );

        private final CipService<T> _service;
        private final short _sequenceNumber;
        private final EtherNetIpClientConfig _clientConfig;

        /**
         * The sequence number is fixed at construction, so each request needs a new instance.
         */
        public ExecutePCCCService(CipService<T> service, short sequenceNumber, EtherNetIpClientConfig clientConfig) {
            this._service = service;
            this._sequenceNumber = sequenceNumber;
            this._clientConfig = clientConfig;
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            MessageRouterRequest request = new MessageRouterRequest(
                SERVICE_CODE,
                _pcccObjectPath,
                this::encode);
            // MessageRouterRequest invokes this::encode to write the request data after the
            // service code and path.
            MessageRouterRequest.encode(request, buffer);
        }

        private ByteBuf encode(ByteBuf buffer) {
            buffer.writeByte(REQUEST_ID_SIZE);
            buffer.writeShort(_clientConfig.getVendorId());
            buffer.writeInt(_clientConfig.getSerialNumber());

            // The parity check covers only the inner command bytes. A read command is 6 bytes and
            // needs no pad; a one-value int write is 6 + 2 = 8 bytes, also even.
            int bytesWritten = this.encodeEmbeddedService(buffer);
            if (bytesWritten % 2 != 0)
                buffer.writeByte(0x00); // Pad to an even length

            if (_log.isTraceEnabled())
                _log.debug("Request: " + ByteBufUtil.hexDump(buffer));

            return buffer;
        }

        private int encodeEmbeddedService(ByteBuf buffer)
        {
            buffer.writeByte(PCCC_TYPED_CMD);
            buffer.writeByte(PCCC_STATUS);
            buffer.writeShort(_sequenceNumber);
            // Marks the start after the 4-byte header so the count covers only the inner command.
            int messageStartIndex = buffer.writerIndex();
            _service.encodeRequest(buffer);
            int bytesWritten = buffer.writerIndex() - messageStartIndex;
            return bytesWritten;
        }

        @Override
        public T decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException {
            MessageRouterResponse response = MessageRouterResponse.decode(buffer);

            int generalStatus = response.getGeneralStatus();

            try {
                // A general status of 0 is success; any other value becomes a CipResponseException
                // carrying the additional status.
                if (generalStatus == (PCCC_STATUS))
                {
                    return this.decode(response);
                }
                else
                {
                    throw new CipResponseException(generalStatus, response.getAdditionalStatus());
                }
            }
            finally
            {
                // The data buffer is released on both paths. Inner decoders read from a slice of
                // it, so they must copy their values out before returning, as the read commands do
                // into arrays.
                ReferenceCountUtil.release(response.getData());
            }
        }

        private T decode(MessageRouterResponse response) throws CipResponseException, PartialResponseException
        {
            ByteBuf buffer = response.getData();
            // Skips the echoed 7-byte requester id, mirroring the layout written by encode.
            buffer.readUnsignedByte(); // Requestor ID size
            buffer.readUnsignedShort(); // Vendor id
            buffer.readInt(); // Serial number

            return this.decodeEmbeddedservice(buffer);
        }

        private T decodeEmbeddedservice(ByteBuf buffer) throws CipResponseException, PartialResponseException
        {
            // Skips the command byte and, below, the sequence number; the sequence number is not
            // checked against the request.
            buffer.readUnsignedByte(); // The command
            int pcccStatus = buffer.readUnsignedByte();
            buffer.readUnsignedShort(); // pcccSequenceNumber

            if (_log.isTraceEnabled())
                _log.debug("Response: " + ByteBufUtil.hexDump(buffer));

            if (pcccStatus == 0x00)
            {
                // Hands the remaining bytes to the inner decoder, or an empty buffer when no bytes
                // follow the header.
                ByteBuf data = buffer.isReadable() ? buffer.readSlice(buffer.readableBytes()) : Unpooled.EMPTY_BUFFER;
                return _service.decodeResponse(data);
            }
            else
            {
                int extendedStatus = -1;
                // An extended status byte is read only for status 0xF0 when a byte remains;
                // otherwise it stays -1. Both values are reported under general status 0xD0.
                if (pcccStatus == 0xF0 && buffer.isReadable())
                    extendedStatus = buffer.readUnsignedByte();

                throw new CipResponseException(0xD0, new int[]{ pcccStatus, extendedStatus} );
            }
        }
    }

    /**
     * Base for PCCC typed logical commands; it holds the addressing fields and writes the 6-byte
     * command header.
     */
    abstract public class ProtectedTypedLogical
    {
        protected int _fileNumber; // The PCCC file number
        protected int _elementStart; // This is the element number the read or write starts at.
        protected int _numElements; // This is the number of elements involved in the request.

        protected int _pcccFnc;
        /**
         * Data byte count, which subclasses derive as numElements times the element size.
         */
        protected int _numBytes;
        protected int _fileType;

        public ProtectedTypedLogical(int fileNumber, int elementStart, int numElements, int pcccFnc, int fileType, int numBytes) {
            this._fileNumber = fileNumber;
            this._elementStart = elementStart;
            this._numElements = numElements;

            this._fileType = fileType;
            this._pcccFnc = pcccFnc;
            this._numBytes = numBytes;
        }

        /**
         * Each field is written with writeByte, which keeps only the low 8 bits, so values above
         * 255 do not fit.
         */
        public void encodeRequest(ByteBuf buffer) {
            buffer.writeByte(this._pcccFnc); // The PCCC function code
            buffer.writeByte(this._numBytes); // The number of data bytes
            buffer.writeByte(this._fileNumber); // The file number
            buffer.writeByte(this._fileType); // The file type
            buffer.writeByte(this._elementStart); // The element number to start at
            buffer.writeByte(0x00); // The sub-element number. Not used in this case.
        }
    }

    abstract public class ProtectedTypedLogicalRead extends ProtectedTypedLogical
    {
        /**
         * Function code that marks this command as a read.
         */
        protected static final int PCCC_FNC = 0xA2;

        public ProtectedTypedLogicalRead(int fileNumber, int elementStart, int numElements, int fileType, int numBytes) {
            super(fileNumber, elementStart, numElements, PCCC_FNC, fileType, numBytes);
        }
    }

    public class ProtectedTypedLogicalReadFloat extends ProtectedTypedLogicalRead implements CipService<Float[]>
    {
        private static final int BYTES = 4;
        private static final byte FILE_TYPE = (byte)0x8A;

        public ProtectedTypedLogicalReadFloat(int fileNumber, int elementStart, int numElements) {
            // Four bytes per float, so one element requests 4 bytes.
            super(fileNumber, elementStart, numElements, FILE_TYPE, numElements * BYTES);
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            super.encodeRequest(buffer);
        }

        @Override
        public Float[] decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException
        {
            // Too few bytes produces CipResponseException 0x22; extra trailing bytes are ignored.
            if (buffer.readableBytes() < this._numBytes)
                throw new CipResponseException(0x22, new int[0]);

            Float[] values = new Float[this._numElements];

            for (int i = 0; i < this._numElements; ++i)
                values[i] = buffer.readFloat();

            return values;
        }
    }

    public class ProtectedTypedLogicalReadInt extends ProtectedTypedLogicalRead implements CipService<short[]> {

        private static final int BYTES = 2;
        private static final byte FILE_TYPE = (byte)0x89;

        public ProtectedTypedLogicalReadInt(int fileNumber, int elementStart, int numElements) {
            // Two bytes per int, so the two-element reads in getValues request 4 bytes.
            super(fileNumber, elementStart, numElements, FILE_TYPE, numElements * BYTES);
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            super.encodeRequest(buffer);
        }

        @Override
        public short[] decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException
        {
            if (buffer.readableBytes() < this._numBytes)
                throw new CipResponseException(0x22, new int[0]);

            short[] values = new short[this._numElements];

            // Each element is read as a signed 16-bit value.
            for (int i = 0; i < this._numElements; ++i)
                values[i] = buffer.readShort();

            return values;
        }
    }

    abstract public class ProtectedTypedLogicalWrite extends ProtectedTypedLogical
    {
        /**
         * Function code that marks this command as a write.
         */
        private static final int PCCC_FNC = 0xAA;

        public ProtectedTypedLogicalWrite(int fileNumber, int elementStart, int numElements, int fileType, int numBytes) {
            super(fileNumber, elementStart, numElements, PCCC_FNC, fileType, numBytes);
        }
    }

    public class ProtectedTypedLogicalWriteInt extends ProtectedTypedLogicalWrite implements CipService<short[]> {

        private static final int BYTES = 2;
        private static final byte FILE_TYPE = (byte)0x89;

        /**
         * The values are appended after the header, but the header's byte count comes from
         * numElements, so the array length has to match it. setValue passes one element with a
         * one-value array.
         */
        private final short[] _data;

        public ProtectedTypedLogicalWriteInt(int fileNumber, int elementStart, int numElements, short[] data) {
            super(fileNumber, elementStart, numElements, FILE_TYPE, numElements * BYTES);
            this._data = data;
        }

        @Override
        public void encodeRequest(ByteBuf buffer) {
            super.encodeRequest(buffer);
            for (short value : this._data)
                buffer.writeShort(value);
        }

        @Override
        public short[] decodeResponse(ByteBuf buffer) throws CipResponseException, PartialResponseException
        {
            return null;
        }
    }

}
