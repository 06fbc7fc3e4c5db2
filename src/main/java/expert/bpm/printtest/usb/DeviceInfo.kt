/*
 * Holds a USB device's vendor id, product id and display name as strings.
 */
package expert.bpm.printtest.usb

data class DeviceInfo(val vid: String, val pid: String, val name: String)
