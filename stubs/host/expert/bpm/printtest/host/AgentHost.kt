// Stand-in for the Android host (Robolectric) and the USB label printer: not part of the app.
// It builds MainActivity as Android would, then plays the device, the system and the user.
package expert.bpm.printtest.host

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.TextView
import expert.bpm.printtest.MainActivity
import expert.bpm.printtest.R
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog

/** The printer's end of the USB connection: it appends every byte sent to it to [PRINTER_OUT]. */
@Implements(UsbDeviceConnection::class)
class ShadowPrinterConnection {
    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        PRINTER_OUT.appendBytes(buffer.copyOf(length))
        return length
    }

    companion object {
        /** Every byte the printer received since the host started. */
        val PRINTER_OUT = File("target/printer.out")
    }
}

/** Runs MainActivity and answers the typed commands listed in [COMMANDS]. */
class AgentHost : AutoCloseable {
    private val app = RuntimeEnvironment.getApplication()
    private val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
    private val printer: UsbDevice = printerDevice()
    private var printerPermitted = false
    private val controller = run {
        ShadowPrinterConnection.PRINTER_OUT.delete()
        shadowOf(usb).addOrUpdateUsbDevice(printer, false)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()
    private var shownLog = emptyList<String>()

    fun command(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        when (words[0]) {
            "select" -> click(R.id.btnSelectPrinter)
            "pick" -> ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
                ?.let { shadowOf(it).clickOnItem(words.getOrNull(1)?.toIntOrNull() ?: 0) }
                ?: println("no list is open: type select first")
            "allow" -> {
                usb.grantPermission(printer)
                answerPermission(true)
            }
            "deny" -> answerPermission(false)
            "start" -> click(R.id.btnStart)
            "stop" -> click(R.id.btnStop)
            "test" -> click(R.id.btnTestPrint)
            "unplug" -> {
                printerPermitted = usb.hasPermission(printer)
                shadowOf(usb).removeUsbDevice(printer)
                broadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
            }
            "plug" -> {
                shadowOf(usb).addOrUpdateUsbDevice(printer, printerPermitted)
                broadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
            }
            "quit" -> close()
            "" -> {}
            else -> println("commands: $COMMANDS")
        }
        idle()
    }

    /** Runs what is queued on the main thread, as events from the server's threads are. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun text(id: Int): String = activity.requireViewById<TextView>(id).text.toString()

    /** The log lines shown since the last call. */
    fun newLogLines(): List<String> {
        val lines = text(R.id.tvLog).lines().filter { it.isNotEmpty() }
        var kept = minOf(shownLog.size, lines.size)
        while (kept > 0 && lines.take(kept) != shownLog.takeLast(kept)) kept--
        shownLog = lines
        return lines.drop(kept)
    }

    fun report(): String = (listOf(text(R.id.tvServiceStatus), text(R.id.tvPrinterStatus)) +
        newLogLines().map { "  $it" }).joinToString("\n")

    override fun close() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    private fun click(id: Int) {
        activity.requireViewById<TextView>(id).performClick()
    }

    /** What the system sends back to the app's permission PendingIntent. */
    private fun answerPermission(granted: Boolean) = broadcast(
        Intent("expert.bpm.printtest.USB_PERMISSION").setPackage(app.packageName)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))

    private fun broadcast(intent: Intent) =
        app.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, printer))

    companion object {
        const val COMMANDS = "select, pick N, allow, deny, start, stop, test, unplug, plug, quit"

        /** A label printer: one interface with one bulk OUT endpoint. */
        private fun printerDevice(): UsbDevice {
            val endpoint = UsbEndpoint(0x01, 0x02, 512, 0)
            val printerInterface = UsbInterface(0, 0, null, 7, 1, 2)
            printerInterface.setEndpoints(arrayOf(endpoint))
            val configuration = UsbConfiguration(1, null, 0x80, 50)
            configuration.setInterfaces(arrayOf(printerInterface))
            val serial = object : IUsbSerialReader {
                override fun getSerial(packageName: String?) = "0001"
                override fun asBinder() = null
            }
            return UsbDevice.Builder("/dev/bus/usb/001/002", 0x1fc9, 0x00ab, 0, 0, 0, "Stand-in",
                "TSPL label printer", "1.0", arrayOf(configuration), "0001",
                false, false, false, false, false).build(serial)
        }
    }
}
