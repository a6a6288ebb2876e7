/* Stand-in for libusb-1.0 (loaded as usb-1.0): there is no USB bus here, so it presents one
   device, vendor 0x19C7 product 0x0400, with one interface whose bulk endpoints 0x01 (out) and
   0x81 (in) carry bare Modbus PDUs to and from a device keeping holding registers. Only the
   functions USBCommLinux calls are here. */
#include <libusb-1.0/libusb.h>
#include <string.h>

#include "modbus_registers.h"

static int context;
static int device;
static int opened;
static libusb_device *devices[] = {(libusb_device *) &device, NULL};

static const struct libusb_endpoint_descriptor endpoints[] = {
    {.bLength = LIBUSB_DT_ENDPOINT_SIZE, .bDescriptorType = LIBUSB_DT_ENDPOINT, .bEndpointAddress = 0x81,
     .bmAttributes = LIBUSB_TRANSFER_TYPE_BULK, .wMaxPacketSize = 64},
    {.bLength = LIBUSB_DT_ENDPOINT_SIZE, .bDescriptorType = LIBUSB_DT_ENDPOINT, .bEndpointAddress = 0x01,
     .bmAttributes = LIBUSB_TRANSFER_TYPE_BULK, .wMaxPacketSize = 64},
};
static const struct libusb_interface_descriptor altsetting = {
    .bLength = LIBUSB_DT_INTERFACE_SIZE, .bDescriptorType = LIBUSB_DT_INTERFACE, .bNumEndpoints = 2,
    .bInterfaceClass = LIBUSB_CLASS_VENDOR_SPEC, .endpoint = endpoints};
static const struct libusb_interface interface = {.altsetting = &altsetting, .num_altsetting = 1};
static struct libusb_config_descriptor config = {
    .bLength = LIBUSB_DT_CONFIG_SIZE, .bDescriptorType = LIBUSB_DT_CONFIG, .wTotalLength = 32,
    .bNumInterfaces = 1, .bConfigurationValue = 1, .interface = &interface};

static unsigned char reply[256];
static int reply_length;

int libusb_init(libusb_context **ctx)
{
    if (ctx)
        *ctx = (libusb_context *) &context;
    return 0;
}

void libusb_exit(libusb_context *ctx) {}

void libusb_set_debug(libusb_context *ctx, int level) {}

int libusb_hotplug_register_callback(libusb_context *ctx, int events, int flags, int vendor_id, int product_id,
                                     int dev_class, libusb_hotplug_callback_fn cb_fn, void *user_data,
                                     libusb_hotplug_callback_handle *callback_handle)
{
    return LIBUSB_ERROR_NOT_SUPPORTED;
}

int libusb_handle_events_completed(libusb_context *ctx, int *completed) { return 0; }

ssize_t libusb_get_device_list(libusb_context *ctx, libusb_device ***list)
{
    *list = devices;
    return 1;
}

void libusb_free_device_list(libusb_device **list, int unref_devices) {}

int libusb_get_device_descriptor(libusb_device *dev, struct libusb_device_descriptor *desc)
{
    memset(desc, 0, sizeof *desc);
    desc->bLength = LIBUSB_DT_DEVICE_SIZE;
    desc->bDescriptorType = LIBUSB_DT_DEVICE;
    desc->bcdUSB = 0x0200;
    desc->bMaxPacketSize0 = 64;
    desc->idVendor = 0x19C7;
    desc->idProduct = 0x0400;
    desc->bNumConfigurations = 1;
    return 0;
}

int libusb_get_config_descriptor(libusb_device *dev, uint8_t config_index, struct libusb_config_descriptor **out)
{
    *out = &config;
    return 0;
}

void libusb_free_config_descriptor(struct libusb_config_descriptor *out) {}

int libusb_open(libusb_device *dev, libusb_device_handle **dev_handle)
{
    *dev_handle = (libusb_device_handle *) dev;
    opened = 1;
    return 0;
}

void libusb_close(libusb_device_handle *dev_handle) { opened = 0; }

int libusb_kernel_driver_active(libusb_device_handle *dev_handle, int interface_number) { return 0; }

int libusb_detach_kernel_driver(libusb_device_handle *dev_handle, int interface_number) { return 0; }

int libusb_claim_interface(libusb_device_handle *dev_handle, int interface_number) { return 0; }

/* Out: a request PDU, answered at once. In: the pending reply, or a timeout when there is none.
   A closed handle transfers nothing. */
int libusb_bulk_transfer(libusb_device_handle *dev_handle, unsigned char endpoint, unsigned char *data, int length,
                         int *transferred, unsigned int timeout)
{
    int count = length;
    if (!opened)
        return LIBUSB_ERROR_NO_DEVICE;
    if (endpoint & LIBUSB_ENDPOINT_IN) {
        if (reply_length == 0) {
            if (transferred)
                *transferred = 0;
            return LIBUSB_ERROR_TIMEOUT;
        }
        count = reply_length < length ? reply_length : length;
        memcpy(data, reply, count);
        reply_length = 0;
    } else if (length > 0) {
        reply_length = modbus_registers_process(data, length, reply);
    }
    if (transferred)
        *transferred = count;
    return 0;
}
