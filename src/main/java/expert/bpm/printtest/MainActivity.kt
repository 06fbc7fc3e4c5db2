/*
 * Ties the USB printer manager and the HTTP agent to four buttons and a log view. onCreate builds
 * and registers the UsbPrinterManager first, then hands it to the HttpAgentServer, so the server
 * and the buttons act on the same printer state; onDestroy undoes both in reverse order. The
 * managers and every button handler report through onEvent. onEvent appends the message to
 * EventLog and posts a redraw of the log and the printer status to the UI thread.
 */
package expert.bpm.printtest

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import expert.bpm.printtest.databinding.ActivityMainBinding
import expert.bpm.printtest.http.HttpAgentServer
import expert.bpm.printtest.log.EventLog
import expert.bpm.printtest.tspl.TsplJobBuilder
import expert.bpm.printtest.usb.UsbPrinterManager
import java.io.IOException

/** Единственный экран: выбор принтера, запуск/остановка агента, тестовая печать и лог. */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var usbManager: UsbPrinterManager
    private lateinit var server: HttpAgentServer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // usbManager must exist before the server is built, because the server receives it;
        // reading the lateinit field earlier would throw.
        usbManager = UsbPrinterManager(this, ::onEvent)
        usbManager.register()
        server = HttpAgentServer(this, usbManager, ::onEvent)

        binding.btnSelectPrinter.setOnClickListener { selectPrinter() }
        binding.btnStart.setOnClickListener { startAgent() }
        binding.btnStop.setOnClickListener { stopAgent() }
        binding.btnTestPrint.setOnClickListener { testPrint() }
    }

    override fun onDestroy() {
        // The server, which uses usbManager, stops before the manager unregisters.
        server.stop()
        usbManager.unregister()
        super.onDestroy()
    }

    private fun selectPrinter() {
        val devices = usbManager.listDevices()
        if (devices.isEmpty()) {
            onEvent("USB-устройства не найдены")
            return
        }
        // A device without a product name is listed by its deviceName instead.
        val names = devices.map {
            "${it.productName ?: it.deviceName} (${UsbPrinterManager.vidPidString(it)})"
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.btn_select_printer)
            .setItems(names.toTypedArray()) { _, which ->
                usbManager.requestPermissionAndSelect(devices[which])
            }
            .show()
    }

    private fun startAgent() {
        try {
            server.start()
            binding.tvServiceStatus.text =
                "Сервис: работает на http://${server.hostname}:${server.listeningPort}"
            onEvent("HTTP-агент запущен: ${server.hostname}:${server.listeningPort}")
        } catch (e: IOException) {
            onEvent("Не удалось запустить HTTP-агент: ${e.message}")
        }
    }

    private fun stopAgent() {
        server.stop()
        binding.tvServiceStatus.setText(R.string.status_service_stopped)
        onEvent("HTTP-агент остановлен")
    }

    private fun testPrint() {
        try {
            // send returns the number of bytes written; with no printer it throws, and that
            // message is logged as it stands.
            val written = usbManager.send(TsplJobBuilder.buildTestJob())
            onEvent("Тестовая печать: отправлено $written байт")
        } catch (e: IOException) {
            onEvent("Тестовая печать: ${e.message}")
        }
    }

    /**
     * События приходят и из потоков NanoHTTPD, поэтому экран обновляется в UI-потоке — после
     * того, как отправитель события закончит (например, закроет соединение после «USB отключено»).
     */
    private fun onEvent(message: String) {
        EventLog.add(message)
        binding.root.post {
            // The whole log is rebuilt from the snapshot on each event, not appended.
            binding.tvLog.text = EventLog.snapshot().joinToString("\n")
            // This scroll is queued as a further post, so it runs after the new text has been set.
            binding.logScroll.post { binding.logScroll.fullScroll(View.FOCUS_DOWN) }
            // The printer line is read from usbManager when the redraw runs, not taken from the
            // message.
            val info = usbManager.currentDeviceInfo()
            binding.tvPrinterStatus.text = if (info != null) {
                "Принтер: ${info.name} (${info.vid}:${info.pid})"
            } else {
                "Принтер: не подключён"
            }
        }
    }
}
