/*
 * Manages one USB printer link: it finds attached devices, gets USB permission, claims the first
 * bulk OUT endpoint and writes bytes to it in chunks. register() installs receivers for
 * attach/detach and for the permission result, then tries to reconnect to a device matching the
 * identifiers saved in SharedPreferences. unregister() removes the receivers and closes the link.
 * The link lives in four volatile fields that openAndBind sets together and closeConnection clears
 * together, and isConnected and send read them. Every status message goes out through the onEvent
 * callback.
 */
package expert.bpm.printtest.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.IOException
import java.util.Locale

class UsbPrinterManager(
    private val context: Context,
    private val onEvent: (String) -> Unit
) {
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Volatile private var connection: UsbDeviceConnection? = null
    @Volatile private var claimedInterface: UsbInterface? = null
    @Volatile private var outEndpoint: UsbEndpoint? = null
    @Volatile private var currentDevice: UsbDevice? = null

    /**
     * Handles the reply to the PendingIntent built in requestPermissionAndSelect. On a grant it
     * binds and saves the device, while a denial or a missing device extra is only reported.
     */
    private val permissionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.action != ACTION_USB_PERMISSION) return
            val device = getDeviceExtra(intent)
            val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
            if (device != null && granted) {
                onEvent("USB permission выдан: ${device.deviceName}")
                openAndBind(device, persist = true)
            } else {
                onEvent("USB permission отклонён для ${device?.deviceName}")
            }
        }
    }

    /**
     * Attach runs the same saved-device check as register. Detach closes only the device that is
     * currently bound, matched by deviceName.
     */
    private val attachDetachReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    val device = getDeviceExtra(intent) ?: return
                    onEvent("USB подключено: ${device.deviceName} (${vidPidString(device)})")
                    tryAutoReconnect(device)
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = getDeviceExtra(intent) ?: return
                    // When nothing is bound, currentDevice?.deviceName is null, never equals the
                    // detached name, and nothing is closed.
                    if (device.deviceName == currentDevice?.deviceName) {
                        onEvent("USB отключено: ${device.deviceName}")
                        closeConnection()
                    }
                }
            }
        }
    }

    fun register() {
        val attachedFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        val permFilter = IntentFilter(ACTION_USB_PERMISSION)
        // The overload that takes an export flag exists from API 33, and it marks both receivers
        // as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(attachDetachReceiver, attachedFilter, Context.RECEIVER_NOT_EXPORTED)
            context.registerReceiver(permissionReceiver, permFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(attachDetachReceiver, attachedFilter)
            context.registerReceiver(permissionReceiver, permFilter)
        }
        // Only the first attached device that matches is tried, and if none matches nothing
        // happens.
        listAvailable(context).firstOrNull { matchesSaved(it) }?.let(::tryAutoReconnect)
    }

    fun unregister() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so runCatching lets unregister run twice or without register.
        runCatching { context.unregisterReceiver(attachDetachReceiver) }
        runCatching { context.unregisterReceiver(permissionReceiver) }
        closeConnection()
    }

    fun listDevices(): List<UsbDevice> = usbManager.deviceList.values.toList()

    fun hasPermission(device: UsbDevice): Boolean = usbManager.hasPermission(device)

    /**
     * With permission already held it binds at once and persists. Otherwise the system dialog's
     * answer arrives later at permissionReceiver.
     */
    fun requestPermissionAndSelect(device: UsbDevice) {
        if (usbManager.hasPermission(device)) {
            openAndBind(device, persist = true)
            return
        }
        // From API 31 FLAG_MUTABLE is needed so the system can add the device and the granted flag
        // to the broadcast intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated requests reuse one PendingIntent.
        val pi = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION), flags)
        usbManager.requestPermission(device, pi)
        onEvent("Запрошено разрешение USB: ${device.deviceName} (${vidPidString(device)})")
    }

    fun isConnected(): Boolean = connection != null && outEndpoint != null

    fun currentDeviceInfo(): DeviceInfo? {
        val d = currentDevice ?: return null
        // IDs are zero-padded lower-case hex, so vendorId 1208 gives "04b8". Locale.ROOT keeps the
        // digits ASCII, and a null productName falls back to deviceName.
        return DeviceInfo(
            vid = "%04x".format(Locale.ROOT, d.vendorId),
            pid = "%04x".format(Locale.ROOT, d.productId),
            name = d.productName ?: d.deviceName
        )
    }

    /** Отправляет байты чанками, бросает IOException при ошибке. */
    @Throws(IOException::class)
    fun send(data: ByteArray): Int {
        // It fails before any transfer when no link is bound.
        val conn = connection ?: throw IOException("Принтер не подключён")
        val ep = outEndpoint ?: throw IOException("Принтер не подключён")
        var offset = 0
        var total = 0
        while (offset < data.size) {
            // For 40000 bytes with CHUNK_SIZE 16384, the chunks are 16384, 16384 and 7232 bytes at
            // offsets 0, 16384 and 32768.
            val len = minOf(CHUNK_SIZE, data.size - offset)
            // A payload that fits in one chunk is passed as is, without a copy.
            val chunk = if (offset == 0 && len == data.size) data
                        else data.copyOfRange(offset, offset + len)
            // bulkTransfer returns the number of bytes moved, or a negative value on failure.
            val sent = conn.bulkTransfer(ep, chunk, len, TIMEOUT_MS)
            if (sent < 0) {
                throw IOException(
                    "bulkTransfer вернул ошибку на смещении $offset " +
                    "(таймаут ${TIMEOUT_MS}мс или отказ устройства)"
                )
            }
            // total sums the counts that bulkTransfer reports, while offset always advances by the
            // requested len, so the result can differ from data.size.
            total += sent
            offset += len
        }
        return total
    }

    // ── internals ────────────────────────────────────────────────────────────

    private fun matchesSaved(device: UsbDevice): Boolean {
        // -1 and null mean that nothing was saved.
        val savedVid = prefs.getInt(KEY_VID, -1)
        val savedPid = prefs.getInt(KEY_PID, -1)
        val savedName = prefs.getString(KEY_NAME, null)
        // With no saved identifiers, no device matches.
        if (savedVid == -1 && savedName == null) return false
        // A device matches on vendor plus product id, or on its deviceName alone.
        return (device.vendorId == savedVid && device.productId == savedPid) ||
               device.deviceName == savedName
    }

    /**
     * With permission it binds without rewriting prefs. Without it, it asks, and a later grant
     * arrives at permissionReceiver, which saves the device again.
     */
    private fun tryAutoReconnect(device: UsbDevice) {
        if (!matchesSaved(device)) return
        if (usbManager.hasPermission(device)) {
            openAndBind(device, persist = false)
        } else {
            requestPermissionAndSelect(device)
        }
    }

    /**
     * It returns false when open fails, when no bulk OUT endpoint exists, or when the claim fails,
     * and it closes the new connection in those cases.
     */
    private fun openAndBind(device: UsbDevice, persist: Boolean): Boolean {
        val conn = usbManager.openDevice(device) ?: run {
            onEvent("Не удалось открыть USB-устройство ${device.deviceName}")
            return false
        }
        // Find first interface that has a BULK OUT endpoint
        var targetIface: UsbInterface? = null
        var targetEp: UsbEndpoint? = null
        // break@outer stops at the first qualifying endpoint, in interface index order.
        outer@ for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (e in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT) {
                    targetIface = iface
                    targetEp = ep
                    break@outer
                }
            }
        }
        if (targetIface == null || targetEp == null) {
            onEvent("Bulk OUT endpoint не найден на ${device.deviceName}")
            conn.close()
            return false
        }
        // force = true lets the platform detach a kernel driver that holds the interface.
        if (!conn.claimInterface(targetIface, true)) {
            onEvent("Не удалось захватить USB-интерфейс на ${device.deviceName}")
            conn.close()
            return false
        }
        // The previous link is dropped only after the new claim succeeds, so a failed attempt
        // leaves the old printer bound.
        closeConnection()
        connection = conn
        claimedInterface = targetIface
        outEndpoint = targetEp
        currentDevice = device
        // Only user-driven selections save the identifiers, while auto-reconnects pass false.
        if (persist) {
            prefs.edit()
                .putInt(KEY_VID, device.vendorId)
                .putInt(KEY_PID, device.productId)
                .putString(KEY_NAME, device.deviceName)
                .apply()
        }
        onEvent("Принтер подключён: ${device.deviceName} (${vidPidString(device)})")
        return true
    }

    private fun closeConnection() {
        // The interface is released before the connection closes. runCatching ensures the fields
        // below are cleared even if either call throws.
        runCatching { claimedInterface?.let { connection?.releaseInterface(it) } }
        runCatching { connection?.close() }
        connection = null
        outEndpoint = null
        claimedInterface = null
        currentDevice = null
    }

    /**
     * API 33 adds a type-safe overload and deprecates the untyped one.
     */
    private fun getDeviceExtra(intent: Intent): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

    companion object {
        private const val PREFS = "usb_printer_prefs"
        private const val KEY_VID = "vid"
        private const val KEY_PID = "pid"
        private const val KEY_NAME = "name"
        private const val ACTION_USB_PERMISSION = "expert.bpm.printtest.USB_PERMISSION"
        private const val CHUNK_SIZE = 16 * 1024  // 16 KB per bulkTransfer call
        // The timeout applies to each bulkTransfer call, so one send of several chunks can take
        // longer than 5 seconds.
        private const val TIMEOUT_MS = 5_000

        fun vidPidString(device: UsbDevice): String =
            "%04x:%04x".format(Locale.ROOT, device.vendorId, device.productId)

        // It queries the system service directly, so it works without a manager instance.
        fun listAvailable(context: Context): List<UsbDevice> {
            val mgr = context.getSystemService(Context.USB_SERVICE) as UsbManager
            return mgr.deviceList.values.toList()
        }
    }
}
