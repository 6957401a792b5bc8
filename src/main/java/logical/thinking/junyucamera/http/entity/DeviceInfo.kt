/*
 * Holds a device record as nine nullable strings, so any field may be absent.
 */
package logical.thinking.junyucamera.http.entity

data class DeviceInfo(
    val deviceCoding: String?,
    val deviceName: String?,
    val deviceNumber: String?,
    val icon: String?,
    val id: String?,
    val location: String?,
    val status: String?,
    val usbId: String?,
    val usbVersion: String?
)
