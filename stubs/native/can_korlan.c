/* Stand-in for the Korlan usb2can CANAL library (not here, nor its adapter): only the functions
   CanKorlan calls, on one adapter with one channel on a loopback bus. */
#include "can_loopback.h"

#define CANAL_ERROR_SUCCESS 0
#define CANAL_ERROR_FIFO_EMPTY 8
#define CANAL_ERROR_NOT_OPEN 0x21
#define CANAL_IDFLAG_SEND 0x80000000u

#pragma pack(push, 1)
typedef struct {
    uint32_t flags;
    uint32_t obid;
    uint32_t id;
    uint8_t count;
    uint8_t data[8];
    uint32_t timestamp;
} canalMsg;
#pragma pack(pop)

static int open_handle;

int CanalOpen(const char *configuration, uint32_t flags)
{
    open_handle = 1;
    return open_handle;
}

int CanalClose(int handle)
{
    open_handle = 0;
    can_flush();
    return CANAL_ERROR_SUCCESS;
}

int CanalSetMask(int handle, uint32_t mask) { return handle == open_handle && handle ? CANAL_ERROR_SUCCESS : CANAL_ERROR_NOT_OPEN; }

int CanalSend(int handle, const canalMsg *message)
{
    if (handle != open_handle || !handle)
        return CANAL_ERROR_NOT_OPEN;
    can_transmit(message->id, message->data, message->count);
    return CANAL_ERROR_SUCCESS;
}

int CanalReceive(int handle, canalMsg *message)
{
    struct can_frame frame;
    if (handle != open_handle || !handle)
        return CANAL_ERROR_NOT_OPEN;
    if (!can_receive(&frame))
        return CANAL_ERROR_FIFO_EMPTY;
    memset(message, 0, sizeof *message);
    message->flags = 1; /* extended frame */
    message->id = frame.id;
    message->count = frame.length;
    memcpy(message->data, frame.data, frame.length);
    return CANAL_ERROR_SUCCESS;
}
