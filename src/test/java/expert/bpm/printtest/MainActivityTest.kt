/*
 * Drives MainActivity under Robolectric through AgentHost's typed commands, reading the screen's
 * TextViews after each one. ShadowPrinterConnection replaces UsbDeviceConnection, so bytes sent to
 * the printer land in the PRINTER_OUT file. AgentHost deletes that file when it is built. Each
 * command idles the main looper, so the redraws posted by onEvent are applied before a test reads
 * the text. Each test gets a fresh host, and tearDown destroys the activity.
 */
package expert.bpm.printtest

import expert.bpm.printtest.host.AgentHost
import expert.bpm.printtest.host.ShadowPrinterConnection
import expert.bpm.printtest.tspl.TsplJobBuilder
import java.net.ConnectException
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterConnection::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private lateinit var host: AgentHost

    @Before
    fun setUp() {
        host = AgentHost()
    }

    @After
    fun tearDown() = host.close()

    private fun printerStatus() = host.text(R.id.tvPrinterStatus)

    private fun log() = host.text(R.id.tvLog)

    /**
     * Opens the device list, picks the first entry and grants USB permission.
     */
    private fun connectPrinter() = listOf("select", "pick 0", "allow").forEach(host::command)

    @Test
    fun screenOpensStoppedWithPrinterUnknown() {
        assertEquals("Сервис: остановлен", host.text(R.id.tvServiceStatus))
        // No event has posted a redraw yet, so the printer line still shows its initial text.
        assertEquals("Принтер: неизвестно", printerStatus())
    }

    @Test
    fun selectedPrinterConnectsOnlyWhenPermissionIsAllowed() {
        listOf("select", "pick 0", "deny").forEach(host::command)
        assertEquals("Принтер: не подключён", printerStatus())
        // A denied request names the device path in the log.
        assertTrue(log(), log().contains("USB permission отклонён для /dev/bus/usb/001/002"))

        // A later request that is allowed still connects after an earlier denial.
        connectPrinter()
        assertEquals("Принтер: TSPL label printer (1fc9:00ab)", printerStatus())
    }

    @Test
    fun startOpensTheAgentPortAndStopClosesIt() {
        host.command("start")
        assertEquals("Сервис: работает на http://127.0.0.1:40213", host.text(R.id.tvServiceStatus))
        // The connection only succeeds while the agent is listening; after stop the same connect
        // is refused.
        Socket("127.0.0.1", 40213).close()

        host.command("stop")
        assertEquals("Сервис: остановлен", host.text(R.id.tvServiceStatus))
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 40213) }
    }

    @Test
    fun testPrintSendsTheTestLabelToTheConnectedPrinter() {
        host.command("test")
        // Without a connected printer the send fails, and its exception message reaches the log.
        assertTrue(log(), log().contains("Тестовая печать: Принтер не подключён"))

        connectPrinter()
        host.command("test")
        // The first test print failed, so PRINTER_OUT holds only the bytes of the second, which
        // must equal the test job exactly.
        assertArrayEquals(TsplJobBuilder.buildTestJob(), ShadowPrinterConnection.PRINTER_OUT.readBytes())
    }

    @Test
    fun unplugClosesTheConnectionAndPluggingBackReconnects() {
        connectPrinter()
        // AgentHost records whether the printer had permission before removing it, and plug
        // re-adds it with that permission, so reconnecting needs no new prompt.
        host.command("unplug")
        assertEquals("Принтер: не подключён", printerStatus())

        host.command("plug")
        assertEquals("Принтер: TSPL label printer (1fc9:00ab)", printerStatus())
    }
}
