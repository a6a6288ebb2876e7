/* Stand-in for Vector's XL driver library vxlapi64 (not here, nor its adapter): only the
   functions CanVector calls, with the structure layouts of its JNA binding, presenting one
   VN1630 (serial number 12345) with one CAN channel on a loopback bus. */
#include "can_loopback.h"

#define XL_SUCCESS 0
#define XL_ERR_QUEUE_IS_EMPTY 10
#define XL_ERR_INVALID_PORT 118
#define XL_ERROR 255
#define XL_RECEIVE_MSG 1
#define XL_HWTYPE_VN1630 57
#define XL_BUS_ACTIVE_CAP_CAN 0x10000

#pragma pack(push, 1)
typedef struct {
    int64_t id;
    uint16_t flags;
    uint16_t dlc;
    int64_t res1;
    uint8_t data[8];
    int64_t res2;
} s_xl_can_msg;

typedef struct {
    uint8_t tag;
    uint8_t chanIndex;
    uint16_t transId;
    uint16_t portHandle;
    uint8_t flags;
    uint8_t reserved;
    int64_t timeStamp;
    s_xl_can_msg msg;
} XLevent;

typedef struct {
    char name[32];
    uint8_t hwType, hwIndex, hwChannel;
    uint16_t transceiverType, transceiverState, configError;
    uint8_t channelIndex;
    uint64_t channelMask;
    uint32_t channelCapabilities, channelBusCapabilities;
    uint8_t isOnBus;
    uint32_t connectedBusType;
    uint8_t busParams[32];
    uint32_t doNotUse, driverVersion, interfaceVersion, raw_data[10], serialNumber, articleNumber;
    char transceiverName[32];
    uint32_t specialCabFlags, dominantTimeout;
    uint8_t dominantRecessiveDelay, recessiveDominantDelay, connectionInfo, currentlyAvailableTimestamps;
    uint16_t minimalSupplyVoltage, maximalSupplyVoltage;
    uint32_t maximalBaudrate;
    uint8_t fpgaCoreCapabilities, specialDeviceStatus;
    uint16_t channelBusActiveCapabilities, breakOffset, delimiterOffset;
    uint32_t reserved[3];
} XLchannelConfig;

typedef struct {
    uint32_t dllVersion;
    uint32_t channelCount;
    uint32_t reserved[10];
    XLchannelConfig channel[64];
} XL_DRIVER_CONFIG;
#pragma pack(pop)

_Static_assert(sizeof(XLevent) == 52, "XLevent as the binding lays it out");
_Static_assert(sizeof(XL_DRIVER_CONFIG) == 14576, "XL_DRIVER_CONFIG as the binding lays it out");

static int driver_open, port_open, active;

short xlOpenDriver(void)
{
    driver_open = 1;
    return XL_SUCCESS;
}

short xlCloseDriver(void)
{
    driver_open = 0;
    return XL_SUCCESS;
}

short xlGetDriverConfig(XL_DRIVER_CONFIG *config)
{
    if (!driver_open)
        return XL_ERROR;
    memset(config, 0, sizeof *config);
    config->channelCount = 1;
    XLchannelConfig *channel = &config->channel[0];
    strcpy(channel->name, "VN1630 Channel 1");
    channel->hwType = XL_HWTYPE_VN1630;
    channel->hwChannel = 0;
    channel->channelMask = 1;
    channel->channelBusCapabilities = XL_BUS_ACTIVE_CAP_CAN | 1;
    channel->serialNumber = 12345;
    return XL_SUCCESS;
}

short xlOpenPort(int64_t *port, const char *user, uint64_t access, uint64_t *permission, uint32_t rx_queue_size,
                 uint32_t interface_version, uint32_t bus_type)
{
    if (!driver_open || access != 1)
        return XL_ERROR;
    port_open = 1;
    *port = 1;
    return XL_SUCCESS;
}

short xlClosePort(int64_t port)
{
    port_open = 0;
    active = 0;
    return port == 1 ? XL_SUCCESS : XL_ERR_INVALID_PORT;
}

short xlCanSetChannelBitrate(int64_t port, uint64_t access, int64_t bitrate) { return port == 1 && port_open ? XL_SUCCESS : XL_ERR_INVALID_PORT; }

short xlSetNotification(int64_t port, int *handle, int queue_level)
{
    *handle = 1;
    return port == 1 && port_open ? XL_SUCCESS : XL_ERR_INVALID_PORT;
}

short xlActivateChannel(int64_t port, uint64_t access, uint32_t bus_type, uint32_t flags)
{
    if (port != 1 || !port_open)
        return XL_ERR_INVALID_PORT;
    active = 1;
    return XL_SUCCESS;
}

short xlDeactivateChannel(int64_t port, uint64_t access)
{
    active = 0;
    return port == 1 && port_open ? XL_SUCCESS : XL_ERR_INVALID_PORT;
}

short xlFlushReceiveQueue(int64_t port)
{
    can_flush();
    return port == 1 && port_open ? XL_SUCCESS : XL_ERR_INVALID_PORT;
}

short xlCanTransmit(int64_t port, uint64_t access, unsigned *count, const XLevent *events)
{
    if (port != 1 || !active)
        return XL_ERR_INVALID_PORT;
    for (unsigned i = 0; i < *count; i++)
        can_transmit((uint32_t) events[i].msg.id, events[i].msg.data, events[i].msg.dlc);
    return XL_SUCCESS;
}

short xlReceive(int64_t port, unsigned *count, XLevent *event)
{
    struct can_frame frame;
    if (port != 1 || !port_open)
        return XL_ERR_INVALID_PORT;
    if (!can_receive(&frame)) {
        *count = 0;
        return XL_ERR_QUEUE_IS_EMPTY;
    }
    memset(event, 0, sizeof *event);
    event->tag = XL_RECEIVE_MSG;
    event->portHandle = 1;
    event->msg.id = frame.id;
    event->msg.dlc = frame.length;
    memcpy(event->msg.data, frame.data, frame.length);
    *count = 1;
    return XL_SUCCESS;
}
