package expert.bpm.printtest.http

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import expert.bpm.printtest.R
import expert.bpm.printtest.host.AgentHost
import expert.bpm.printtest.host.ShadowPrinterConnection
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class HttpAgentServerTest {
    private lateinit var host: AgentHost

    /**
     * The connection is kept so that tests can read response headers after the body.
     */
    private class Answer(val code: Int, val body: String, val connection: HttpURLConnection)

    @Before
    fun setUp() {
        host = AgentHost()
        listOf("select", "pick 0", "allow", "start").forEach(host::command)
    }

    @After
    fun tearDown() = host.close()

    private fun request(method: String, path: String, body: String? = null): Answer {
        val connection = URL("http://127.0.0.1:40213$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // Each request asks the server to close its socket afterwards, so no connection carries
        // over between requests.
        connection.setRequestProperty("Connection", "close")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        // HttpURLConnection throws on inputStream for status 400 and above, so error bodies come
        // from errorStream; a null stream gives an empty body.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return Answer(code, stream?.bufferedReader()?.use { it.readText() } ?: "", connection)
    }

    private fun print(job: JSONObject) = request("POST", "/print", job.toString())

    /**
     * NO_WRAP keeps the Base64 text free of line breaks, so it fits in one JSON string.
     */
    private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** A PNG width×height, its left half black and its right half white. */
    private fun halfBlackPng(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // For width 16, columns 0 to 7 are black and 8 to 15 stay white.
        for (x in 0 until width / 2) for (y in 0 until height) bitmap.setPixel(x, y, Color.BLACK)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun rootServesTheAgentPage() {
        val answer = request("GET", "/")
        assertEquals(200, answer.code)
        assertTrue(answer.connection.contentType.startsWith("text/html"))
        assertTrue(answer.body.contains("/health") && answer.body.contains("/print"))
    }

    @Test
    fun healthDescribesTheConnectedPrinter() {
        val answer = request("GET", "/health")
        assertEquals(200, answer.code)
        val printer = JSONObject(answer.body).getJSONObject("printer")
        assertEquals(true, printer.getBoolean("connected"))
        assertEquals("1fc9:00ab:TSPL label printer",
            "${printer.getString("vid")}:${printer.getString("pid")}:${printer.getString("name")}")
    }

    @Test
    fun pngPrintSendsTheImagePackedAsBitmap() {
        // 16×8 pixels at width_mm 2 (16 dots) keep their size: each row is 0x00 then 0xFF.
        val answer = print(JSONObject().put("format", "png").put("data", base64(halfBlackPng(16, 8)))
            .put("width_mm", 2))
        assertEquals(answer.body, 200, answer.code)
        // 16 dots at 2 mm means 8 dots per mm, so the 8 rows give a 1 mm label and 16 pixels give
        // 2 bytes per row; the job has no height_mm, gap or density, and the agent writes GAP 2
        // mm, DENSITY 8 and DIRECTION 0.
        val header = "SIZE 2 mm,1 mm\r\nGAP 2 mm,0\r\nDENSITY 8\r\nDIRECTION 0\r\nCLS\r\nBITMAP 0,0,2,8,0,"
        // Black pixels pack as 0 bits and white as 1, so each row is byte 0x00 then 0xFF, repeated
        // over 8 rows for 16 bytes.
        val rows = ByteArray(16) { if (it % 2 == 0) 0 else -1 }
        val expected = header.toByteArray() + rows + "\r\nPRINT 1,1\r\n".toByteArray()
        assertArrayEquals(expected, ShadowPrinterConnection.PRINTER_OUT.readBytes())
        // bytes_sent counts the whole job, header and trailer included, not just the bitmap.
        assertEquals(expected.size, JSONObject(answer.body).getInt("bytes_sent"))
        // The log redraw was posted from a server thread, so the looper must run before the log
        // view shows it.
        host.idle()
        assertTrue(host.text(R.id.tvLog).contains("BITMAP 0,0,2,8,0,"))
    }

    @Test
    fun tsplPrintSendsTheBytesUnchanged() {
        // A tspl job is passed through with no header or trailer added.
        val tspl = "SIZE 58 mm,40 mm\r\nCLS\r\nTEXT 20,20,\"3\",0,1,1,\"OK\"\r\nPRINT 1,1\r\n".toByteArray()
        val answer = print(JSONObject().put("format", "tspl").put("data", base64(tspl)))
        assertEquals(answer.body, 200, answer.code)
        assertArrayEquals(tspl, ShadowPrinterConnection.PRINTER_OUT.readBytes())
    }

    @Test
    fun everyAnswerCarriesCorsAndPreflightIsEmpty() {
        // The preflight gets 204 with no body; the 404 for an unknown path checks that error
        // answers carry the same CORS headers.
        val preflight = request("OPTIONS", "/print")
        assertEquals(204, preflight.code)
        val missing = request("GET", "/missing")
        assertEquals(404, missing.code)
        for (answer in listOf(preflight, missing)) {
            assertEquals("*", answer.connection.getHeaderField("Access-Control-Allow-Origin"))
            assertEquals("GET, POST, OPTIONS", answer.connection.getHeaderField("Access-Control-Allow-Methods"))
        }
    }

    @Test
    fun badJobsAreRefusedWithJsonErrors() {
        val png = base64(halfBlackPng(16, 16))
        // The cases are, in turn: malformed JSON, an unsupported format, data too short to decode,
        // bytes that are not a PNG, and an image taller than the label.
        val jobs = listOf(
            "{broken" to 400,
            """{"format":"pdf","data":"$png"}""" to 400,
            """{"format":"png","data":"A","width_mm":2}""" to 400,
            """{"format":"png","data":"${base64("not a png".toByteArray())}","width_mm":2}""" to 400,
            // 16 rows at 2 mm wide are taller than a 1 mm (8-dot) label.
            """{"format":"png","data":"$png","width_mm":2,"height_mm":1}""" to 400,
        )
        for ((body, code) in jobs) {
            val answer = request("POST", "/print", body)
            assertEquals(body, code, answer.code)
            // Each refusal carries a JSON body with ok set to false, not only an error status.
            assertEquals(body, false, JSONObject(answer.body).getBoolean("ok"))
        }
        host.command("unplug")
        val answer = request("POST", "/print", """{"format":"png","data":"$png","width_mm":2}""")
        // Once the printer is unplugged, a valid job is refused with 409.
        assertEquals(409, answer.code)
        // PRINTER_OUT was deleted when the host started and is still empty, so none of the refused
        // jobs sent a byte.
        assertEquals(0, ShadowPrinterConnection.PRINTER_OUT.length())
    }
}
