/* Stand-in for PEAK's PCANBasic library (not here, nor its adapter): only the functions CanPeak
   calls, on one adapter (channel PCAN_USBBUS1) on a loopback bus. */
#include "can_loopback.h"

#define PCAN_USBBUS1 0x51
#define PCAN_HARDWARE_NAME 0x0E
#define PCAN_ERROR_OK 0
#define PCAN_ERROR_QRCVEMPTY 0x20
#define PCAN_ERROR_INITIALIZE 0x4000000
#define PCAN_ERROR_ILLHW 0x1400
#define PCAN_ERROR_ILLPARAMTYPE 0x8000
#define PCAN_MESSAGE_EXTENDED 0x02

#pragma pack(push, 1)
typedef struct {
    uint32_t ID;
    uint8_t MSGTYPE;
    uint8_t LEN;
    uint8_t DATA[8];
} TPCANMsg;
#pragma pack(pop)

static int initialized;

unsigned CAN_Initialize(uint16_t channel, uint16_t baudrate)
{
    if (channel != PCAN_USBBUS1)
        return PCAN_ERROR_ILLHW;
    initialized = 1;
    return PCAN_ERROR_OK;
}

unsigned CAN_Uninitialize(uint16_t channel)
{
    if (channel != PCAN_USBBUS1 || !initialized)
        return PCAN_ERROR_INITIALIZE;
    initialized = 0;
    can_flush();
    return PCAN_ERROR_OK;
}

unsigned CAN_Write(uint16_t channel, const TPCANMsg *message)
{
    if (channel != PCAN_USBBUS1 || !initialized)
        return PCAN_ERROR_INITIALIZE;
    can_transmit(message->ID, message->DATA, message->LEN);
    return PCAN_ERROR_OK;
}

/* The binding passes the timestamp by value, so it is not filled. */
unsigned CAN_Read(uint16_t channel, TPCANMsg *message, int64_t timestamp)
{
    struct can_frame frame;
    if (channel != PCAN_USBBUS1 || !initialized)
        return PCAN_ERROR_INITIALIZE;
    if (!can_receive(&frame))
        return PCAN_ERROR_QRCVEMPTY;
    message->ID = frame.id;
    message->MSGTYPE = PCAN_MESSAGE_EXTENDED;
    message->LEN = frame.length;
    memcpy(message->DATA, frame.data, frame.length);
    return PCAN_ERROR_OK;
}

unsigned CAN_GetValue(uint16_t channel, uint8_t parameter, void *buffer, uint32_t length)
{
    static const char name[] = "PCAN-USB";
    if (parameter != PCAN_HARDWARE_NAME)
        return PCAN_ERROR_ILLPARAMTYPE;
    if (channel != PCAN_USBBUS1 || length < sizeof name)
        return PCAN_ERROR_ILLHW;
    memcpy(buffer, name, sizeof name);
    return PCAN_ERROR_OK;
}
