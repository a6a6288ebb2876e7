/*
 * Answers the server's own management requests. These are device identification from fixed tables,
 * paged lists of target device names and serial port names, a check that a subscribing client
 * names a known device, and a chunked, CRC-checked exchange of JSON objects.
 * TargetConnectionAdapter.processService picks the override by function code and holds this
 * instance's lock while it runs. Paging and reassembly state lives in instance fields between
 * requests. A client must therefore page through one listing, or send one JSON request and ack its
 * reply blocks, in order; a JSON request frame at position 0 discards any partly received request.
 */
package net.pelmevia.wcomm.modbus.management;

import java.util.ArrayList;
import java.util.HashMap;

import net.pelmevia.wcomm.deviceconnections.CommBleProvider;
import net.pelmevia.wcomm.deviceconnections.CommCanDrivers;
import net.pelmevia.wcomm.deviceconnections.CommDeviceProvider;
import net.pelmevia.wcomm.modbus.Modbus;
import net.pelmevia.wcomm.modbus.ModbusExceptionResponsePDU;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.exception.ServerFailureException;
import net.pelmevia.wcomm.modbus.util.CRC;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeJsonObjectAckWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeJsonObjectConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeJsonObjectResponseWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadCommPortsIndicationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadCommPortsResponseWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceIdentificationIndicationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceIdentificationResponseWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceListIndicationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceListResponseWrapper;
import net.pelmevia.wcomm.modbus.wrapper.SubscribeClientIndicationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.SubscribeClientResponseWrapper;

import org.json.JSONException;
import org.json.JSONObject;
import org.openide.util.Lookup;

/**
 * TCP server device implementation
 */
public class ModbusTcpServerDeviceConnection extends TargetConnectionAdapter {

    public static final String SERVER_CONNECTION_NAME = "SERVER_CONNECTION";
    public static final String SERVER_COMM_PORTS = "SERVER_COMM_PORTS";

    public static final String JSON_KEY_FUNCTION                    = "function";
    public static final String JSON_KEY_OBJECTS                     = "objects";
    public static final String JSON_KEY_FUNCTION_GET_CAN_INTERFACES = "getCanInterfaces";
    public static final String JSON_KEY_FUNCTION_GET_BLE_DEVICES    = "getBleDevices";
    public static final String JSON_KEY_STATUS                      = "status";
    public static final String JSON_VALUE_SUCCESS                   = "success";
    public static final String JSON_VALUE_ERROR                     = "error";

    // <editor-fold defaultstate="collapsed" desc="Identification Objects">

    public static final HashMap<Byte, byte[]> BASIC_DEVICE_IDENTIFICATION_OBJECTS = new HashMap<>();

    /**
     * Nothing in this file puts entries into this map or the extended one, so both reach the
     * response wrapper empty.
     */
    public static final HashMap<Byte, byte[]> REGULAR_DEVICE_IDENTIFICATION_OBJECTS = new HashMap<>();

    public static final HashMap<Byte, byte[]> EXTENDED_DEVICE_IDENTIFICATION_OBJECTS = new HashMap<>();

    public static final byte CONFORMITY_LEVEL = ReadDeviceIdentificationResponseWrapper.CONFORMITY_LEVEL_BASIC_IDENTIFICATION_STREAM_INDIVIDUAL_ACCESS;

    static {
        // Only the basic table gets entries: vendor name, product code and revision, stored as
        // default-charset bytes.
        BASIC_DEVICE_IDENTIFICATION_OBJECTS.put(
                ReadDeviceIdentificationResponseWrapper.OBJECT_ID_VENDOR_NAME, "WEG".getBytes());
        BASIC_DEVICE_IDENTIFICATION_OBJECTS.put(
                ReadDeviceIdentificationResponseWrapper.OBJECT_ID_PRODUCT_CODE, "WComm Server".getBytes());
        BASIC_DEVICE_IDENTIFICATION_OBJECTS.put(
                ReadDeviceIdentificationResponseWrapper.OBJECT_ID_MAJOR_MINOR_REVISION, "V2.00".getBytes());
    }
    // </editor-fold>

    public ModbusTcpServerDeviceConnection() {
        setName(SERVER_CONNECTION_NAME);
    }

    /**
     * Echoes the requested read code and object ID into the reply, which is built from the three
     * static tables and CONFORMITY_LEVEL. All instances share these tables.
     */
    @Override
    protected ModbusPDU processReadDeviceIdentification(ModbusPDU indicationPDU) {
        ReadDeviceIdentificationIndicationWrapper wrapper =
                new ReadDeviceIdentificationIndicationWrapper(indicationPDU);

        return new ReadDeviceIdentificationResponseWrapper(
                wrapper.getReadDeviceIdCode(), CONFORMITY_LEVEL,
                wrapper.getObjectId(), BASIC_DEVICE_IDENTIFICATION_OBJECTS,
                REGULAR_DEVICE_IDENTIFICATION_OBJECTS, EXTENDED_DEVICE_IDENTIFICATION_OBJECTS);
    }

    /**
     * Device names still waiting to be sent. A query fills it, and each reply removes the names it
     * carries from the front.
     */
    private final ArrayList<String> deviceList = new ArrayList<>();

    /**
     * True from a query until the snapshot is drained. While it is true and the listing is under
     * m_intReadDeviceListTimeout (5000 ms) old, a new query gets Server Busy.
     * processReadCommPortsList also sets this flag.
     */
    private boolean m_blnReadDeviceListOn = false;
    private long m_lngReadDeviceListTime = 0;
    private final int m_intReadDeviceListTimeout = 5_000;

    /**
     * Request type 0 snapshots the names of the current target devices and returns the first page.
     * Type -1 returns the next page of that snapshot and restamps the start time, so the busy
     * window restarts. Any other type gets Illegal Data Value.
     */
    @Override
    protected ModbusPDU processReadDeviceList(ModbusPDU indicationPDU) {
        ReadDeviceListIndicationWrapper wrapper =
            new ReadDeviceListIndicationWrapper(indicationPDU);

        switch (wrapper.getRequestType())
        {
            case -1: // refresh

                m_lngReadDeviceListTime = System.currentTimeMillis();

                if (deviceList.isEmpty())
                {
                }
                break;
            case 0: // query
                // A query during a listing is refused only while the listing is under 5000 ms old.
                // After that, the old snapshot, including unsent names, is dropped and a fresh one
                // taken.
                if (m_blnReadDeviceListOn &&
                    (System.currentTimeMillis() - m_lngReadDeviceListTime < m_intReadDeviceListTimeout))
                {
                    // server busy
                    return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                        Modbus.SERVER_BUSY_EXCEPTION_CODE);
                }

                m_blnReadDeviceListOn = true;

                m_lngReadDeviceListTime = System.currentTimeMillis();

                if (TargetDeviceConnectionManager.getTargetDevices().isEmpty())
                {
                    deviceList.clear();
                }
                else
                {
                    deviceList.clear();
                    TargetDeviceConnectionManager.getTargetDevices().forEach(connection ->
                    {
                        deviceList.add(connection.getName());
                    });
                }

                break;
            default:
            {
                return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                        Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
            }
        }

        // Page packing: the count starts at 4 bytes and each name costs its byte length plus one.
        // Names are taken from the front until the next one would push the total past 253. For
        // example, 49-byte names cost 50 each, so 4 + 4*50 = 204 fits and a fifth (254) does not,
        // giving four names per page.
        int intResponseByteCount = 2 + 2;
        byte[] moreFollows = new byte[] {0, 0};

        ArrayList<String> objects = new ArrayList<>();

        while (!deviceList.isEmpty())
        {
            String strDeviceID = deviceList.get(0);

            int intDeviceIdByteCount = 1;

            intDeviceIdByteCount += strDeviceID.getBytes().length;

            // setName caps names at 248 bytes, and 4 + 1 + 248 = 253. So one name always fits on
            // an empty page, and each call sends at least one name while any remain.
            if (intResponseByteCount + intDeviceIdByteCount > 253)
            {
                // When the page is full, moreFollows carries the count of names still queued,
                // packed into two bytes by Util.splitWord. Zero bytes mark the last page.
                moreFollows = Util.splitWord((short) deviceList.size());

                break;
            }
            else
            {
                moreFollows = new byte[] {0, 0};
            }

            objects.add(strDeviceID);
            intResponseByteCount += intDeviceIdByteCount;
            deviceList.remove(0);
        }

        ModbusPDU responsePDU = new ReadDeviceListResponseWrapper(moreFollows, objects);

        // Once the snapshot is fully sent, the busy flag and timestamp reset, so the next query is
        // accepted at once.
        if (deviceList.isEmpty())
        {
            m_blnReadDeviceListOn = false;
            m_lngReadDeviceListTime = 0;
            System.out.println("blnTransmittingDeviceList = false;");
        }

        return responsePDU;
    }

    /**
     * Reassembly buffer for an incoming JSON request. The start frame sizes it, and each frame
     * fills it at that frame's position.
     */
    private byte[] jsonRequestData;
    private byte[] jsonResponseData;

    /**
     * Frame type 0 carries a piece of the request. Pieces are copied at their position and each
     * non-final piece is acked. The last piece triggers a CRC check, parsing and the reply's first
     * block. Frame type 1 is an ack asking for the block after the position it echoes. Any other
     * type, or a bad size, position or CRC, gets Illegal Data Value.
     */
    @Override
    protected ModbusPDU processExchangeJsonObject(ModbusPDU confirmationPDU)
            throws ServerFailureException {

        int maxDataSize = 243;

        ExchangeJsonObjectConfirmationWrapper wrapper
                = new ExchangeJsonObjectConfirmationWrapper(confirmationPDU);

        // Length and CRC start as the client's values and only a completed request replaces them,
        // so replies to ack frames echo what the client sent.
        short jsonResponseCrc = wrapper.getObjectCrc();
        short jsonResponseLength = wrapper.getObjectLength();
        byte moreFollows = wrapper.getMoreFollows();
        
        byte frameType = wrapper.getFrameType();
        short nextPosition;
        
        if(frameType == 0){
            // request frame: collect the JSON request, then build the response
            if (wrapper.getNextPosition() == 0) {
                if (wrapper.getObjectLength() < 0) {
                    return new ModbusExceptionResponsePDU(confirmationPDU.getFunctionCode(),
                            Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
                }
                jsonRequestData = new byte[wrapper.getObjectLength()];
            }

            byte[] readBytes = wrapper.getReadBytes();

            // Rejects a piece that arrives before any start frame, has a negative position, or
            // would run past the declared length.
            if (jsonRequestData == null || wrapper.getNextPosition() < 0
                    || readBytes.length > jsonRequestData.length - wrapper.getNextPosition()) {
                return new ModbusExceptionResponsePDU(confirmationPDU.getFunctionCode(),
                        Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
            }

            System.arraycopy(readBytes, 0, jsonRequestData,
                    wrapper.getNextPosition(), readBytes.length);

            if (moreFollows != 0) {
                return new ExchangeJsonObjectAckWrapper(wrapper);
            }

            // The CRC covers the whole reassembled request and is compared with the value carried
            // by the final frame.
            if (wrapper.getObjectCrc() != CRC.calculateCrcValue(jsonRequestData, 0, jsonRequestData.length)) {
                return new ModbusExceptionResponsePDU(confirmationPDU.getFunctionCode(),
                        Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
            }

            JSONObject jsonRequest;
            try {
                jsonRequest = new JSONObject(new String(jsonRequestData));
            } catch (JSONException e) {
                return new ModbusExceptionResponsePDU(confirmationPDU.getFunctionCode(),
                        Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
            }
            JSONObject jsonResponse = provideJsonObjectResponse(jsonRequest);

            String jsonResponseStr = jsonResponse.toString();

            jsonResponseData = jsonResponseStr.getBytes();

            nextPosition = 0;
            jsonResponseCrc = CRC.calculateCrcValue(jsonResponseData, 0, jsonResponseData.length);
            jsonResponseLength = (short) jsonResponseData.length;
        }else if(frameType == 1){
            // ack frame: send the next block of the response
            if(moreFollows != (byte)0xFF){
                return new ModbusExceptionResponsePDU(confirmationPDU.getFunctionCode(),
                    Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
            }
            // The client echoes the position of the block it got, so the next block starts 243
            // bytes further on. The check also catches a short that wrapped negative and a
            // position past the end of the reply.
            nextPosition = (short)(wrapper.getNextPosition() + maxDataSize);
            if (jsonResponseData == null || nextPosition < 0
                    || nextPosition > jsonResponseData.length) {
                return new ModbusExceptionResponsePDU(confirmationPDU.getFunctionCode(),
                    Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
            }
        }else{
            return new ModbusExceptionResponsePDU(confirmationPDU.getFunctionCode(),
                    Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
        }

        // Block cut: at most 243 bytes from nextPosition, with moreFollows 0xFF if bytes remain.
        // For a 500-byte reply, the blocks start at 0, 243 and 486 with sizes 243, 243 and 14, and
        // the last has moreFollows 0. A position equal to the length yields an empty final block.
        moreFollows = 0x00;

        int dataSize = jsonResponseData.length - nextPosition;

        if (dataSize > maxDataSize)
        {
            dataSize = maxDataSize;
            moreFollows = (byte) 0xFF;
        }

        byte[] data = new byte[dataSize];

        System.arraycopy(jsonResponseData, nextPosition, data, 0, data.length);

        ExchangeJsonObjectResponseWrapper responsePDU
                = new ExchangeJsonObjectResponseWrapper(moreFollows,
                        nextPosition, jsonResponseLength, jsonResponseCrc, data);

        return responsePDU;
    }
    
    /**
     * The client was subscribed before this call; the echo confirms it, and a name that no
     * registered connection has answers Gateway Path Unavailable (code 0x0A).
     */
    @Override
    protected ModbusPDU processSubscribeClient(ModbusPDU indicationPDU) {
        // Only the part before the first '#' is looked up, so "PUMP#2" is checked as "PUMP"; a
        // name with no '#' is used whole.
        String deviceID = new SubscribeClientIndicationWrapper(indicationPDU).getDeviceID().split("#")[0];
        if (TargetDeviceConnectionManager.getTargetConnectionByName(deviceID) == TargetConnection.UNAVAILABLE) {
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(), Modbus.GATEWAY_PATH_UNAVAILABLE_EXCEPTION_CODE);
        }
        return new SubscribeClientResponseWrapper(indicationPDU);
    }

    /**
     * Serial port names still to send. Type 0 refills it from the CommDeviceProvider found through
     * the default Lookup, and each reply removes what it carries.
     */
    private final ArrayList<String> commList = new ArrayList<>();
    
    /**
     * Pages port names with the same 253-byte packing and moreFollows count as
     * processReadDeviceList. There is no busy check, so a type 0 request restarts the listing at
     * any time; other types get Illegal Data Value.
     */
    @Override
    protected ModbusPDU processReadCommPortsList(ModbusPDU indicationPDU){
        ReadCommPortsIndicationWrapper wrapper =
            new ReadCommPortsIndicationWrapper(indicationPDU);
        // Request type 0 reads the whole port list again; type -1 goes on with the ports left over.
        if(wrapper.getRequestType() == 0 || wrapper.getRequestType() == -1){
            m_blnReadDeviceListOn = true;
                
            if(wrapper.getRequestType() == 0){
                commList.clear();

                Lookup.getDefault().lookup(CommDeviceProvider.class)
                        .getSerialCommPorts().forEach((serialPort) -> {
                        commList.add(serialPort);
                    });
            }
            
            int intResponseByteCount = 2 + 2;
            byte[] moreFollows = new byte[] {0, 0};

            ArrayList<String> objects = new ArrayList<>();

            while (!commList.isEmpty())
            {
                String strDeviceID = commList.get(0);

                int intDeviceIdByteCount = 1;

                intDeviceIdByteCount += strDeviceID.getBytes().length;

                if (intResponseByteCount + intDeviceIdByteCount > 253)
                {
                    moreFollows = Util.splitWord((short) commList.size());

                    break;
                }
                else
                {
                    moreFollows = new byte[] {0, 0};
                }

                objects.add(strDeviceID);
                intResponseByteCount += intDeviceIdByteCount;
                commList.remove(0);
            }

            ModbusPDU responsePDU = new ReadCommPortsResponseWrapper(moreFollows, objects);

            if (deviceList.isEmpty())
            {
                m_blnReadDeviceListOn = false;
                m_lngReadDeviceListTime = 0;
                System.out.println("blnTransmittingDeviceList = false;");
            }

            return responsePDU;
        }else{
            return new ModbusExceptionResponsePDU(indicationPDU.getFunctionCode(),
                Modbus.ILLEGAL_DATA_VALUE_EXCEPTION_CODE);
        }
    }

    /**
     * Dispatches on the request's "function" string. CAN interfaces come from CommCanDrivers and
     * BLE devices from CommBleProvider, each found through the default Lookup and stored under
     * "objects" with status "success". An unknown function, or a request with no "function" key,
     * yields only status "error".
     */
    private JSONObject provideJsonObjectResponse(JSONObject jsonRequest) {
        JSONObject jsonResponse = new JSONObject();

        try {
            switch (jsonRequest.getString(JSON_KEY_FUNCTION)) {
                case JSON_KEY_FUNCTION_GET_CAN_INTERFACES:
                    jsonResponse.put(JSON_KEY_OBJECTS, Lookup.getDefault().lookup(CommCanDrivers.class).findCanDriverAndHardwares());
                    jsonResponse.put(JSON_KEY_STATUS, JSON_VALUE_SUCCESS);
                    break;
                case JSON_KEY_FUNCTION_GET_BLE_DEVICES:
                    jsonResponse.put(JSON_KEY_OBJECTS, Lookup.getDefault().lookup(CommBleProvider.class).bleDevicesDiscovered());
                    jsonResponse.put(JSON_KEY_STATUS, JSON_VALUE_SUCCESS);
                    break;
                default:
                    jsonResponse.put(JSON_KEY_STATUS, JSON_VALUE_ERROR);
                    break;
            }
        } catch (JSONException e) {
            jsonResponse.put(JSON_KEY_STATUS, JSON_VALUE_ERROR);
        }

        return jsonResponse;
    }
    
}
