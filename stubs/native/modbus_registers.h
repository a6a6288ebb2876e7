/* Stand-in device memory shared by the native stand-ins: holding registers answering bare Modbus
   PDUs (FC 3, 6 and 16; every other function code answers Illegal Function). */
#ifndef MODBUS_REGISTERS_H
#define MODBUS_REGISTERS_H

#include <stdint.h>

static uint16_t holding_registers[65536];

/* Answers the request PDU in reply (room for 256 bytes); returns the reply's length. */
static int modbus_registers_process(const unsigned char *pdu, int length, unsigned char *reply)
{
    unsigned start = pdu[1] << 8 | pdu[2];
    unsigned count = pdu[3] << 8 | pdu[4];
    reply[0] = pdu[0];
    switch (pdu[0]) {
    case 3:
        if (length < 5 || count > 125)
            break;
        reply[1] = 2 * count;
        for (unsigned i = 0; i < count; i++) {
            reply[2 + 2 * i] = holding_registers[(start + i) & 0xFFFF] >> 8;
            reply[3 + 2 * i] = holding_registers[(start + i) & 0xFFFF] & 0xFF;
        }
        return 2 + 2 * count;
    case 6:
        if (length < 5)
            break;
        holding_registers[start] = count;
        for (int i = 1; i < 5; i++)
            reply[i] = pdu[i];
        return 5;
    case 16:
        if (length < 6 + 2 * (int) count)
            break;
        for (unsigned i = 0; i < count; i++)
            holding_registers[(start + i) & 0xFFFF] = pdu[6 + 2 * i] << 8 | pdu[7 + 2 * i];
        for (int i = 1; i < 5; i++)
            reply[i] = pdu[i];
        return 5;
    }
    reply[0] = pdu[0] | 0x80;
    reply[1] = 1;
    return 2;
}

#endif
