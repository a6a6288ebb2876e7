/*
 * Converts between bit lists, bytes, hex text and big-endian short, int, long, float and double
 * values, and models the connection settings of one device on a serial, Ethernet, USB, CAN, BLE or
 * virtual link. Each SubscribeMessage subclass accepts either typed values or a "#"-separated
 * argument string whose first token is "@" plus the unit id. It keeps every setting as text, fills
 * defaults for missing tokens and parses the text only when a getter is called. getMessageKey
 * writes the settings as a "/"-joined key, and createCommMessage reads such a key back, choosing
 * the subclass by its first segment.
 */
package net.pelmevia.wcomm.modbus.util;

import java.util.Arrays;

/**
 * Holds only static members and nested classes; being abstract, it cannot be created with new
 * Util().
 */
public abstract class Util {

  /**
   * The six MESSAGE_ names are the first key segment and the cases matched in createCommMessage,
   * so a message rebuilds from its key only when its physicalLayer equals the matching constant;
   * "serial" in lower case gives null.
   */
  public static final String MESSAGE_SERIAL = "Serial";

  public static final String MESSAGE_ETHERNET = "Ethernet";

  public static final String MESSAGE_USB = "USB";

  public static final String MESSAGE_CAN = "CAN";

  public static final String MESSAGE_BLE = "BLE";

  public static final String MESSAGE_VIRTUAL = "Virtual";

  /**
   * Name of the bytes data access.
   */
  public static final String NAME_BYTES_DATA_ACCESS = "bytes_data_access";

  /**
   * Packs the low bit of each argument into ceil(n/8) bytes and returns null for no arguments.
   * Read as a binary number with the first argument as its top bit, the result is that number with
   * the low byte first: bits 1,0,1,1,0,0,0,0,0,1 form 0x2C1 and give {0xC1, 0x02}.
   */
  public static final byte[] bitsToBytes(int... bits){

    if(bits.length == 0){
      return null;
    }

    // Rounds up, so 10 bits give 1 + 1 = 2 bytes and 16 bits give exactly 2.
    byte[] ret = new byte[(bits.length / 8) + ((bits.length % 8) > 0 ? 1 : 0)];

    int i = ret.length - 1;

    // The first bit goes to the highest used position of the last byte
    int j = (bits.length % 8) == 0 ? 7: (bits.length % 8) - 1;

    // Filling runs from the last byte toward index 0; after a full final byte i drops to -1, but
    // the loop has already ended.
    for(int bit : bits){
      ret[i] |= (bit & 0x01) << j;
      if(--j < 0){
        j = 7;
        i--;
      }
    }

    return ret;
  }

  /**
   * Shows the int as its four big-endian bytes, so 258 gives "00 00 01 02".
   */
  public static final String toHexString(int data) {
    return toHexString(toByteArray(data));
  }
  
  public static final String toHexString(byte[] data) {
    return toHexString(data, 0, data.length);
  }

  /**
   * Prints data[off] to data[off+length-1] as two lowercase hex digits each, joined by single
   * spaces with none at the end: {0x0A, (byte)0xFF} gives "0a ff" and a zero length gives "". The
   * size from data.length is only an initial capacity.
   */
  public static final String toHexString(byte[] data, int off, int length) {

    StringBuilder buf = new StringBuilder(data.length*2);

    for(int i = off; i < off + length; i++) {

      // The & 0xff turns (byte)0xF0 into 240 instead of -16; values under 0x10 get a leading zero
      // so every byte takes two digits.
      if((data[i]&0xff) < 0x10){
        buf.append("0");
      }

      buf.append(Long.toString(data[i]&0xff, 16));

      if(i < off + length - 1){
        buf.append(" ");
      }

    }

    return buf.toString();
  }

  /**
   * msb and lsb split a short into its high and low byte, 0x1234 giving 0x12 and 0x34;
   * makeWord(0x12, 0x34) puts them back together.
   */
  public static final byte lsb(short word){
    return (byte)((word) & 0xFF);
  }

  /**
   * The mask drops the sign bits that >> copies in for a negative word.
   */
  public static final byte msb(short word){
    return (byte)((word >> 8) & 0xFF);
  }

  public static final short makeWord(byte msb, byte lsb){
    return Util.toShort(new byte[]{msb, lsb});
  }

  public static final short toWord(byte[] bytes){
    return Util.toShort(bytes);
  }

  public static final byte[] splitWord(short word){
    return Util.toByteArray(word);
  }


  /**
   * Returns 0 or 1 for the bit at bitIndex, counting from bit 0 as least significant; Java uses
   * only the low five bits of the shift count, so index 33 reads bit 1.
   */
  public static final byte getBit(int doubleword, int bitIndex){
    return (byte)((doubleword >> (bitIndex)) & 0x01);
  }

  /**
   * The short is widened to int with its sign before shifting, so indices 16 to 31 return the sign
   * bit.
   */
  public static final byte getBit(short word, int bitIndex){
    return (byte)((word >> (bitIndex)) & 0x01);
  }

  /**
   * Any nonzero value sets the bit and 0 clears it, so setBit(0, 3, 5) returns 8.
   */
  public static final int setBit(int doubleword, int bitIndex, int value){
    if(value != 0){
      return doubleword | 1 << bitIndex;
    } else {
      return doubleword & ~(1 << bitIndex);
    }
  }

  /**
   * The result is cast back to 16 bits, so an index from 16 to 31 leaves the word unchanged.
   */
  public static final short setBit(short word, int bitIndex, int value){
    if(value != 0){
      return (short)(word | 1 << bitIndex);
    } else {
      return (short)(word & ~(1 << bitIndex));
    }
  }

  /**
   * Writes the most significant byte first; >> binds tighter than &, so each line masks the
   * already shifted value. 0x01020304 gives {1, 2, 3, 4}.
   */
  public static final byte[] toByteArray(int value) {
    byte[] bytes = new byte[4];
    bytes[0] = (byte) (0xFF & value >> 24);
    bytes[1] = (byte) (0xFF & value >> 16);
    bytes[2] = (byte) (0xFF & value >> 8);
    bytes[3] = (byte) (0xFF & value);

    return bytes;
  }

  public static final byte[] toByteArray(short value) {
    byte[] bytes = new byte[2];
    bytes[0] = (byte) (0xFF & value >> 8);
    bytes[1] = (byte) (0xFF & value);

    return bytes;
  }

  public static final byte[] toByteArray(long value) {
    byte[] bytes = new byte[8];
    bytes[0] = (byte) (0xFF & value >> 56);
    bytes[1] = (byte) (0xFF & value >> 48);
    bytes[2] = (byte) (0xFF & value >> 40);
    bytes[3] = (byte) (0xFF & value >> 32);
    bytes[4] = (byte) (0xFF & value >> 24);
    bytes[5] = (byte) (0xFF & value >> 16);
    bytes[6] = (byte) (0xFF & value >> 8);
    bytes[7] = (byte) (0xFF & value);

    return bytes;
  }

  /**
   * Stores the IEEE 754 bit pattern, so 1.0f gives 3F 80 00 00; floatToIntBits maps every NaN to a
   * single pattern.
   */
  public static final byte[] toByteArray(float value) {
    return toByteArray(Float.floatToIntBits(value));
  }

  public static final byte[] toByteArray(double value) {
    return toByteArray(Double.doubleToLongBits(value));
  }

  /**
   * Reads the first four bytes as a big-endian int; extra bytes are ignored and a shorter array
   * throws ArrayIndexOutOfBoundsException. Each & 0xFF stops a negative byte from filling the
   * upper bits with ones.
   */
  public static final int toInt(byte[] bytes) {
    return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | bytes[3] & 0xFF;
  }

  /**
   * bytes[0] is the high byte, so {(byte)0xFF, (byte)0xFE} gives -2.
   */
  public static final short toShort(byte[] bytes) {
    return (short)((0xFF & bytes[0]) << 8 | bytes[1] & 0xFF);
  }

  public static final long toLong(byte[] bytes) {
    // Each byte is cast to long before shifting; an int shifted by 56 would move only 56 mod 32 =
    // 24 places.
    return (long)(bytes[0] & 0xFF) << 56
        | (long)(bytes[1] & 0xFF) << 48
        | (long)(bytes[2] & 0xFF) << 40
        | (long)(bytes[3] & 0xFF) << 32
        | (long)(bytes[4] & 0xFF) << 24
        | (long)(bytes[5] & 0xFF) << 16
        | (long)(bytes[6] & 0xFF) << 8
        | (long)(bytes[7] & 0xFF);

  }

  public static final float toFloat(byte[] bytes) {
    return Float.intBitsToFloat(toInt(bytes));
  }

  public static final double toDouble(byte[] bytes) {
    return Double.longBitsToDouble(toLong(bytes));
  }

  /**
   * Settings are kept as the text tokens they came from; the number getters parse them on each
   * call and throw NumberFormatException for text that is not a number.
   */
  public abstract static class SubscribeMessage {
    protected final String physicalLayer;
    protected final String transmissionDelay;
    protected final String responseDelay;
    protected final String timeout;
    protected final String deviceTelegramSize;
    /**
     * Boolean that indicates the values passed upon creation are the default communications values.
     */
    protected final boolean defaultValue;

    SubscribeMessage(String physicalLayer, String transmissionDelay, String responseDelay, String timeout, String deviceTelegramSize,
        boolean defaultValue){
      this.physicalLayer = physicalLayer;
      this.transmissionDelay = transmissionDelay;
      this.responseDelay = responseDelay;
      this.timeout = timeout;
      this.deviceTelegramSize = deviceTelegramSize;
      this.defaultValue = defaultValue;
    }

    public String getPhysicalLayer(){
      return physicalLayer;
    }

    public int getTransmissionDelay(){
      return Integer.valueOf(transmissionDelay);
    }

    public int getResponseDelay(){
      return Integer.valueOf(responseDelay);
    }

    public int getTimeout(){
      return Integer.valueOf(timeout);
    }

    /**
     * Short.valueOf also fails for values outside -32768 to 32767.
     */
    public short getDeviceTelegramSize(){
      return Short.valueOf(deviceTelegramSize);
    }

    public boolean isDefaultValue(){
      return defaultValue;
    }

    public abstract String getMessageKey();
    public abstract int getUnitId();
  }

  public static final class UsbMessage extends SubscribeMessage {
    private final String unitId;

    public UsbMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout) {
      // Builds four tokens, so the telegram size falls back to 40 while isDefaultValue is false.
      this(physicalLayer, new String[]{"@" + String.valueOf(unitId), String.valueOf(transmissionDelay), String.valueOf(responseDelay), String.valueOf(timeout)});
    }

    UsbMessage(String physicalLayer, String message) {
      this(physicalLayer, message.split("#"));
    }

    public UsbMessage(String physicalLayer, String[] message) {
      super(physicalLayer,
          message.length > 1 ? message[1] : "0",
          message.length > 2 ? message[2] : "0",
          message.length > 3 ? message[3] : "1000",
          message.length > 4 ? message[4] : "40",
          message.length < 2);
      // substring(1) drops the leading "@"; an empty first token throws
      // StringIndexOutOfBoundsException.
      unitId = message[0].substring(1);
    }

    @Override
    public int getUnitId() {
      return Integer.valueOf(unitId);
    }

    @Override
    public String getMessageKey(){
      return physicalLayer + "/@" + unitId + "#" + transmissionDelay + "#" + responseDelay + "#" + timeout + "#" + deviceTelegramSize;
    }
  }

  public static final class SerialMessage extends SubscribeMessage {
    private final String serialPort;
    private final String unitId;
    private final String baudrate;
    private final String databits;
    private final String stopbits;
    private final String parity;

    public SerialMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout,
        String serialPort, int baudrate, int databits, int stopbits, String parity) {
      // Eight tokens are built, so only the telegram size takes its default of 40.
      this(physicalLayer, serialPort, new String[]{"@" + String.valueOf(unitId), String.valueOf(baudrate), String.valueOf(databits), String.valueOf(stopbits), parity,
          String.valueOf(transmissionDelay), String.valueOf(responseDelay), String.valueOf(timeout)});
    }

    SerialMessage(String physicalLayer, String serialPort, String message) {
      this(physicalLayer, serialPort, message.split("#"));
    }

    public SerialMessage(String physicalLayer, String serialPort, String[] message) {
      super(physicalLayer,
          message.length > 5 ? message[5] : "0",
          message.length > 6 ? message[6] : "30",
          message.length > 7 ? message[7] : "1000",
          message.length > 8 ? message[8] : "40",
          message.length < 2);
      this.serialPort = serialPort;
      unitId = message[0].substring(1);
      baudrate = message.length > 1 ? message[1] : "9600";
      databits = message.length > 2 ? message[2] : "8";
      stopbits = message.length > 3 ? message[3] : "1";
      parity = message.length > 4 ? message[4] : "NONE";
    }

    public String getSerialPort() {
      return serialPort;
    }

    public int getBaudrate() {
      return Integer.valueOf(baudrate);
    }

    public int getDatabits() {
      return Integer.valueOf(databits);
    }

    public int getStopbits() {
      return Integer.valueOf(stopbits);
    }

    public String getStrParity() {
      return parity;
    }

    /**
     * The match is case-sensitive: "ODD" is 1, "EVEN" is 2, and anything else, "NONE" and "odd"
     * included, is 0.
     */
    public int getParity() {
      switch(parity) {
        case "ODD":
          return 1;

        case "EVEN":
          return 2;

        default:
          return 0;
      }

    }

    @Override
    public String getMessageKey(){
      // The "Modbus-RTU" segment follows the port, which may hold slashes; createCommMessage skips it.
      return physicalLayer + "/" + this.serialPort + "/Modbus-RTU/@" + unitId + "#" + this.baudrate + "#" + this.databits + "#" + this.stopbits + "#"
          + this.parity + "#" + this.transmissionDelay + "#" + this.responseDelay + "#" + this.timeout + "#" + this.deviceTelegramSize;
    }

    @Override
    public int getUnitId() {
      return Integer.valueOf(unitId);
    }
  }

  public static final class EthernetMessage extends SubscribeMessage {
    private final String host;
    private final String port;
    private final String unitId;

    public EthernetMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout, String ipAddress, int tcpPort) {
      // Joins host and port into "host:port" for the array constructor to split again.
      this(physicalLayer, ipAddress + ":" + tcpPort, new String[]{"@" + String.valueOf(unitId), String.valueOf(transmissionDelay), String.valueOf(responseDelay), String.valueOf(timeout)});
    }

    EthernetMessage(String physicalLayer, String ipAddress, String message) {
      this(physicalLayer, ipAddress, message.split("#"));
    }

    public EthernetMessage(String physicalLayer, String ipAddress, String[] message) {
      super(physicalLayer,
          message.length > 1 ? message[1] : "0",
          message.length > 2 ? message[2] : "0",
          message.length > 3 ? message[3] : "5000",
          message.length > 4 ? message[4] : "40",
          message.length < 2);
      // "plc1:1502" gives host plc1 and port 1502, while "plc1" alone gives port 502.
      String[] address = ipAddress.split(":");
      host = address[0];
      port = address.length > 1 ? address[1] : "502";
      unitId = message[0].substring(1);
    }

    public String getHost() {
      return host;
    }

    public int getTcpPort() {
      return Integer.valueOf(port);
    }

    @Override
    public String getMessageKey(){
      return physicalLayer + "/Modbus-TCP/" + this.host + ":" + this.port + "/@" + unitId + "#" + this.transmissionDelay + "#" + this.responseDelay + "#"
          + this.timeout + "#" + this.deviceTelegramSize;
    }

    @Override
    public int getUnitId() {
      return Integer.valueOf(unitId);
    }
  }

  public static final class CanMessage extends SubscribeMessage {
    private final String driver;
    private final String hardware;
    private final String channel;
    private final String baudrate;
    private final String canAddressWps;
    private final String canAddressDev;
    private final String unitId;

    public CanMessage(String physicalLayer, int transmissionDelay, int responseDelay, int timeout, String driver, String hardware,
        String channel, int baudrate, int canAddressWps, int canAddressDev) {
      this(physicalLayer, driver, hardware, new String[] {"@1", String.valueOf(channel), String.valueOf(baudrate),
        String.valueOf(canAddressWps), String.valueOf(canAddressDev), String.valueOf(transmissionDelay), String.valueOf(responseDelay), String.valueOf(timeout)});
    }

    CanMessage(String physicalLayer, String driver, String hardware, String message) {
      this(physicalLayer, driver, hardware, message.split("#"));
    }

    public CanMessage(String physicalLayer, String driver, String hardware, String[] message) {
      super(physicalLayer,
          message.length > 5 ? message[5] : "0",
          message.length > 6 ? message[6] : "50",
          message.length > 7 ? message[7] : "1000",
          message.length > 8 ? message[8] : "40",
          message.length < 2);
      this.driver = driver;
      this.hardware = hardware;
      unitId = "1";
      channel = message.length > 1 ? message[1] : "0";
      baudrate = message.length > 2 ? message[2] : "1000";
      canAddressWps = message.length > 3 ? message[3] : "62";
      canAddressDev = message.length > 4 ? message[4] : "63";
    }

    public String getDriver() {
      return this.driver;
    }

    public String getHardware() {
      return this.hardware;
    }

    public int getChannel() {
      return Integer.parseInt(channel);
    }

    public int getBaudrate() {
      return Integer.parseInt(baudrate);
    }

    public int getCanAddressWps() {
      return Integer.parseInt(canAddressWps);
    }

    public int getCanAddressDev() {
      return Integer.parseInt(canAddressDev);
    }

    @Override
    public int getUnitId() {
      return Integer.parseInt(unitId);
    }

    @Override
    public String getMessageKey(){
      return physicalLayer + "/" + this.driver + "/" + this.hardware + "/@" + unitId + "#" + this.channel + "#" + this.baudrate + "#" + this.canAddressWps
          + "#" + this.canAddressDev + "#" + this.transmissionDelay + "#" + this.responseDelay + "#" + this.timeout + "#" + this.deviceTelegramSize;

    }
  }

  public static final class BleMessage extends SubscribeMessage {
    private final String macAddress;
    private final String unitId;

    public BleMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout, String macAddress) {
      this(physicalLayer, macAddress, new String[]{"@" + String.valueOf(unitId), String.valueOf(transmissionDelay),
          String.valueOf(responseDelay), String.valueOf(timeout)});
    }

    public BleMessage(String physicalLayer, String macAddress, String message) {
      this(physicalLayer, macAddress, message.split("#"));
    }

    public BleMessage(String physicalLayer, String macAddress, String[] message) {
      super(physicalLayer,
          message.length > 1 ? message[1] : "0",
          message.length > 2 ? message[2] : "0",
          message.length > 3 ? message[3] : "1000",
          message.length > 4 ? message[4] : "20",
          message.length < 2);
      this.macAddress = macAddress;
      this.unitId = message[0].substring(1);
    }

    @Override
    public int getUnitId() {
      return Integer.parseInt(unitId);
    }

    public String getAddress() {
      return macAddress;
    }

    @Override
    public String getMessageKey(){
      return physicalLayer + "/" + this.macAddress + "/@" + unitId;
    }


  }

  /**
   * Uses the same argument layout, defaults and key form as UsbMessage, with "Virtual" as the
   * first segment.
   */
  public static final class VirtualMessage extends SubscribeMessage {
    private final String unitId;

    public VirtualMessage(String physicalLayer, int unitId, int transmissionDelay, int responseDelay, int timeout) {
      this(physicalLayer, new String[]{"@" + String.valueOf(unitId), String.valueOf(transmissionDelay), String.valueOf(responseDelay), String.valueOf(timeout)});
    }

    VirtualMessage(String physicalLayer, String message) {
      this(physicalLayer, message.split("#"));
    }

    /**
     * Creates a VirtualMessage from the provided arguments.
     * <p>
     * Example of sequence of arguments: {@code @1, 0, 0, 1000, 40}
     *
     * @param message Sequence of arguments to initialize the communications message.
     */
    public VirtualMessage(String physicalLayer, String[] message) {
      super(physicalLayer,
          message.length > 1 ? message[1] : "0",
          message.length > 2 ? message[2] : "0",
          message.length > 3 ? message[3] : "1000",
          message.length > 4 ? message[4] : "40",
          message.length < 2);
      unitId = message[0].substring(1);
    }

    @Override
    public int getUnitId() {
      return Integer.valueOf(unitId);
    }

    @Override
    public String getMessageKey(){
      return physicalLayer + "/@" + unitId + "#" + transmissionDelay + "#" + responseDelay + "#" + timeout + "#" + deviceTelegramSize;
    }
  }

  /**
   * Rebuilds a message from the string made by a getMessageKey() implementation, splitting on "/".
   * Serial keys look like "Serial/<port>/Modbus-RTU/@..." and Ethernet keys look like
   * "Ethernet/Modbus-TCP/<host:port>/@...", which is why Ethernet reads tokens[2] and tokens[3]; a
   * serial port is every token before "Modbus-RTU", so a path ("/dev/ttyUSB0") keeps its slashes. An
   * unknown prefix returns null. A CAN key with fewer than four tokens also returns null. Other
   * short keys throw ArrayIndexOutOfBoundsException or, for Serial, IllegalArgumentException.
   */
  public static SubscribeMessage createCommMessage(String messageKey){

    // String.split drops trailing empty strings but keeps a leading one, which is how the empty
    // token from "Serial//dev/..." survives to be joined back.
    String[] tokens = messageKey.split("/");

    switch(tokens[0]){
      // tokens.length - 2 leaves out "Modbus-RTU" and the arguments: from ["Serial", "", "dev",
      // "ttyUSB0", "Modbus-RTU", "@1#..."] indices 1 to 3 join back to "/dev/ttyUSB0".
      case Util.MESSAGE_SERIAL: return new SerialMessage(tokens[0], String.join("/", Arrays.copyOfRange(tokens, 1, tokens.length - 2)), tokens[tokens.length - 1]);
      case Util.MESSAGE_ETHERNET: return new EthernetMessage(tokens[0], tokens[2], tokens[3]);
      case Util.MESSAGE_USB: return new UsbMessage(tokens[0], tokens[1]);
      case Util.MESSAGE_CAN:
        // A CAN key with fewer than four segments falls out of the switch to the null return.
        if(tokens.length >= 4)
          return new CanMessage(tokens[0],tokens[1],tokens[2],tokens[3]);
        break;
      // tokens[2] holds only "@unit" in keys made by BleMessage.getMessageKey.
      case Util.MESSAGE_BLE: return new BleMessage(tokens[0], tokens[1], tokens[2]);
      case Util.MESSAGE_VIRTUAL: return new VirtualMessage(tokens[0], tokens[1]);

      default: break;
    }

    return null;

  }

}
