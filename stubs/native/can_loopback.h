/* The loopback bus of the native CAN stand-ins: one adapter with one channel, where every frame
   transmitted is queued for receive. */
#ifndef CAN_LOOPBACK_H
#define CAN_LOOPBACK_H

#include <stdint.h>
#include <string.h>

struct can_frame {
    uint32_t id;
    uint8_t length;
    uint8_t data[8];
};

static struct can_frame can_queue[256];
static unsigned can_head, can_tail;

static void can_transmit(uint32_t id, const uint8_t *data, int length)
{
    struct can_frame *frame = &can_queue[can_tail++ % 256];
    frame->id = id;
    frame->length = length > 8 ? 8 : length;
    memcpy(frame->data, data, frame->length);
}

/* Takes the next received frame; returns 0 when the queue is empty. */
static int can_receive(struct can_frame *frame)
{
    if (can_head == can_tail)
        return 0;
    *frame = can_queue[can_head++ % 256];
    return 1;
}

static void can_flush(void) { can_head = can_tail; }

#endif
