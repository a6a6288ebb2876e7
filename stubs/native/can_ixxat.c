/* Stand-in for IXXAT's VCI library vcinpl (not here, nor its adapter): only the functions CanIxxat
   calls, on one device with one CAN controller and channel on a loopback bus. */
#include "can_loopback.h"

#define VCI_OK 0
#define VCI_E_UNEXPECTED 0xE0000001u
#define VCI_E_TIMEOUT 0xE0000009u
#define VCI_E_NO_MORE_ITEMS 0xE000000Bu
#define CAN_MSGTYPE_DATA 0

static const char hardware_id[16] = {'H', 'W', '0', '0', '0', '0', '0', '1', '-', 'S', 'T', 'A', 'N', 'D', 'I', 'N'};

typedef struct { uint32_t LowPart; int32_t HighPart; } VCIID;
typedef struct { uint8_t data[16]; } GUID;

#pragma pack(push, 1)
typedef struct {
    VCIID VciObjectId;
    GUID DeviceClass;
    uint8_t DriverMajorVersion, DriverMinorVersion;
    uint16_t DriverBuildVersion;
    uint8_t HardwareBranchVersion, HardwareMajorVersion, HardwareMinorVersion, HardwareBuildVersion;
    GUID UniqueHardwareId;
    char Description[128];
    char Manufacturer[126];
    uint16_t DriverReleaseVersion;
} VCIDEVICEINFO;
#pragma pack(pop)

/* Message info bits: type 0..7, data length 16..19. */
typedef struct {
    uint32_t dwTime;
    uint32_t dwMsgId;
    uint32_t uMsgInfo;
    uint8_t abData[8];
} CANMSG;

static int device, enumerator, controller, channel;
static int listed, started;

int vciEnumDeviceOpen(void **enumeration)
{
    listed = 0;
    *enumeration = &enumerator;
    return VCI_OK;
}

unsigned vciEnumDeviceNext(void *enumeration, VCIDEVICEINFO *info)
{
    if (listed++)
        return VCI_E_NO_MORE_ITEMS;
    memset(info, 0, sizeof *info);
    info->VciObjectId.LowPart = 1;
    memcpy(info->UniqueHardwareId.data, hardware_id, 16);
    memcpy(info->Description, "CAN stand-in", 13);
    return VCI_OK;
}

int vciEnumDeviceClose(void *enumeration) { return VCI_OK; }

unsigned vciFindDeviceByHwid(const GUID *hardware, VCIID *id)
{
    if (memcmp(hardware->data, hardware_id, 16))
        return VCI_E_NO_MORE_ITEMS;
    id->LowPart = 1;
    id->HighPart = 0;
    return VCI_OK;
}

unsigned vciDeviceOpen(const VCIID *id, void **handle)
{
    if (id->LowPart != 1)
        return VCI_E_UNEXPECTED;
    *handle = &device;
    return VCI_OK;
}

int vciDeviceClose(void *handle) { return VCI_OK; }

void vciFormatError(unsigned error, char *text, uint32_t size)
{
    const char *message = error == VCI_E_TIMEOUT ? "Timeout" : error == VCI_E_NO_MORE_ITEMS ? "No more items" : "Unexpected error";
    strncpy(text, message, size);
}

unsigned canChannelOpen(void *handle, uint32_t index, int exclusive, void **handle_out)
{
    if (handle != &device || index != 0)
        return VCI_E_UNEXPECTED;
    *handle_out = &channel;
    return VCI_OK;
}

int canChannelInitialize(void *handle, uint16_t rx_size, uint16_t rx_threshold, uint16_t tx_size, uint16_t tx_threshold) { return VCI_OK; }

int canChannelActivate(void *handle, int enable) { return VCI_OK; }

int canChannelClose(void *handle) { return VCI_OK; }

unsigned canControlOpen(void *handle, uint32_t index, void **handle_out)
{
    if (handle != &device || index != 0)
        return VCI_E_UNEXPECTED;
    *handle_out = &controller;
    return VCI_OK;
}

int canControlInitialize(void *handle, uint8_t mode, uint8_t btr0, uint8_t btr1) { return VCI_OK; }

int canControlSetAccFilter(void *handle, int extended, uint32_t code, uint32_t mask) { return VCI_OK; }

int canControlStart(void *handle, int start)
{
    started = start;
    return VCI_OK;
}

int canControlReset(void *handle)
{
    started = 0;
    can_flush();
    return VCI_OK;
}

int canControlClose(void *handle) { return VCI_OK; }

unsigned canChannelSendMultipleMessages(void *handle, uint32_t milliseconds, const uint32_t *count, const CANMSG *messages)
{
    if (!started)
        return VCI_E_UNEXPECTED;
    for (uint32_t i = 0; i < *count; i++)
        can_transmit(messages[i].dwMsgId, messages[i].abData, (messages[i].uMsgInfo >> 16) & 0x0F);
    return VCI_OK;
}

unsigned canChannelReadMessage(void *handle, uint32_t milliseconds, CANMSG *message)
{
    struct can_frame frame;
    if (!can_receive(&frame))
        return VCI_E_TIMEOUT;
    memset(message, 0, sizeof *message);
    message->dwMsgId = frame.id;
    message->uMsgInfo = CAN_MSGTYPE_DATA | (uint32_t) frame.length << 16 | 1u << 23;
    memcpy(message->abData, frame.data, frame.length);
    return VCI_OK;
}
