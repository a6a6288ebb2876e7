/* Stand-in for SimpleBLE's C library (loaded as simpleble-c), which is not served, and for the
   radio, which is not here. Only the functions SimpleBle calls are here, with the argument forms
   its JNA binding passes (uuids and payloads by pointer). It presents one adapter and three
   peripherals, one of them below the scan's RSSI cut-off. A peripheral's write characteristic
   takes a bare Modbus PDU in writes of at most 20 bytes; the answer from a device keeping
   holding registers comes back by notification, in packets of at most 20 bytes. */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "modbus_registers.h"

#define PACKET 20

typedef struct { char value[37]; } simpleble_uuid_t;
typedef struct { simpleble_uuid_t uuid; } simpleble_descriptor_t;
typedef struct {
    simpleble_uuid_t uuid;
    size_t descriptor_count;
    simpleble_descriptor_t descriptors[16];
} simpleble_characteristic_t;
typedef struct {
    simpleble_uuid_t uuid;
    size_t characteristic_count;
    simpleble_characteristic_t characteristics[16];
} simpleble_service_t;

typedef void (*adapter_callback)(void *adapter, void *userdata);
typedef void (*peripheral_found)(void *adapter, void *peripheral, void *userdata);
typedef void (*peripheral_callback)(void *peripheral, void *userdata);
typedef void (*notify_callback)(const simpleble_uuid_t *service, const simpleble_uuid_t *characteristic,
                                const uint8_t *data, size_t length, void *userdata);

struct peripheral {
    const char *address, *name;
    int16_t rssi;
    int connected;
    peripheral_callback on_connected, on_disconnected;
    void *connected_data, *disconnected_data;
    notify_callback on_notify;
    void *notify_data;
    simpleble_uuid_t notify_service, notify_characteristic;
    unsigned char request[256];
    int request_length;
};

static int adapter;
static adapter_callback on_scan_start, on_scan_stop;
static peripheral_found on_scan_found;
static void *scan_start_data, *scan_stop_data, *scan_found_data;

static struct peripheral peripherals[] = {
    {"D0:5F:B8:00:00:01", "Drive-1", -60},
    {"D0:5F:B8:00:00:02", "Drive-2", -72},
    {"D0:5F:B8:00:00:03", "Far-away", -91},
};
#define PERIPHERALS (sizeof peripherals / sizeof peripherals[0])

static const char *service_uuid = "d973f2e0-b19e-11e2-9e96-0800200c9a66";
static const char *characteristic_uuids[] = {"d973f2e1-b19e-11e2-9e96-0800200c9a66", "d973f2e2-b19e-11e2-9e96-0800200c9a66"};

void simpleble_free(void *handle) { free(handle); }

int simpleble_adapter_is_bluetooth_enabled(void) { return 1; }

size_t simpleble_adapter_get_count(void) { return 1; }

void *simpleble_adapter_get_handle(size_t index) { return index == 0 ? &adapter : NULL; }

void simpleble_adapter_release_handle(void *handle) {}

char *simpleble_adapter_identifier(void *handle) { return strdup("hci0"); }

int simpleble_adapter_set_callback_on_scan_start(void *handle, adapter_callback callback, void *userdata)
{
    on_scan_start = callback;
    scan_start_data = userdata;
    return 0;
}

int simpleble_adapter_set_callback_on_scan_stop(void *handle, adapter_callback callback, void *userdata)
{
    on_scan_stop = callback;
    scan_stop_data = userdata;
    return 0;
}

int simpleble_adapter_set_callback_on_scan_found(void *handle, peripheral_found callback, void *userdata)
{
    on_scan_found = callback;
    scan_found_data = userdata;
    return 0;
}

/* Every peripheral in range is found as soon as the scan starts. */
int simpleble_adapter_scan_start(void *handle)
{
    if (on_scan_start)
        on_scan_start(handle, scan_start_data);
    for (size_t i = 0; i < PERIPHERALS; i++)
        if (on_scan_found)
            on_scan_found(handle, &peripherals[i], scan_found_data);
    return 0;
}

int simpleble_adapter_scan_stop(void *handle)
{
    if (on_scan_stop)
        on_scan_stop(handle, scan_stop_data);
    return 0;
}

int simpleble_adapter_scan_for(void *handle, int timeout_ms)
{
    simpleble_adapter_scan_start(handle);
    return simpleble_adapter_scan_stop(handle);
}

void simpleble_peripheral_release_handle(void *handle) {}

char *simpleble_peripheral_identifier(struct peripheral *p) { return strdup(p->name); }

char *simpleble_peripheral_address(struct peripheral *p) { return strdup(p->address); }

int16_t simpleble_peripheral_rssi(struct peripheral *p) { return p->rssi; }

int simpleble_peripheral_set_callback_on_connected(struct peripheral *p, peripheral_callback callback, void *userdata)
{
    p->on_connected = callback;
    p->connected_data = userdata;
    return 0;
}

int simpleble_peripheral_set_callback_on_disconnected(struct peripheral *p, peripheral_callback callback, void *userdata)
{
    p->on_disconnected = callback;
    p->disconnected_data = userdata;
    return 0;
}

int simpleble_peripheral_connect(struct peripheral *p)
{
    p->connected = 1;
    p->request_length = 0;
    if (p->on_connected)
        p->on_connected(p, p->connected_data);
    return 0;
}

int simpleble_peripheral_disconnect(struct peripheral *p)
{
    p->connected = 0;
    if (p->on_disconnected)
        p->on_disconnected(p, p->disconnected_data);
    return 0;
}

int simpleble_peripheral_is_connected(struct peripheral *p, int *connected)
{
    *connected = p->connected;
    return 0;
}

size_t simpleble_peripheral_services_count(struct peripheral *p) { return p->connected ? 1 : 0; }

int simpleble_peripheral_services_get(struct peripheral *p, size_t index, simpleble_service_t *service)
{
    if (!p->connected || index != 0)
        return 1;
    memset(service, 0, sizeof *service);
    strcpy(service->uuid.value, service_uuid);
    service->characteristic_count = 2;
    for (int i = 0; i < 2; i++)
        strcpy(service->characteristics[i].uuid.value, characteristic_uuids[i]);
    return 0;
}

int simpleble_peripheral_notify(struct peripheral *p, const simpleble_uuid_t *service, const simpleble_uuid_t *characteristic,
                                notify_callback callback, void *userdata)
{
    if (!p->connected)
        return 1;
    p->on_notify = callback;
    p->notify_data = userdata;
    p->notify_service = *service;
    p->notify_characteristic = *characteristic;
    return 0;
}

int simpleble_peripheral_unsubscribe(struct peripheral *p, const simpleble_uuid_t *service, const simpleble_uuid_t *characteristic)
{
    p->on_notify = NULL;
    return 0;
}

/* Length of a whole request PDU, as far as its first bytes tell; 0 when they do not. */
static int request_length(const unsigned char *pdu, int length)
{
    if (pdu[0] == 3 || pdu[0] == 6)
        return 5;
    if (pdu[0] == 16 && length >= 6)
        return 6 + pdu[5];
    return 0;
}

int simpleble_peripheral_write_command(struct peripheral *p, const simpleble_uuid_t *service, const simpleble_uuid_t *characteristic,
                                       const uint8_t *data, size_t length)
{
    if (!p->connected || length > PACKET || p->request_length + length > sizeof p->request)
        return 1;
    memcpy(p->request + p->request_length, data, length);
    p->request_length += length;
    int expected = request_length(p->request, p->request_length);
    if (expected ? p->request_length < expected : length == PACKET)
        return 0;

    unsigned char reply[256];
    int reply_length = modbus_registers_process(p->request, p->request_length, reply);
    p->request_length = 0;
    for (int offset = 0; offset < reply_length && p->on_notify; offset += PACKET) {
        int size = reply_length - offset < PACKET ? reply_length - offset : PACKET;
        p->on_notify(&p->notify_service, &p->notify_characteristic, reply + offset, size, p->notify_data);
    }
    return 0;
}
