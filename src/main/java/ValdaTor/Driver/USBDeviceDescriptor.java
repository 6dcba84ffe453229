/*
 * Holds a standard 18-byte USB device descriptor; Java's signed byte and short make values from
 * 0x80 or 0x8000 up read back negative.
 */
package ValdaTor.Driver;

/**
 * The fields of a standard USB device descriptor.
 */
public class USBDeviceDescriptor
{
    public byte bLength;
    public byte bDescriptorType;
    public short bcdUSB;
    public byte bDeviceClass;
    public byte bDeviceSubClass;
    public byte bDeviceProtocol;
    public byte bMaxPacketSize0;
    public short idVendor;
    public short idProduct;
    public short bcdDevice;
    public byte iManufacturer;
    public byte iProduct;
    public byte iSerialNumber;
    public byte bNumConfigurations;
}
