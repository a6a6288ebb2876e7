package net.pelmevia.wcomm.modbus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.pelmevia.wcomm.modbus.exception.ModbusExceptionResponseException;
import net.pelmevia.wcomm.modbus.exception.ModbusUnexpectedResponseException;
import net.pelmevia.wcomm.modbus.util.SDCardFileObject;
import net.pelmevia.wcomm.modbus.util.SDCardFunction;
import net.pelmevia.wcomm.modbus.util.SDCardUtilities;
import net.pelmevia.wcomm.modbus.util.Util;
import net.pelmevia.wcomm.modbus.wrapper.EncapsulatedInterfaceTransportConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeFile2ConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeFile2RequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeFileConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeFileRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeModeConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ExchangeModeRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.MaskWriteRegisterRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.PasswordConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.PasswordRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadCoilsConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadCoilsRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceIdentificationConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDeviceIdentificationRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDiscreteInputsConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadDiscreteInputsRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadHoldingRegistersConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadHoldingRegistersRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadInputRegistersConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadInputRegistersRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadWriteBytesConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadWriteBytesRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadWriteMultipleRegistersConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.ReadWriteMultipleRegistersRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.RunModeRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.SDCardAccessConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.SDCardAccessRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.UpdateCredentialConfirmationWrapper;
import net.pelmevia.wcomm.modbus.wrapper.UpdateCredentialRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.WriteMultipleCoilsRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.WriteMultipleRegistersRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.WriteSingleCoilRequestWrapper;
import net.pelmevia.wcomm.modbus.wrapper.WriteSingleRegisterRequestWrapper;

/**
 * Modbus helper with high-level public methods related to the Modbus protocol
 * function codes.
 */
public abstract class ModbusHelper {
    
    /**
     * <p>The <code>MAX_BYTES_DATA_ACCESS</code> constant defines the maximum
     * number of bytes requested in each read operation of the
     * {@link #readWriteBytes(byte,short,int,short,byte[]) readWriteBytes}
     * method.</p>
     */
    public static final int MAX_BYTES_DATA_ACCESS = 54;
    
    /**
     * <p>The <code>MAX_SDCARD_DIR_OR_FILE</code> constant defines the maximum
     * number of name bytes sent in each request by the
     * {@link #sendFileNameOrDirName(String,byte) sendFileNameOrDirName} and
     * {@link #readFileStatus(String,byte) readFileStatus} methods.</p>
     */
    public static final int MAX_SDCARD_DIR_OR_FILE = 59;
    
    /**
     * <p>The <code>MAX_SDCARD_DATA_FILE</code> constant defines the maximum
     * number of bytes written to the SD card in each slice by the
     * transfer output stream.</p>
     */
    public static final int MAX_SDCARD_DATA_FILE = 60;
    
    /**
     * Transfer Factory implementation. It is lazily initialized in
     * {@link #getTransferFactory()} method.
     */
    private TransferFactory transferFactory;
    
    /**
     * Gets the current protocol.
     * @return the protocol.
     */
    public abstract ModbusMaster getProtocol();

    /**
     * Does the handshaking between client and server. After the request is 
     * issued, the client enters a waiting state until a positive or negative 
     * confirmation is received back from the server or a timeout occours. If 
     * a valid confirmation is received it is returned by this method. 
     * @param requestPDU the request PDU message for the handshaking
     * @return the confirmation PDU message in response to the request.
     * @throws NegativeConfirmationException if negative confirmation
     */
    protected abstract ModbusPDU handshaking(ModbusPDU requestPDU)
            throws NegativeConfirmationException ;
    
    /**
     * Establishes successful connection with the server. All communication
     * protocols should have implementation of this method.
     * @throws Exception if cannot connect to the server.
     */
    public abstract void connect() throws Exception;
    
    /**
     * Tests if the client is connected to the server. All communication
     * protocols should have implementation of this method.
     * @return true if the client is connected, false otherwise.
     */    
    public abstract boolean isConnected();
    
    /**
     * Terminates the connection with server. All communication
     * protocols should have implementation of this method.
     */    
    public abstract void disconnect();
    /**
     * Tests if the confirmation is a server busy exception response. If so,
     * waits 10 ms before returning.
     * @param confirmationPDU the confirmation PDU
     * @return true if the server reported it is busy, false otherwise.
     */
    protected boolean isServerBusyException(ModbusPDU confirmationPDU) {
        // Exception code 6 is the Modbus Server Device Busy code. Callers that get true repeat
        // their request, so this delay paces those retries.
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            ModbusExceptionResponsePDU exceptionPDU = 
                    new ModbusExceptionResponsePDU(confirmationPDU.getBytes());
            if (exceptionPDU.getExceptionCode() == Modbus.SERVER_BUSY_EXCEPTION_CODE) {
                try {
                    Logger.getLogger(this.getClass().getName()).
                            log(Level.INFO,"Server Busy: waiting 10 ms");
                    Thread.sleep(10);
                }
                catch (InterruptedException ex) {
                    Logger.getLogger(this.getClass().getName()).
                            log(Level.WARNING,"Interrupted Exception: {0}",
                                    ex.getMessage());
                }                
                // True is returned even when the sleep was interrupted.
                return true;
            }
        }
        return false;
    }
        
    /**
     * Read the basic device identification from the server.
     * @return a string array with the identification data for vendor name, 
     * product code and version number.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public String[] readBasicDeviceIdentification() throws 
            NegativeConfirmationException, ModbusExceptionResponseException,
            ModbusUnexpectedResponseException {
        // Read device id code 0x01 asks for the basic identification stream, and object 0x00
        // starts at its first object.
        return readDeviceIdentification((byte)0x01,(byte)0x00);
    }

    /**
     * Reads from 1 to 2000 contiguous status of coils in a remote device. 
     * The Request PDU specifies the starting address, ie the address of the 
     * first coil specified, and the number of coils. Coils are addressed
     * starting at zero. Therefore coil's numbered 1-16 are addressed as 0-15.
     * @param startingAddress the address of the first coil specified. 
     * Addressed starting at zero. 
     * @param quantityOfCoils the number of coils to read
     * @return a boolean array with data about the coils that are ON and OFF. 
     * Coils that are ON are represented by true and OFF by false.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public boolean[] readCoils (short startingAddress,
            short quantityOfCoils) throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new ReadCoilsRequestWrapper(
                startingAddress,quantityOfCoils);
        ModbusPDU confirmationPDU = this.handshaking(requestPDU);
        // Exception responses are tested first because their function code carries the high bit,
        // for example 0x81 for function 1. Otherwise they would only be reported as unexpected.
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.READ_COILS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU); 
        }
        else {
            ReadCoilsConfirmationWrapper wrapper = 
                    new ReadCoilsConfirmationWrapper(confirmationPDU);
            // The two bytes subtracted are the function code and the byte count, so the data must
            // be exactly byteCount long. For 10 coils the server sends 2 data bytes in a 4-byte
            // PDU.
            if ((confirmationPDU.getBytes().length - 2) != 
                    Byte.toUnsignedInt(wrapper.getByteCount())) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            else {
                // For 10 coils the 2 received bytes give 16 values, of which the first 10 are
                // returned.
                boolean[] coils = wrapper.getCoilsValue();
                
                // The coil values arrive packed in whole bytes, so the
                // array is cut down to the requested quantity.
                return Arrays.copyOfRange(coils, 0, new Register(
                        quantityOfCoils).intValue());
            }
        }
    }
    
    /**
     * Reads from 1 to 2000 contiguous status of discrete inputs in a remote 
     * device. The Request PDU specifies the starting address, ie the address 
     * of the first input specified, and the number of inputs. Discrete inputs 
     * are addressed starting at zero. Therefore discrete inputs numbered 1-16 
     * are addressed as 0-15.
     * @param startingAddress the address of the first input specified. 
     * Addressed starting at zero. 
     * @param quantityOfInputs the number of inputs to read
     * @return a boolean array with data about the inputs that are ON and OFF. 
     * Inputs that are ON are represented by true and OFF by false.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */    
    public boolean[] readDiscreteInputs (short startingAddress,
            short quantityOfInputs) throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new ReadDiscreteInputsRequestWrapper(
                startingAddress,quantityOfInputs);
        ModbusPDU confirmationPDU = this.handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.READ_DISCRETE_INPUTS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU); 
        }
        else {
            ReadDiscreteInputsConfirmationWrapper wrapper = 
                    new ReadDiscreteInputsConfirmationWrapper(confirmationPDU);
            // This is the same length rule as in readCoils: PDU length minus function code and
            // byte count must equal byteCount.
            if ((confirmationPDU.getBytes().length - 2) != 
                    Byte.toUnsignedInt(wrapper.getByteCount())) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            else {
                boolean[] inputs = wrapper.getInputsValue();
                
                // The input values arrive packed in whole bytes, so the
                // array is cut down to the requested quantity.
                return Arrays.copyOfRange(inputs, 0, new Register(
                        quantityOfInputs).intValue());
            }
        }
    }
    
    /**
     * This function code is used to read the contents of a contiguous block 
     * of holding registers in a remote device. The Request PDU specifies the 
     *  starting register address and the number of registers. Registers are 
     * addressed starting at zero. Therefore holding registers numbered 1-16 
     * are addressed as 0-15. 
     * @param startingAddress the address of the first holding register. 
     * @param quantityOfRegisters the number of holding registers to read
     * @return the Registers that were read from the server.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */      
    public Register[] readHoldingRegisters (short startingAddress,
            short quantityOfRegisters) throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new ReadHoldingRegistersRequestWrapper(
                startingAddress,quantityOfRegisters);
        ModbusPDU confirmationPDU = this.handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.READ_HOLDING_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU); 
        }
        else {
            ReadHoldingRegistersConfirmationWrapper wrapper = 
                    new ReadHoldingRegistersConfirmationWrapper(
                            confirmationPDU);
            // For 3 registers the server sends 6 data bytes in an 8-byte PDU, and 8 - 2 = 6 must
            // equal byteCount.
            if ((confirmationPDU.getBytes().length - 2) != 
                    Byte.toUnsignedInt(wrapper.getByteCount())) {
                throw new ModbusUnexpectedResponseException(confirmationPDU); 
            }
            else {
                return wrapper.getRegistersValue();
            }
        }     
        
    }
    
    /**
     * This function code is used to read from 1 to approx. 125 contiguous input 
     * registers in a remote device. The Request PDU specifies the starting 
     * register address and the number of registers. Registers are addressed 
     * starting at zero. Therefore input registers numbered 1-16 are addressed 
     * as 0-15. 
     * @param startingAddress the address of the first input register. 
     * @param quantityOfInputRegisters the number of input registers to read
     * @return the Registers that were read from the server.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public Register[] readInputRegisters (short startingAddress,
            short quantityOfInputRegisters) throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException  {
 
        ModbusPDU requestPDU = new ReadInputRegistersRequestWrapper(
                startingAddress,quantityOfInputRegisters);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.READ_INPUT_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU); 
        }        
        else {
            ReadInputRegistersConfirmationWrapper wrapper = 
                    new ReadInputRegistersConfirmationWrapper(confirmationPDU);
            // This is the same length rule as in readHoldingRegisters, at two data bytes per
            // register.
            if ((confirmationPDU.getBytes().length - 2) != 
                    Byte.toUnsignedInt(wrapper.getByteCount())) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            else {
                return wrapper.getRegistersValue();
            }
        }
    }
    
    /**
     * This function code is used to write a single output to either ON or OFF 
     * in a remote device. The request to write to the desired state ON is done 
     * by true. The request for the OFF state is specified by false.
     * @param outputAddress the address of the coil to write. 
     * @param blnOutputValue the desired state (ON or OFF) to write to the coil
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */   
    public void writeSingleCoil(short outputAddress, boolean blnOutputValue) 
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new WriteSingleCoilRequestWrapper(
            outputAddress, blnOutputValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.WRITE_SINGLE_COIL_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU); 
        }        
    }
    
    /**
     * This function code is used to write a single holding register in a remote 
     * device. The requested written value is specified in the request data field. 
     * Normal response is an echo of the request, returned after the register 
     * contents have been written 
     * @param registerAddress the address of the holding register to write. 
     * @param registerValue the value to be written to the register.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */   
    public void writeSingleRegister(short registerAddress, short registerValue)
            throws NegativeConfirmationException, ModbusExceptionResponseException
            , ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new WriteSingleRegisterRequestWrapper(
            registerAddress, registerValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.WRITE_SINGLE_REGISTER_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }          
    }
    
    /**
     * This function code is used to read or write a user password in a remote 
     * device. 
     * @param mode read or write password mode (1 byte)
     * @param passwordValue password value
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void readWritePassword(byte mode, byte[] passwordValue)
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new PasswordRequestWrapper(mode, passwordValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);

        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        } 
        else if (confirmationPDU.getFunctionCode() != Modbus.PASSWORD_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        } 
        else {
            PasswordConfirmationWrapper wrapper = 
                    new PasswordConfirmationWrapper(confirmationPDU);
            // The confirmation is only checked for length; its data is not returned.
            if ((confirmationPDU.getBytes().length - 2) !=
                    Byte.toUnsignedInt((byte)wrapper.getByteCount())) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
        }

    }
    
    /**
     * This function code is used to read the Exception Status from the 
     * server. Not yet implemented.
     * @return the Exception Status.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public byte readExceptionStatus() throws NegativeConfirmationException,
        ModbusExceptionResponseException, ModbusUnexpectedResponseException  {  

        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * This public function code is used to perform a remote loopback test. 
     * The function code could be used to send diagnostic telegrams to the 
     * server for checking of status codes under particular circumstances, e.g. 
     * checking of event counters or returning device information. The subfunction 
     * code field (2 bytes) defines the type of test to be performed on the 
     * server. Not yet implemented.
     * @param intSubFunction the sub-function (2 bytes)
     * @param data sub-function specific data (n bytes)
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void diagnostics(int intSubFunction, int[] data) 
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, 
            ModbusUnexpectedResponseException {

        throw new UnsupportedOperationException("Not yet implemented");  
    }
    
    /**
     * This public function code is used to get a status word and an event 
     * count from the remote device's internal communications processor.
     * Not yet implemented.
     * @return two-size array with the status word and event count
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public int[] getCommEventCounter() throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * This public function code is used to get a status word, event count, message count, 
     * and a field of event bytes from the remote device. Not yet implemented.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void getCommEventLog() throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * This function code is used to force each coil in a sequence of coils to
     * ON or OFF. The request to write to the desired state ON is done by true. 
     * The request for the OFF state is specified by false.
     * @param initialOutput the address of the first coil to be forced.
     * @param blnOutputsValue the desired states (ON or OFF) to write to the coils
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void writeMultipleCoils (short initialOutput, boolean[] blnOutputsValue)      
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new WriteMultipleCoilsRequestWrapper(initialOutput, 
                blnOutputsValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.WRITE_MULTIPLE_COILS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }
    
    /**
     * This function code is used to write a block of contiguous registers in a
     * remote device. The requested written values are specified in the request
     * data field. Data is packed as two bytes per register. 
     * @param initialRegister the address of the first register to be written.
     * @param registersValue the values of the registers to be written.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void writeMultipleRegisters(short initialRegister, short[] registersValue) 
            throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new WriteMultipleRegistersRequestWrapper(initialRegister,
                registersValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }

    /**
     * This function code is used to report to the master device the type and 
     * status of the end device attached to the server. Not yet implemented.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void reportSlaveID() throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        throw new UnsupportedOperationException("Not yet implemented");  
    }
    
    /**
     * This function code is used to perform a file record read.
     * Not yet implemented.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void readFileRecord() throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        throw new UnsupportedOperationException("Not yet implemented"); 
    }
    
    /**
     * This function code is used to perform a file record write.
     * Not yet implemented.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void writeFileRecord() throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * This function code is used to modify the contents of a specified holding
     * register using a combination of an AND mask, an OR mask, and the register's 
     * current contents. The function can be used to set or clear individual bits 
     * in the register.
     * The function's algorithm is 
     * Result = (Current Contents AND And_Mask) OR (Or_Mask AND (NOT And_Mask));
     * @param referenceAddress reference address
     * @param andMask AND mask
     * @param orMask OR mask
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void maskWriteRegister(short referenceAddress, short andMask, short orMask) 
            throws NegativeConfirmationException, ModbusExceptionResponseException, 
            ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new MaskWriteRegisterRequestWrapper(referenceAddress, 
                andMask, orMask);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.MASK_WRITE_REGISTER_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }
    
    /**
     * This function code performs a combination of one read operation and one 
     * write operation in a single MODBUS transaction. Holding registers are
     * addressed starting at zero.
     * @param readStartingAddress Read starting address (2 bytes)
     * @param quantityToRead quantity to read (2 bytes)
     * @param writeStartingAddress Write starting address (2 bytes)
     * @param writeRegistersValue the values of the registers to be written
     * @return the registers that were read
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public Register[] readWriteMultipleRegisters(short readStartingAddress, 
            short quantityToRead, short writeStartingAddress, 
            short[] writeRegistersValue) throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        
        ModbusPDU requestPDU = new ReadWriteMultipleRegistersRequestWrapper(
                readStartingAddress, quantityToRead, writeStartingAddress, 
                writeRegistersValue);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        }
        else if (confirmationPDU.getFunctionCode() != Modbus.READ_WRITE_MULTIPLE_REGISTERS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
        else {
            ReadWriteMultipleRegistersConfirmationWrapper wrapper = 
                    new ReadWriteMultipleRegistersConfirmationWrapper(confirmationPDU);
            // This is the same length rule as in readHoldingRegisters, for the registers read.
            if ((confirmationPDU.getBytes().length - 2) != 
                    Byte.toUnsignedInt(wrapper.getByteCount())) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            else {
                return wrapper.getRegistersValue();
            }            
        }     
                
    }
    
    /**
     * This function code allows to read the contents of a First-In-First-Out 
     * (FIFO) queue of register in a remote device. Not yet implemented.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public void readFIFOQueue() throws NegativeConfirmationException, 
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        throw new UnsupportedOperationException("Not yet implemented"); 
    }
    
    /**
     * This function code allows reading the identification and additional 
     * information relative to the physical and functional description 
     * of a remote device. Requests are repeated while the server reports
     * that more objects follow or that it is busy.
     * @param readDeviceIdCode read device id code (1 byte)
     * @param objectID object id (1 byte)
     * @return a string array with the identification objects returned by the
     * server.
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if the ADU response data contain 
     * a ModbusExceptionResponsePDU.
     * @throws ModbusUnexpectedResponseException if the ADU response data 
     * contains an invalid ModbusPDU or if the ADU response data contain an 
     * unexpected response PDU.
     */
    public String[] readDeviceIdentification(byte readDeviceIdCode, byte objectID) 
            throws NegativeConfirmationException, ModbusExceptionResponseException, 
            ModbusUnexpectedResponseException {
        // -1 is 0xFF, the Modbus "more follows" value, so the loop runs at least once. A busy
        // reply leaves it unchanged, and the same request is sent again.
        byte moreFollows = -1;
        ArrayList<String> objects = new ArrayList<>();
        do {
            ModbusPDU requestPDU = new ReadDeviceIdentificationRequestWrapper (
                    readDeviceIdCode, objectID);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
                if (!isServerBusyException(confirmationPDU))
                    throw new ModbusExceptionResponseException(confirmationPDU);
            }
            else if (confirmationPDU.getFunctionCode() != Modbus.ENCAPSULATED_INTERFACE_TRANSPORT_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }
            else if (!EncapsulatedInterfaceTransportConfirmationWrapper.isReadDeviceIdentificationConfirmation(
                    confirmationPDU)) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);            
            }
            else {
                ReadDeviceIdentificationConfirmationWrapper wrapper =
                    new ReadDeviceIdentificationConfirmationWrapper(confirmationPDU);
                moreFollows = wrapper.getMoreFollows();
                // The next request continues from the object the server names, so objects from
                // several responses are collected in order.
                objectID = wrapper.getNextObjectId();
                int intNumberOfObjects = wrapper.getObjectCount();
                byte[][] objectsBytes = wrapper.getObjects();
                for (int intObjectIndex = 0; intObjectIndex < intNumberOfObjects; ++intObjectIndex) {
                    // The bytes are decoded with the platform default charset.
                    objects.add(new String(objectsBytes[intObjectIndex]));
                }
            }
        } while (moreFollows == -1);
        return objects.toArray(new String[0]);
    }
    
    /**
     * Sends the run mode request to the server.
     */
    public void runMode() throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new RunModeRequestWrapper();
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        } else if (confirmationPDU.getFunctionCode() != Modbus.RUN_MODE_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }
    
    /**
     * Sends an exchange mode request and returns the available size reported
     * by the server as an unsigned value.
     */
    public long exchangeMode(short opts, byte sect, int addr, int size)
            throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new ExchangeModeRequestWrapper(opts, sect, addr, size);
        ModbusPDU confirmationPDU = handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        } 
        else if (confirmationPDU.getFunctionCode() != Modbus.EXCHANGE_MODE_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        } 
        else {
            ExchangeModeConfirmationWrapper wrapper
                    = new ExchangeModeConfirmationWrapper(confirmationPDU);
            byte[] avSize = wrapper.getAvSize();
            // Masking keeps the 32 bits as an unsigned value, so an int of -2 becomes 4294967294.
            return 0xFFFFFFFFL & Util.toInt(avSize);
        }
    }

    /**
     * Exchanges file data with the server. In read mode (1) requests are
     * repeated until the requested number of bytes is received or the server
     * reports no more available bytes.
     */
    public byte[] exchangeFile(byte mode, byte numBytes, byte[] bytes)
            throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException,
            IOException {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        do {
            // numBytes is taken as unsigned (0..255), and each request asks only for what is still
            // missing. With numBytes (byte) 200 and 120 bytes received, the next request asks for
            // 80.
            byte bytesToReadOrWrite = (byte) ((numBytes & 0xff) - result.size());
            ModbusPDU requestPDU = new ExchangeFileRequestWrapper(mode, bytesToReadOrWrite, bytes);
            ModbusPDU confirmationPDU = this.handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                // A busy reply leaves result unchanged, so the same request is sent again.
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else if (confirmationPDU.getFunctionCode() != Modbus.EXCHANGE_FILE_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            } else {
                ExchangeFileConfirmationWrapper wrapper
                        = new ExchangeFileConfirmationWrapper(confirmationPDU);
                // In any mode other than 1, the first regular confirmation ends the call and an
                // empty array is returned.
                if (mode == 1) {
                    byte[] readBytes = wrapper.getReadBytes();
                    result.write(readBytes);
                    // The loop also ends when the server reports no bytes available, so fewer than
                    // numBytes bytes may be returned.
                    if (result.size() >= (numBytes & 0xff) || wrapper.getAvBytes() == 0) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } while (true);

        return result.toByteArray();
    }
    
    /**
     * Exchanges file data with the server using a 16-bit byte count. In read
     * mode (1) requests are repeated until the requested number of bytes is
     * received or the server reports no more available bytes.
     */
    public byte[] exchangeFile2(byte mode, int numBytes, byte[] bytes)
            throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException,
            IOException {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        short bytesToReadOrWrite;
        do {
            // Each request asks only for what is still missing, as in exchangeFile.
            bytesToReadOrWrite = (short) ((numBytes & 0xffff) - result.size());
            ModbusPDU requestPDU = new ExchangeFile2RequestWrapper(mode, bytesToReadOrWrite, bytes);
            ModbusPDU confirmationPDU = this.handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else if (confirmationPDU.getFunctionCode() != Modbus.EXCHANGE_FILE_2_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            } else {
                ExchangeFile2ConfirmationWrapper wrapper
                        = new ExchangeFile2ConfirmationWrapper(confirmationPDU);
                if (mode == 1) {
                    byte[] readBytes = wrapper.getReadBytes();
                    result.write(readBytes);
                    // The loop also ends when the server reports no available bytes, so fewer
                    // bytes than requested may be returned.
                    if (result.size() >= numBytes || wrapper.getAvailableBytes() == 0) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } while (true);

        return result.toByteArray();
    }
    
    /**
     * Sends new user credentials to the server.
     * @return the group id returned by the server.
     */
    public byte updateCredentials(byte[] userData, byte[] passwordData)
            throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {

        ModbusPDU requestPDU = new UpdateCredentialRequestWrapper(userData, passwordData);
        ModbusPDU confirmationPDU = this.handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        } 
        else if (confirmationPDU.getFunctionCode() != Modbus.UPDATE_CREDENTIAL_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        } 
        else {
            UpdateCredentialConfirmationWrapper wrapper
                    = new UpdateCredentialConfirmationWrapper(confirmationPDU);
            return wrapper.getGroupId();
        }
    }
    
    /**
     * Reads or writes bytes on the server. When the confirmation is in mode 1
     * the data is read directly in consecutive requests; in mode 4 the data is
     * fetched afterwards in chunks by {@link #readBytes(int)}.
     */
    public byte[] readWriteBytes(byte mode, short poucallindex,
            int offset, short bytecount, byte[] bytes)
            throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException,
            IOException {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        short bytesToReadOrWrite;
        do {
            // bytecount is taken as unsigned (0..65535), and each request asks only for the rest.
            // For bytecount 100 with 40 bytes received, the next request starts 40 bytes further
            // on and asks for 60.
            bytesToReadOrWrite = (short) ((bytecount & 0xffff) - result.size());
            ModbusPDU requestPDU = new ReadWriteBytesRequestWrapper(mode, poucallindex,
                    offset, bytesToReadOrWrite, bytes);
            ModbusPDU confirmationPDU = handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                // A busy reply leaves result and offset unchanged, so the same request is sent
                // again.
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } else if (confirmationPDU.getFunctionCode() != Modbus.READWRITEBYTES_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            } else {
                ReadWriteBytesConfirmationWrapper wrapper
                        = new ReadWriteBytesConfirmationWrapper(confirmationPDU);
                // The mode of the confirmation, not the requested mode, decides how the data
                // arrives.
                switch (wrapper.getMode()) {
                    case ReadWriteBytesRequestWrapper.READ_MODE:
                        byte[] readBytes = wrapper.getReadBytes();
                        result.write(readBytes);
                        if (result.size() < (bytecount & 0xffff)) {
                            offset += readBytes.length;
                        } else {
                            return result.toByteArray();
                        }
                        break;
                    case ReadWriteBytesRequestWrapper.STORE_DATA_MODE:
                        // In mode 4 the server has prepared the data. The reported count must
                        // equal the count asked for before it is fetched with readBytes.
                        int numBytes = wrapper.getNumBytes();
                        if (numBytes == bytesToReadOrWrite) {
                            readBytes = this.readBytes(numBytes);
                            result.write(readBytes);
                            if (result.size() != bytesToReadOrWrite) {
                                throw new NegativeConfirmationException("Received data not OK");
                            } else {
                                return result.toByteArray();
                            }
                        } else {
                            throw new NegativeConfirmationException("Received data not OK");
                        }
                    // Any other confirmation mode ends the call with the bytes gathered so far,
                    // which may be none.
                    default:
                        return result.toByteArray();
                }
            }
        } while (true);
    }
    
    /**
     * Reads the given number of prepared bytes from the server in chunks of
     * {@link #MAX_BYTES_DATA_ACCESS} bytes.
     */
    private byte[] readBytes(int bytecount)
            throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException,
            IOException {

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int offset = 0;
        int requiredreadbytes = bytecount;
        int readbytes;
        do {
            // Requests carry at most 54 bytes. For 120 bytes they cover offsets 0, 54 and 108 with
            // 54, 54 and 12 bytes; the remaining count is then -42 and the data is returned.
            if (requiredreadbytes >= MAX_BYTES_DATA_ACCESS) {
                readbytes = MAX_BYTES_DATA_ACCESS;
            } else {
                readbytes = requiredreadbytes;
            }
            // Mode 5 fetches the prepared data by offset, with call index 0 and no payload.
            ModbusPDU requestPDU = new ReadWriteBytesRequestWrapper((byte) ReadWriteBytesRequestWrapper.READ_SLICE_MODE,
                    (short) 0x00, offset, readbytes, null);
            ModbusPDU confirmationPDU = this.handshaking(requestPDU);

            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }

            } 
            else if (confirmationPDU.getFunctionCode() != Modbus.READWRITEBYTES_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            } 
            else {
                ReadWriteBytesConfirmationWrapper wrapper
                        = new ReadWriteBytesConfirmationWrapper(confirmationPDU);
                // A different mode or a short reply ends the loop with the bytes gathered so far.
                // readWriteBytes then detects the shortfall by comparing sizes.
                if (wrapper.getMode() != ReadWriteBytesRequestWrapper.READ_SLICE_MODE) {
                    return result.toByteArray();
                } else {
                    byte[] readBytes = wrapper.getReadBytes();
                    if (readBytes.length != readbytes) {
                        return result.toByteArray();
                    }
                    result.write(readBytes);
                    offset += MAX_BYTES_DATA_ACCESS;
                    requiredreadbytes -= MAX_BYTES_DATA_ACCESS;
                    if (requiredreadbytes <= 0) {
                        return result.toByteArray();
                    }
                }
            }
            // A busy reply leaves offset unchanged, so the same chunk is requested again after
            // yielding.
            Thread.yield();
        } while (true);
    }
    
    /**
     * Tests if the confirmation is the exception response that marks the end
     * of an SD card list.
     */
    private boolean isEndOfSdcardReadListException(ModbusPDU confirmationPDU) {
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(confirmationPDU)) {
            ModbusExceptionResponsePDU exceptionPDU
                    = new ModbusExceptionResponsePDU(confirmationPDU.getBytes());
            // Exception code 80 is treated as the end of the list rather than as an error.
            if (exceptionPDU.getExceptionCode() == Modbus.END_OF_SDCARD_READ_LIST_EXCEPTION_CODE) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sends a file or directory name to the SD card, split in parts of at most
     * {@link #MAX_SDCARD_DIR_OR_FILE} bytes.
     */
    public void sendFileNameOrDirName(String name, byte command)
            throws NegativeConfirmationException, ModbusExceptionResponseException,
            ModbusUnexpectedResponseException {

        byte multipleRequest;
        // ISO-8859-1 gives one byte per character, so the 59-byte limit counts characters.
        // Characters it cannot map are replaced.
        Charset iso88591 = Charset.forName("ISO-8859-1");
        byte[] transferData = name.getBytes(iso88591);
        ByteBuffer buffer = ByteBuffer.wrap(transferData);
        buffer.rewind();
        // The flag is the same for every part: 1 throughout a name longer than 59 bytes, 0
        // otherwise.
        multipleRequest = ((byte) (transferData.length > MAX_SDCARD_DIR_OR_FILE ? 1 : 0));
        do {
            // A 130-byte name goes out as parts of 59, 59 and 12 bytes. An empty name still sends
            // one request because of the do-while.
            byte[] sendData = new byte[buffer.remaining() > MAX_SDCARD_DIR_OR_FILE ? MAX_SDCARD_DIR_OR_FILE : buffer.remaining()];
            buffer.get(sendData);
            // Arrays.copyOf appends one zero byte to each part, so a full part is 60 bytes.
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command,
                    multipleRequest, Arrays.copyOf(sendData, sendData.length + 1));
            ModbusPDU confirmationPDU = this.handshaking(requestPDU);

            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                // A busy reply is retried only on the last part, by sending the whole name again;
                // on an earlier part it is thrown. After the retry the buffer is already empty, so
                // the loop ends.
                if (!this.isServerBusyException(confirmationPDU) || buffer.position() != transferData.length) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
                // Resend the entire name
                this.sendFileNameOrDirName(name, command);
            } 
            else if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            }

        } while (buffer.remaining() > 0);
    }
    
    /**
     * Receives the next file or directory name from the SD card list.
     * @return the file object, or null at the end of the list.
     */
    public SDCardFileObject receiveFileNameOrDirName(byte command)
            throws NegativeConfirmationException, ModbusExceptionResponseException,
            ModbusUnexpectedResponseException, IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        SDCardFileObject fileObject = new SDCardFileObject();

        do {
            // A busy reply repeats the request, and the parts already received stay in result.
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, (byte) 0, (byte[]) null);
            ModbusPDU confirmationPDU = this.handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                // This is tested before the busy check because both are exception responses. The
                // busy check would otherwise turn the end of the list into an exception.
                if (isEndOfSdcardReadListException(confirmationPDU)) {
                    return null;
                }
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } 
            else if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            } 
            else {
                SDCardAccessConfirmationWrapper wrapper
                        = new SDCardAccessConfirmationWrapper(confirmationPDU);
                // Parts are appended until the server marks the name complete with 0. The
                // attribute of the first part is kept.
                byte incomplete_name = wrapper.getIncomplete_Name();
                byte fileattrib = wrapper.getFile_Attrib();
                if (fileObject.getFileAttrib() == null) {
                    fileObject.setFileAttrib(fileattrib);
                }
                byte[] readBytes = wrapper.getReadBytes();
                result.write(readBytes);
                if (incomplete_name == 0) {
                    fileObject.setFileName(result.toString("ISO-8859-1"));
                    return fileObject;
                }
            }
        } while (true);
    }
    
    /**
     * Receives one slice of file data from the SD card.
     * @return the received bytes, empty if there is no more data.
     */
    public byte[] receiveSliceFileData(byte command)
            throws NegativeConfirmationException, ModbusExceptionResponseException,
            ModbusUnexpectedResponseException, IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        ModbusPDU requestPDU;
        ModbusPDU confirmationPDU;
        // Busy replies repeat the request. Any other reply, including one with an unexpected
        // function code, ends the loop and is checked below.
        do {
            requestPDU = new SDCardAccessRequestWrapper(command, (byte) 0, (byte[]) null);
            confirmationPDU = this.handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }

            } else {
                break;
            }
        } while (true);

        if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        } else {
            SDCardAccessConfirmationWrapper wrapper
                    = new SDCardAccessConfirmationWrapper(confirmationPDU);
            byte numBytes = wrapper.getNumBytes();
            byte[] readBytes;
            // A count of 0 gives an empty array, which the input transfer thread takes as the end
            // of the file.
            if (numBytes != 0) {
                readBytes = wrapper.getReadBytes();
            } else {
                readBytes = new byte[0];
            }
            result.write(readBytes);
            return result.toByteArray();
        }
    }
    
    /**
     * Writes one slice of file data to the SD card.
     */
    public void writeSliceFileData(byte command, byte[] bytes)
            throws NegativeConfirmationException, ModbusExceptionResponseException,
            ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, (byte) 0, bytes);
        ModbusPDU confirmationPDU = this.handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            // Each consecutive busy reply resends the same slice through a nested call, so the
            // call depth grows with the number of busy replies.
            if (!this.isServerBusyException(confirmationPDU)) {
                throw new ModbusExceptionResponseException(confirmationPDU);
            } else {
                // Resend the same data
                this.writeSliceFileData(command, bytes);
            }
        } 
        else if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        }
    }
    
    /**
     * Sends a file or directory name in parts and returns the status bytes of
     * the last confirmation.
     */
    public byte[] readFileStatus(String strFileNameOrDirName, byte command)
            throws NegativeConfirmationException, ModbusExceptionResponseException,
            ModbusUnexpectedResponseException, IOException {

        Charset iso88591 = Charset.forName("ISO-8859-1");
        byte[] nameBytes = strFileNameOrDirName.getBytes(iso88591);
        int requiredsendbytes = nameBytes.length;
        byte incomplete_name;
        int sendbytes;
        int offset = 0;
        byte[] sendBuffer;

        do {
            // Unlike in sendFileNameOrDirName, the flag is set per part: 1 while more parts
            // follow, 0 on the last. A 130-byte name goes out as 59 (1), 59 (1) and 12 (0), and a
            // name of exactly 59 bytes as one part with 0.
            if (requiredsendbytes > MAX_SDCARD_DIR_OR_FILE) {
                sendbytes = MAX_SDCARD_DIR_OR_FILE;
                incomplete_name = 1;
            } else {
                sendbytes = requiredsendbytes;
                incomplete_name = 0;
            }
            // The buffer is one byte longer than the part, leaving a trailing zero byte after the
            // name bytes.
            sendBuffer = new byte[sendbytes + 1];
            Arrays.fill(sendBuffer, 0, sendbytes, (byte) 0);
            // An empty name sends a single zero byte and returns the reply to that one request.
            if (sendbytes > 0) {
                System.arraycopy(nameBytes, offset, sendBuffer, 0, sendbytes);
            }
            ModbusPDU requestPDU = new SDCardAccessRequestWrapper(command, incomplete_name, sendBuffer);
            ModbusPDU confirmationPDU = this.handshaking(requestPDU);
            if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                    confirmationPDU)) {
                // A busy reply resends the same part, since offset only advances on a regular
                // confirmation.
                if (!this.isServerBusyException(confirmationPDU)) {
                    throw new ModbusExceptionResponseException(confirmationPDU);
                }
            } 
            else if (confirmationPDU.getFunctionCode() != Modbus.SDCARDACCESS_FUNCTION_CODE) {
                throw new ModbusUnexpectedResponseException(confirmationPDU);
            } 
            else {
                SDCardAccessConfirmationWrapper wrapper
                        = new SDCardAccessConfirmationWrapper(confirmationPDU);
                offset += MAX_SDCARD_DIR_OR_FILE;
                requiredsendbytes -= MAX_SDCARD_DIR_OR_FILE;
                if (requiredsendbytes <= 0) {
                    // Only the status bytes of the last part's confirmation are returned.
                    return wrapper.getReadBytes();
                }
            }
        } while (true);
    }
    
    /**
     * Generic transportation of arbitrary bytes
     *
     * @param functionCode function code
     * @param data any variable length data as a byte array
     * @return the data of the confirmation
     * @throws NegativeConfirmationException if negative confirmation
     * @throws ModbusExceptionResponseException if error response
     * @throws ModbusUnexpectedResponseException wrong function code
     */
    
    public byte[] genericTelegram(byte functionCode, byte[] data)
            throws NegativeConfirmationException, ModbusExceptionResponseException,
            ModbusUnexpectedResponseException {
        ModbusPDU requestPDU = new ModbusPDU(functionCode, data);
        ModbusPDU confirmationPDU = this.handshaking(requestPDU);
        if (ModbusExceptionResponsePDU.isModbusExceptionResponsePDU(
                confirmationPDU)) {
            throw new ModbusExceptionResponseException(confirmationPDU);
        } 
        else if (confirmationPDU.getFunctionCode() != functionCode) {
            throw new ModbusUnexpectedResponseException(confirmationPDU);
        } 
        else {
            // Only the data is returned, without the function code.
            return confirmationPDU.getData();
        }
    }

    /**
     * Gets the factory of streams that transfer file data to and from the SD
     * card on a second thread. It is created on first use.
     *
     * @return the transfer factory
     */
    public TransferFactory getTransferFactory() {
        // The factory is created once and reused for every transfer of this helper.
        if (this.transferFactory == null) {
            this.transferFactory = new TransferFactory(this);
        }
        return this.transferFactory;
    }
    
    /**
     * Represents a stream transfer. It must implement Runnable in order to be
     * executed on a second thread, instead of the main thread.
     */
    private interface Transferable extends Runnable {

        /**
         * <p>Opens the file. This method is called once outside the running
         * Thread.</p>
         *
         * @param path the path of the file
         * @throws IOException if there is a problem with the stream
         */
        void open(String path) throws IOException;

    }

    /**
     * <p>Factory for transfer both input and output stream on a second thread.
     * Both type of streams are created like that, since there is only one
     * buffer for it.</p>
     */
    public static final class TransferFactory {

        /**
         * Output stream, which is returned in the method
         * {@link #getOutputStream()}.
         */
        private final TransferOutputStream outputStream;
        /**
         * Input stream, which is returned in the method
         * {@link #getInputStream()}.
         */
        private final TransferInputStream inputStream;
        /**
         * Protocol. It is injected trough the constructor.
         */
        protected final ModbusHelper client;
        /**
         * <p>Buffer of data for transferring. Since this is a synchronous
         * transfer, it is non-null only after an input and destroyed after an
         * output.</p>
         */
        private byte[] buffer;
        /**
         * This is the thread of the running transfer. A new transfer is refused while it is alive.
         */
        private Thread thread;
        /**
         * <p>Represents exception occurred inside loop. It is basically used by
         * parent stream, that are waiting for buffer in
         * {@link #get() get method}. </p>
         */
        private AtomicReference<IOException> exception;
        /**
         * <p>Normalized filename of the current output or input.</p>
         */
        private String fileName;
        /**
         * <p>Buffer of the slice currently being written or read. Helps to
         * write and read individual bytes.</p>
         */
        private byte[] currentBuffer;
        /**
         * Position. Modified both by read and write methods. Zeroed out if
         * currentBuffer is null.
         */
        private int pos;
        /**
         * This counts the bytes of the slices passed between the threads. It is updated on the
         * transfer thread and compared with the expected size when an input stream is closed.
         */
        private long transferredBytes;

        /**
         * Constructor
         *
         * @param client Protocol used for the transfers.
         */
        public TransferFactory(ModbusHelper client) {
            super();
            this.client = client;
            this.buffer = null;
            // Both streams belong to this factory and share its single buffer slot.
            this.outputStream = new TransferOutputStream();
            this.inputStream = new TransferInputStream();
        }

        /**
         * Gets the output stream for transferring.
         *
         * @return the output stream
         */
        public TransferOutputStream getOutputStream() {
            return this.outputStream;
        }

        /**
         * Gets the input stream for transferring.
         *
         * @return the input stream
         */
        public TransferInputStream getInputStream() {
            return this.inputStream;
        }

        /**
         * <p>Hands data over to the other thread. Waits while the previous
         * data has not been taken by {@link #get() get method}.</p>
         *
         * @param data the data to be exchanged.
         */
        public synchronized void set(byte[] data) {
            // This is a single-slot handoff in which null means the slot is empty. Null must never
            // be passed as data; an empty array is the end marker in both directions.
            while (this.buffer != null) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    // An interrupt is only logged and the wait goes on, so interrupting either
                    // thread does not cancel a pending handoff.
                    Logger.getLogger(ModbusHelper.class.getName())
                            .log(Level.SEVERE, ex.getMessage());
                }
            }
            this.buffer = data;
            this.notifyAll();
        }

        /**
         * Gets the current buffer according to the last
         * {@link #set(byte[]) set method}. If there is nothing, then
         * it awaits here.
         *
         * @return the data information
         */
        public synchronized byte[] get() {
            while (this.buffer == null) {
                try {
                    this.wait();
                } catch (InterruptedException ex) {
                    Logger.getLogger(ModbusHelper.class.getName())
                            .log(Level.SEVERE, ex.getMessage());
                }
            }
            byte[] data = this.buffer;
            // Clearing the slot and notifying lets a set() that waits for the slot proceed.
            this.buffer = null;
            this.notifyAll();
            return data;
        }

        private void createStreamThread(String filePath, Transferable inputOutputStream)
                throws IOException {
            // Only one transfer may run at a time. The input and output streams share this thread
            // and the single buffer slot.
            if (this.thread != null && this.thread.isAlive()) {
                throw new IOException("Thread already running : " + filePath);
            }
            // All per-transfer state is reset before open(), so a count, pending slice or stored
            // error from an earlier transfer cannot leak into this one.
            this.transferredBytes = 0;
            this.buffer = null;
            this.exception = new AtomicReference<>();
            this.fileName = SDCardUtilities.normalizeFileName(filePath);
            // open() runs on the caller's thread before the thread is started. A failure to open
            // the file is therefore thrown here, and no thread is created.
            inputOutputStream.open(this.fileName);
            this.thread = new Thread(inputOutputStream);
            this.thread.start();
        }

        /**
         * Opens the output stream thread.
         *
         * @param filePath the filepath
         */
        public synchronized void openOutputStreamThread(String filePath)
                throws IOException {
            this.createStreamThread(filePath, this.outputStream);
        }

        /**
         * Opens the input stream thread.
         *
         * @param filePath the filepath
         * @param filesize the expected size of the file
         */
        public synchronized void openInputStreamThread(String filePath, long filesize)
                throws IOException {
            // This must be set before the thread starts, because close() compares it with the
            // transferred bytes.
            this.inputStream.filesize = filesize;
            this.createStreamThread(filePath, this.inputStream);
        }

        /**
         * Used to give an abstraction to the output stream thread.
         */
        public final class TransferOutputStream extends OutputStream implements Transferable {

            /**
             * <p>Opens the file for writing on the SD card. This method is
             * called once outside the running Thread.</p>
             *
             * @param path the path of the file
             * @throws IOException if there is a problem with the stream
             */
            public void open(String path) throws IOException {
                try {

                    // Command 0x0C is sent with the fileName field, which createStreamThread sets
                    // to the same normalized name it passes as path.
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.CREATE_FILE);
                } catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex) {
                    Logger.getLogger(ModbusHelper.class.getName())
                            .log(Level.SEVERE, ex.getMessage());
                    throw new IOException("Error while creating output file.");
                }
            }

            /**
             * Writes each slice handed over by the stream to the SD card
             * until an empty slice is received.
             */
            @Override
            public void run() {
                byte[] data;
                try {
                    do {
                        data = get();
                        // The empty end slice is also passed to writeSliceFileData before the loop
                        // stops. transferredBytes grows only after a slice was written.
                        client.writeSliceFileData((byte) SDCardFunction.WRITE_FILE, data);
                        transferredBytes += data.length;
                    } while (data.length > 0);
                } catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex) {
                    Logger.getLogger(ModbusHelper.class.getName())
                            .log(Level.SEVERE, ex.getMessage());
                    // Dropping the pending slice, if any, without waiting lets a writer blocked in
                    // set() return and see the error on its next check; with none pending, the
                    // thread ends at once.
                    exception.set(new IOException("Error while writing data."));
                    synchronized (TransferFactory.this) {
                        buffer = null;
                        TransferFactory.this.notifyAll();
                    }
                }
            }

            /**
             * Stores the byte. Since it is sequential, each parameter that comes
             * in the buffer meant writing the data in each index. After writing
             * it, the upper caller must call out the {@link #flush() flush
             * method}.
             *
             * @param b the byte to be written
             * @throws IOException if impossible to write the data.
             */
            @Override
            public synchronized void write(int b) throws IOException {
                // Slices are MAX_SDCARD_DATA_FILE (60) bytes. For example, writing 130 bytes hands
                // over two full slices and leaves 10 bytes here until flush() or close().
                if (currentBuffer == null) {
                    pos = 0;
                    currentBuffer = new byte[MAX_SDCARD_DATA_FILE];
                }
                currentBuffer[pos++] = (byte) b;
                // A full slice is handed over and dropped here. set() may block until the writing
                // thread has taken the previous slice.
                if (pos == currentBuffer.length) {
                    set(currentBuffer);
                    currentBuffer = null;
                }
                // An error from the writing thread surfaces on the first write() that checks after
                // the thread stored it, not on the byte whose slice failed.
                if (exception.get() != null) {
                    currentBuffer = null;
                    throw exception.get();
                }
            }

            /**
             * Hands the partly filled buffer over to the writing thread.
             *
             * @throws IOException if error
             */
            @Override
            public void flush() throws IOException {
                if (currentBuffer != null) {
                    // The slice is trimmed to the filled length, for example 10 bytes instead of
                    // 60, so no unused bytes reach the file.
                    currentBuffer = Arrays.copyOf(currentBuffer, pos);
                    set(currentBuffer);
                    currentBuffer = null;
                }
            }

            /**
             * Ends the loop of the output stream thread and then closes the
             * file on the SD card.
             *
             * @throws IOException if any access path problem happens.
             */
            @Override
            public void close() throws IOException {
                try {
                    // The order matters. The remainder is flushed, then the empty slice ends the
                    // writing loop, and join() waits until every slice is on the SD card before
                    // the close command is sent.
                    if (exception.get() == null) {
                        this.flush();
                        set(new byte[0]);
                        thread.join();
                    }
                    // The close command 0x08 is sent whether or not a writing error was recorded.
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.CLOSE_FILE);
                } catch (InterruptedException | NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex) {
                    Logger.getLogger(ModbusHelper.class.getName())
                            .log(Level.SEVERE, ex.getMessage());
                    throw new IOException("Error while closing file output.");
                }
            }

        }

        /**
         * Used to give an abstraction to the input stream thread.
         */
        public final class TransferInputStream extends InputStream implements Transferable {

            private long filesize;

            /**
             * <p>Opens the file for reading on the SD card. This method is
             * called once outside the running Thread.</p>
             *
             * @param path the path of the file
             * @throws IOException if there is a problem with the stream
             */
            public void open(String path) throws IOException {
                try {
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.OPEN_FILE);
                } catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex) {
                    Logger.getLogger(ModbusHelper.class.getName())
                            .log(Level.SEVERE, ex.getMessage());
                    throw new IOException("Error while opening output file.");
                }
            }

            /**
             * Reads slices from the SD card and hands them over to the stream
             * until an empty slice is received.
             */
            @Override
            public void run() {
                byte[] data;
                try {
                    do {
                        // A slice with no bytes is still handed over as the end marker before the
                        // loop stops.
                        data = client.receiveSliceFileData((byte) SDCardFunction.READ_FILE);
                        set(data);
                        transferredBytes += data.length;
                    } while (data.length > 0);
                } catch (NegativeConfirmationException | ModbusExceptionResponseException
                        | ModbusUnexpectedResponseException | IOException ex) {
                    Logger.getLogger(ModbusHelper.class.getName()).log(Level.SEVERE, ex.getMessage());
                    // The error is stored before the empty slice is handed over, so a reader woken
                    // by that slice already sees the error when it checks after get().
                    exception.set(new IOException("Error while writing data."));
                    set(new byte[0]);
                }
            }

            /**
             * Reads the next byte, waiting for the next slice from the reading
             * thread when the current one is used up.
             *
             * @return the byte read, or -1 at the end of the data.
             * @throws IOException if impossible to read the data.
             */
            @Override
            public synchronized int read() throws IOException {
                int b = -1;
                // Once an error has been thrown by an earlier call, later calls return -1 instead
                // of throwing again.
                if (exception.get() == null) {

                    if (currentBuffer == null) {
                        pos = 0;
                        currentBuffer = get();
                    }
                    // This is checked after get() because the reading thread stores its error
                    // before handing over the empty slice that wakes this call.
                    if (exception.get() != null) {
                        currentBuffer = null;
                        throw exception.get();
                    } else {
                        // An empty end slice stays in currentBuffer, so every later call returns
                        // -1 without calling get() again. A second get() would wait for a slice
                        // that the finished reading thread never sends.
                        if (currentBuffer.length > 0) {
                            // The byte is converted to 0..255 so that a data byte of 0xFF is not
                            // mistaken for the -1 end marker.
                            b = Byte.toUnsignedInt(currentBuffer[pos++]);
                            if (pos == currentBuffer.length) {
                                currentBuffer = null;
                            }
                        }
                    }
                }
                return b;
            }

            /**
             * @throws IOException if IO error ocurrs
             * @return the number of bytes left in the current slice
             */
            @Override
            public int available() throws IOException {
                // Only the bytes left in the current slice are counted, so 0 does not mean the end
                // of the file.
                if (currentBuffer == null) {
                    return 0;
                }
                return currentBuffer.length - pos;
            }

            /**
             * Closes the file on the SD card and checks the number of
             * transferred bytes against the expected file size.
             *
             * @throws IOException if any access path problem happens.
             */
            @Override
            public void close() throws IOException {
                try {
                    client.sendFileNameOrDirName(fileName, (byte) SDCardFunction.CLOSE_FILE);
                    currentBuffer = null;
                    // transferredBytes counts every slice the reading thread handed over, even
                    // bytes that read() never consumed. This IOException is not one of the types
                    // in the catch below, so it propagates unchanged.
                    if (transferredBytes != filesize) {
                        throw new IOException("Destination filesize other than source filesize.");
                    }
                } catch (NegativeConfirmationException | ModbusExceptionResponseException | ModbusUnexpectedResponseException ex) {
                    Logger.getLogger(ModbusHelper.class.getName())
                            .log(Level.SEVERE, ex.getMessage());
                    throw new IOException("Error while closing file input.");
                }
            }

        }

    }

    public void readWriteBytes(int offset, int pouCallIndex, int byteCount,
            int currentBatchByteCount, byte[] message) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String[] readDeviceList() throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String[] readCommPortsList() throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String exchangeJsonObject(String jsonFunction, String jsonObjectOrArray)
            throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void subscribeClient(String strConnection) throws NegativeConfirmationException,
            ModbusExceptionResponseException, ModbusUnexpectedResponseException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ArrayList<byte[]> readDeviceDiscovery(byte[] discoveryRequest,
            List<Inet4Address> interfaceAddresses) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
