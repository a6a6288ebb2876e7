package net.pelmevia.wcomm.wcommble.client;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.List;

/**
 * Interface que fornece métodos nativos do C++ para se usar bluetooth ble
 */
public interface SimpleBleApi extends Library {

    /**
     * Tamanho do identificador dos serviços
     */
    public static final int SIMPLEBLE_UUID_STR_LEN = 37;

    /**
     * Tamanho de transmissão para o bluetooth 4.1
     */
    public static final int BLE_VERSION_4_1_PAYLOAD_LEN = 20;

    /**
     * Tamanho de transmissão para o bluetooth 4.2
     */
    public static final int BLE_VERSION_4_2_PAYLOAD_LEN = 244;

    /**
     * Quantidade de Characteristics que podem ser lidos
     */
    public static final int SIMPLEBLE_CHARACTERISTIC_MAX_COUNT = 16;

    /**
     * Quantidade de Descriptors que podem ser lidos
     */
    public static final int SIMPLEBLE_DESCRIPTOR_MAX_COUNT = 16;

    /**
     * struct que representa o UUID dos serviços ou de alguma request recebida de outro dispositivo.
     */
    @Structure.FieldOrder(value = {"value"})
    class SimplebleUuidT extends Structure {

        // JNA maps only public fields into native memory. This array must already have its final
        // length before the struct is first read or written, since that length sets the struct
        // size.
        public byte[] value;

        /**
         * construtor
         *
         * @param stg String que corresponde o ID do serviço ou request recebida
         */
        public SimplebleUuidT(String stg) {
            // Holds the UUID as text, so the 37 bytes are taken to be 36 characters plus a
            // trailing zero byte. A new array starts zero-filled, so any shorter text is always
            // zero-terminated. Text of exactly 37 bytes fills the array and leaves no terminator.
            // Text longer than 37 bytes makes the copy below throw IndexOutOfBoundsException.
            value = new byte[SIMPLEBLE_UUID_STR_LEN];

            // A blank or whitespace-only string copies nothing and leaves every byte zero. A null
            // string throws NullPointerException here, because isBlank is called on it directly.
            if (!stg.isBlank()) {
                // getBytes() uses the platform default charset. The byte length, not the character
                // count, is what must fit in the 37-byte buffer.
                byte[] stgByte = stg.getBytes();
                // Copies into the start of the buffer. Every byte past stgByte.length keeps its
                // zero, which ends the text for the native side.
                System.arraycopy(stgByte, 0, value, 0, stgByte.length);
            }
        }

        /**
         * construtor padrão, inicializa a string como vazia
         */
        public SimplebleUuidT() {
            // Delegates with an empty string, so the UUID buffer stays all zero bytes. This
            // constructor exists so JNA can build instances itself, for example as array elements
            // or nested fields.
            this("");
        }

    }

    /**
     * Representa os desciptors de cada Characteristics
     */
    @Structure.FieldOrder(value = {"uuid"})
    class SimplebleDescriptorT extends Structure {
        // Nested by value, so the 37 UUID bytes sit inline in the descriptor struct and are not a
        // pointer to them.
        public SimplebleUuidT uuid;

        // Lists the same single field as the @FieldOrder annotation above. If the fields change,
        // keep both in step, since this override and the annotation both declare the field order.
        protected List<String> getFieldOrder() {
            return Arrays.asList("uuid");
        }
    }

    /**
     * Struct que representa uma characteristic
     */
    @Structure.FieldOrder(value = {"uuid", "descriptor_count", "descriptors"})
    class SimplebleCharacteristicT extends Structure {
        // Inline UUID of the characteristic; the same 37-byte layout as every other UUID field.
        public SimplebleUuidT uuid;
        // In JNA a Java long always maps to a 64-bit native value. This field's width and position
        // therefore shift the offset of the descriptor array that follows it. It says how many of
        // the 16 descriptor slots hold data.
        public long descriptor_count;
        // The array is sized up front so JNA lays out all 16 descriptors inline. Entries past
        // descriptor_count are still present in memory but carry no meaningful UUID.
        public SimplebleDescriptorT[] descriptors = new SimplebleDescriptorT[SIMPLEBLE_DESCRIPTOR_MAX_COUNT];
    }

    /**
     * Struct que representa um serviço
     */
    @Structure.FieldOrder(value = {"uuid", "characteristic_count", "characteristics"})
    class SimplebleServiceT extends Structure {
        // Inline service UUID at the very start of the struct, so the struct begins with the 37
        // UUID bytes.
        public SimplebleUuidT uuid;
        // A 64-bit count, like descriptor_count. Only the first characteristic_count entries of
        // the array below are filled in.
        public long characteristic_count;
        // Fixed at 16 inline characteristic structs. Entries at or beyond characteristic_count are
        // padding slots, not real characteristics.
        public SimplebleCharacteristicT[] characteristics = new SimplebleCharacteristicT[SIMPLEBLE_CHARACTERISTIC_MAX_COUNT];


        // Passing this subtype makes JNA hand the native call a pointer to the struct instead of
        // copying it by value. The native side fills the struct in place, and JNA reads the fields
        // back after the call.
        public static class ByReference extends SimplebleServiceT implements Structure.ByReference { }
    }

    /**
     * Libera o pointer
     * @param handle pointer que vai ser liberado
     */
    void simpleble_free(Pointer handle);

    /**
     * verifica se o bluetooth está habilitado no sistema
     * @return booleano, quando positivo retorna True
     */
    boolean simpleble_adapter_is_bluetooth_enabled();

    /**
     * Quantidade de dispositivos bluetooth acoplados
     * @return Número de dispositivos
     */
    long simpleble_adapter_get_count();

    /**
     * Painel de controle para realizar operações com o bluetooth acoplado
     * @param index posição da lista
     * @return handle para dar inicio as operações
     */
    IntByReference simpleble_adapter_get_handle(long index);

    /**
     * Libera o pointer do painel de controle do bluetooth
     * @param adapterHandle pointer a ser liberado
     */
    void simpleble_adapter_release_handle(IntByReference adapterHandle);

    /**
     * retorna o identificador do painel de controle
     * @param adapterHandle pointer do painel de controle
     * @return pointer o nome do bluetooth
     */
    Pointer simpleble_adapter_identifier(IntByReference adapterHandle);

    /**
     * retorna o MAC(mídia para controle de acesso) do painel de controle
     * @param adapterHandle pointer do painel de controle
     * @return pointer o MAC
     */
    Pointer simpleble_adapter_address(IntByReference adapterHandle);

    /**
     * inicia um scan para achar dispositivos bluetooth presentes no ambiente
     * @param adapterHandle painel de controle
     * @return SIMPLEBLE_SUCCESS => Sucesso no scaner; SIMPLEBLE_FAILURE => falha no scaner
     */
    int simpleble_adapter_scan_start(IntByReference adapterHandle);

    /**
     * Para o scaner de dispositivos bluetooth
     * @param adapterHandle painel de controle
     * @return SIMPLEBLE_SUCCESS => Sucesso na parada no scaner; SIMPLEBLE_FAILURE => falha ao parar o scan
     */
    int simpleble_adapter_scan_stop(IntByReference adapterHandle);

    /**
     * verifica se um scaner de dispositivos bluetooth está em execução
     * @param adapterHandle painel de controle
     * @param active boolean que indica se está ou não em execução
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => Insucesso
     */
    int simpleble_adapter_scan_is_active(IntByReference adapterHandle, IntByReference active);

    /**
     * função bloqueadora que dispara o scaner de dispositivos bluetooth por um tempo
     * @param adapterHandle painel de controle
     * @param timeout_ms tempo que o scaner vai ficar ativo
     * @return SIMPLEBLE_SUCCESS => Sucesso na função; SIMPLEBLE_FAILURE => Insucesso
     */
    int simpleble_adapter_scan_for(IntByReference adapterHandle, int timeout_ms);

    /**
     * Realiza a contagem de dispositivos encontrados pelo painel de controle
     * @param adapterHandle painel de controle
     * @return A quantidade de resultados
     */
    long simpleble_adapter_scan_get_results_count(IntByReference adapterHandle);

    /**
     * coleta o handle dos resultados encontrados no scaner
     * @param adapterHandle painel de controle
     * @param index indice da lista
     * @return Handle do resultado obtido
     */
    IntByReference simpleble_adapter_scan_get_results_handle(IntByReference adapterHandle, long index);

    /**
     * coleta a quantidade de dispositivos bluetooth já pareados
     * @param adapterHandle painel de controle
     * @return a quantidade de pares
     */
    long simpleble_adapter_get_paired_peripherals_count(IntByReference adapterHandle);

    /**
     * coleta os handles de cada dispositivo já pareado
     * @param adapterHandle painel de controle
     * @param index indice da lista de pares cadastrados
     * @return handle empacotado para controle do dispositivo
     */
    IntByReference simpleble_adapter_get_paired_peripherals_handle(IntByReference adapterHandle, long index);

    /**
     * interface nativa
     * método chamado quando o scaner é iniciado
     */
    interface AdapterOnScanStart extends Callback {
        /**
         * JNA callback objects must stay strongly referenced from Java for as long as native code
         * may call them. If the only reference is dropped, garbage collection can free the native
         * stub while it is still registered.
         */
        void invoke(IntByReference adapter_handle, IntByReference userdata);
    }

    /**
     * interface nativa
     * método chamado quando o scaner é parado
     */
    interface AdapterOnScanStop extends Callback {
        /**
         * The same lifetime rule applies. The registered scan-stop callback has to outlive the
         * scan it reports on.
         */
        void invoke(IntByReference adapter_handle, IntByReference userdata);
    }

    /**
     * interface nativa
     * método chamado quando há uma atualização do painel de controle
     */
    interface AdapterOnScanUpdate extends Callback {
        /**
         * Called with the adapter and peripheral handles of one result. The peripheral handle is
         * supplied by native code for the duration of this call.
         */
        void invoke(IntByReference adapter_handle, IntByReference peripheral_handle, IntByReference userdata);
    }

    /**
     * interface nativa
     * método chamado quando algum dispositivo é encontrado
     */
    interface AdapterOnScanFound extends Callback {
        /**
         * Same signature as the update callback. It is a separate interface so each event can be
         * registered with its own setter.
         */
        void invoke(IntByReference adapter_handle, IntByReference peripheral_handle, IntByReference userdata);
    }

    /**
     * Define os métados de callback
     * @param adapterHandle painel de controle
     * @param callback interface
     * @param userdata argumento passado para o callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => Insucesso
     */
    int simpleble_adapter_set_callback_on_scan_start(IntByReference adapterHandle,
                                                               AdapterOnScanStart callback,
                                                               IntByReference userdata);

    /**
     * Define os métados de callback
     * @param adapterHandle painel de controle
     * @param callback interface
     * @param userdata argumento passado para o callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => Insucesso
     */
    int simpleble_adapter_set_callback_on_scan_stop(IntByReference adapterHandle,
                                                              AdapterOnScanStop callback,
                                                              IntByReference userdata);

    /**
     * Define os métados de callback
     * @param adapterHandle painel de controle
     * @param callback interface
     * @param userdata argumento passado para o callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => Insucesso
     */
    int simpleble_adapter_set_callback_on_scan_updated(IntByReference adapterHandle,
                                                                 AdapterOnScanUpdate callback,
                                                                 IntByReference userdata);

    /**
     * Define os métados de callback
     * @param adapterHandle painel de controle
     * @param callback interface
     * @param userdata argumento passado para o callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => Insucesso
     */
    int simpleble_adapter_set_callback_on_scan_found(IntByReference adapterHandle,
                                                               AdapterOnScanFound callback,
                                                               IntByReference userdata);

    /**
     * Libera handle dos dispositivos encontrados no scaner
     * @param peripheralHandle Handle dos dispositivos
     */
    void simpleble_peripheral_release_handle(IntByReference peripheralHandle);

    /**
     * Identifica o dipositivo bluetooth encontrado pelo nome
     * @param peripheralHandle handle do dispositivo
     * @return pointer com a string que é o nome do dispositivo
     */
    Pointer simpleble_peripheral_identifier(IntByReference peripheralHandle);

    /**
     * Identifica o dispositivo bluetooth pelo MAC
     * @param peripheralHandle handle do dispositivo
     * @return pointer com a string que é o endereço MAC
     */
    Pointer simpleble_peripheral_address(IntByReference peripheralHandle);

    /**
     * Verifica o sinal RSSI do dispositivo
     * @param peripheralHandle handle do dispositivo
     * @return RSSI do dispositivo em dBm
     */
    short simpleble_peripheral_rssi(IntByReference peripheralHandle);

    /**
     * conecta com o dispositivo
     * @param peripheralHandle handle do dispositivo
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_connect(IntByReference peripheralHandle);

    /**
     * desconecta do dispositivo
     * @param peripheralHandle handle dor dispositivo
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_disconnect(IntByReference peripheralHandle);

    /**
     * verifica se o dispositivo está conectado
     * @param peripheralHandle handle do dispositivo
     * @param  connected boolean que atesta se está ou não conectado
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_is_connected(IntByReference peripheralHandle, IntByReference connected);

    /**
     * verifica se o dispositivo aceita conexão
     * @param peripheralHandle handle dor dispositivo
     * @param connectable boolean que atesta a conexão
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_is_connectable(IntByReference peripheralHandle, Pointer connectable);

    /**
     * verifica se o dispositivo está pareado
     * @param peripheralHandle handle dor dispositivo
     * @param paired boolean que indica se está ou não cadastrado
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_is_paired(IntByReference peripheralHandle, Pointer paired);

    /**
     * Desassocia o dispositivo do computador/painel de controle
     * @param peripheralHandle  handle dor dispositivo
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_unpair(IntByReference peripheralHandle);

    /**
     * Obtem a quantidade de serviços disponíveis no dispositivo
     * @param peripheralHandle  handle dor dispositivo
     * @return a quantidade de serviços disponíveis
     */
    long simpleble_peripheral_services_count(IntByReference peripheralHandle);

    /**
     * Obtem os serviços disponíveis no dispositivo
     * @param peripheralHandle handle do dispositivo
     * @param index indice na lista
     * @param services structs dos serviços
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_services_get(IntByReference peripheralHandle, long index,
                                                    SimplebleServiceT.ByReference services);

    /**
     * obtem o a quantidade de campos de dados do fabricante
     * @param peripheralHandle  handle dor dispositivo
     * @return a quantidade de campos disponíveis
     */
    long simpleble_peripheral_manufacturer_data_count(IntByReference peripheralHandle);

    /**
     * obtem os dados do fabricante
     * @param peripheralHandle Handle do dispositivo
     * @param index indice da lista
     * @param services struct que recebe os dados
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_manufacturer_data_get(IntByReference peripheralHandle, long index,
                                                             SimplebleServiceT.ByReference services);

    /**
     * realiza a leitura dos dados
     * @param peripheralHandle handle do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @param data dados lidos
     * @param data_length quantidade de dados recebidos
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_read(IntByReference peripheralHandle, SimplebleUuidT service,
                                            SimplebleUuidT characteristic, PointerByReference data,
                                            Pointer data_length);

    /**
     * struct para armazenar o payload
     */
    @Structure.FieldOrder(value = {"value"})
    class BlePayloadLegacyVersion extends Structure {
        // The length is chosen by the caller at construction and sets the whole struct size. For
        // example, 20 matches the 4.1 payload constant and 244 the 4.2 one. The data_length
        // argument passed alongside it is a separate value.
        public byte[] value;

        // size must be at least 1, because JNA rejects a Structure whose size is zero. A negative
        // size throws NegativeArraySizeException.
        public BlePayloadLegacyVersion(int size) {
            // The array is set before the alignment call so the layout is computed from the final
            // field size.
            value = new byte[size];
            // With no alignment, the native size equals exactly value.length bytes, with no
            // padding added after the payload.
            setAlignType(Structure.ALIGN_NONE);
        }

        // The by-reference form passes the payload to native code as a pointer to its bytes. The
        // write calls take this type so the buffer is not copied onto the call stack.
        public static class ByReference extends BlePayloadLegacyVersion implements Structure.ByReference {
            /**
             * Only forwards the size; the same size rules as the outer constructor apply.
             */
            public ByReference(int size) {
                super(size);
            }
        }
    }

    /**
     * Realiza o envio de um pacote de dados e espera-se a confimação de recebimento - ACK
     * @param peripheralHandle handle do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @param data dados a serem enviados
     * @param data_length quantidade de dados enviados
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_write_request(IntByReference peripheralHandle,
                                                     SimplebleUuidT service,
                                                     SimplebleUuidT characteristic,
                                                     BlePayloadLegacyVersion.ByReference data,
                                                     long data_length);

    /**
     * Realiza o envio de um pacote de dados e NÃO espera-se a confimação de recebimento - ACK
     * @param peripheralHandle handle do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @param data dados a serem enviados
     * @param data_length quantidade de dados enviados
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_write_command(IntByReference peripheralHandle,
                                                     SimplebleUuidT service,
                                                     SimplebleUuidT characteristic,
                                                     BlePayloadLegacyVersion.ByReference data,
                                                     long data_length);

    /**
     * Interface de callback
     * função que é chamada quando uma notificação é recebida
     */
    interface PeripheralOnNotify extends Callback {
        /**
         * data arrives as a raw Pointer together with data_length. Only data_length bytes from
         * that pointer hold the notification, and they should be read before the callback returns.
         */
        void invoke(SimplebleUuidT service, SimplebleUuidT characteristic, Pointer data, long data_length,
                    IntByReference userdata);
    }

    /**
     *Interface de callback
     * Função que é chamda quando uma indicação é recebida
     */
    interface PeripheralOnIndicate extends Callback {
        /**
         * data arrives as a raw Pointer together with data_length, as in the notify callback. Only
         * data_length bytes from that pointer hold the indication.
         */
        void invoke(SimplebleUuidT service, SimplebleUuidT characteristic, Pointer data,
                    long data_length, IntByReference userdata);
    }

    /**
     * Faz a ativação dos serviços de notificação para utilizar os métodos callbacks
     * @param peripheralHandle handler do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @param callback Método PeripheralOnNotify
     * @param userdata argumento para o callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_notify(IntByReference peripheralHandle,
                                              SimplebleUuidT service,
                                              SimplebleUuidT characteristic,
                                              PeripheralOnNotify callback,
                                              IntByReference userdata);

    /**
     * Faz a ativação dos serviços de indicação para utilizar os métodos callbacks
     * @param peripheralHandle handler do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @param callback Método PeripheralOnIndicate
     * @param userdata argumento para o callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_indicate(IntByReference peripheralHandle,
                                                SimplebleUuidT service,
                                                SimplebleUuidT characteristic,
                                                PeripheralOnIndicate callback,
                                                IntByReference userdata);

    /**
     * remove a inscrição de notificação
     * @param peripheralHandle handler do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_unsubscribe(IntByReference peripheralHandle, SimplebleUuidT service,
                                                   SimplebleUuidT characteristic);

    /**
     * realiza a leitura do descriptor
     * @param peripheralHandle handler do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @param descriptor UUID do descriptor
     * @param data dados lidos
     * @param data_length quantidade de dados recebidos
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_read_descriptor(IntByReference peripheralHandle,
                                                       SimplebleUuidT service,
                                                       SimplebleUuidT characteristic,
                                                       SimplebleUuidT descriptor, PointerByReference data,
                                                       Pointer data_length);

    /**
     * escreve um pacote de dados no descriptor
     * @param peripheralHandle handler do dispositivo
     * @param service UUID do serviço
     * @param characteristic UUID da Characteristic
     * @param descriptor UUID do descriptor
     * @param data dados a serem enviados
     * @param data_length quantidade de dados enviados
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_write_descriptor(IntByReference peripheralHandle,
                                                      SimplebleUuidT service,
                                                      SimplebleUuidT characteristic,
                                                      SimplebleUuidT descriptor, Pointer data,
                                                      long data_length);

    /**
     * Método callback
     * chamado quando há uma confirmação de conexão
     */
    interface CallbackOnConnected extends Callback {
        /**
         * Receives the handle of the peripheral that connected, plus the userdata given at
         * registration. The callback object must stay referenced while it is registered.
         */
        void invoke(IntByReference peripheral_handle, IntByReference userdata);
    }

    /**
     * interface callback
     * chamado quando há uma confirmação de desconexão
     */
    interface CallbackOnDisconnected extends Callback {
        /**
         * Mirrors the connected callback. Keep this object referenced until it is replaced or the
         * peripheral handle is released.
         */
        void invoke(IntByReference peripheral_handle, IntByReference userdata);
    }

    /**
     * Define a operação de callback para confimação de conexão
     * @param peripheralHandle handler do dispositivo
     * @param callback interface do método callback
     * @param userdata argumento passado para o método callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_set_callback_on_connected(IntByReference peripheralHandle,
                                                                 CallbackOnConnected callback,
                                                                 IntByReference userdata);

    /**
     * Define a operação de callback para confimação de desconexão
     * @param peripheralHandle handler do dispositivo
     * @param callback interface do método callback
     * @param userdata argumento passado para o método callback
     * @return SIMPLEBLE_SUCCESS => Sucesso; SIMPLEBLE_FAILURE => insucesso
     */
    int simpleble_peripheral_set_callback_on_disconnected(IntByReference peripheralHandle,
                                                                    CallbackOnDisconnected callback,
                                                                    IntByReference userdata);
}
