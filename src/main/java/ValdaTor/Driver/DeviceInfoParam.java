package ValdaTor.Driver;

/**
 * Device information that a driver fills in getDeviceInfo.
 */
public class DeviceInfoParam
{
}
