/*
 * Runs a small HTTP agent on the loopback interface that lets a browser page check printer status
 * and send label jobs to a USB printer. serve routes each request to a handler, and every reply,
 * including errors, leaves through addCorsHeaders. servePrint handles a print request in this
 * order: read the body, parse the JSON, validate format and data, decode base64, check the printer
 * connection, build or pass through the TSPL bytes, then call usbManager.send. Every notable
 * outcome is reported as a text line through onEvent.
 */
package expert.bpm.printtest.http

import android.content.Context
import android.util.Base64
import expert.bpm.printtest.tspl.PngToTspl
import expert.bpm.printtest.tspl.TsplJobBuilder
import expert.bpm.printtest.tspl.TsplPacking
import expert.bpm.printtest.usb.UsbPrinterManager
import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

/**
 * Локальный HTTP-сервис агента на 127.0.0.1:40213.
 *
 * Endpoints:
 *  - GET  /         → index.html
 *  - GET  /health   → { status, version, printer: {…} }
 *  - POST /print    → формат PNG в base64 или сырой TSPL → USB
 *  - OPTIONS *      → CORS preflight (204)
 *
 * Все ошибки возвращаются в виде JSON {"ok":false,"error":"..."} с правильным
 * HTTP-кодом. CORS-заголовки добавляются ко всем ответам.
 */
class HttpAgentServer(
    private val context: Context,
    private val usbManager: UsbPrinterManager,
    private val onEvent: (String) -> Unit
) : NanoHTTPD("127.0.0.1", 40213) {

    /**
     * Routing is decided by method and exact URI only, so query strings or trailing slashes fall
     * to 404. Any exception a handler throws, such as a missing asset, becomes a 500 JSON reply
     * instead of escaping to NanoHTTPD.
     */
    override fun serve(session: IHTTPSession): Response {
        return try {
            val response = when {
                // OPTIONS is matched before any URI check, so a preflight to any path gets 204
                // with the CORS headers.
                session.method == Method.OPTIONS -> {
                    newFixedLengthResponse(Response.Status.NO_CONTENT, "text/plain", "")
                }
                session.method == Method.GET && session.uri == "/" -> serveIndexHtml()
                session.method == Method.GET && session.uri == "/health" -> serveHealth()
                session.method == Method.POST && session.uri == "/print" -> servePrint(session)
                else -> newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    "application/json",
                    jsonError("не найдено: ${session.method} ${session.uri}")
                )
            }
            // Headers are added after routing, so the 404 and 400 bodies stay readable to a
            // cross-origin page.
            addCorsHeaders(response)
        } catch (e: Exception) {
            // Любая непредвиденная ошибка — логирование с контекстом запроса.
            onEvent("Необработанная ошибка ${session.method} ${session.uri}: ${e.message}")
            val errorResponse = newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "application/json",
                jsonError("внутренняя ошибка: ${e.message}")
            )
            // The 500 reply also needs CORS headers, or the browser would hide the error body from
            // the calling script.
            addCorsHeaders(errorResponse)
        }
    }

    private fun addCorsHeaders(response: Response): Response {
        response.addHeader("Access-Control-Allow-Origin", "*")
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS")
        response.addHeader("Access-Control-Allow-Headers", "Content-Type")
        // Answers the Private Network Access preflight that browsers send before a public page may
        // reach a loopback address.
        response.addHeader("Access-Control-Allow-Private-Network", "true")
        return response
    }

    private fun serveIndexHtml(): Response {
        // The asset is read on every request, and a missing index.html throws, which serve turns
        // into a 500.
        val html = context.assets.open("index.html").bufferedReader().use { it.readText() }
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", html)
    }

    private fun serveHealth(): Response {
        // info can be null, and then vid, pid and name are sent as empty strings while connected
        // is reported separately.
        val info = usbManager.currentDeviceInfo()
        val printerObj = JSONObject()
            .put("connected", usbManager.isConnected())
            .put("vid", info?.vid ?: "")
            .put("pid", info?.pid ?: "")
            .put("name", info?.name ?: "")
        val body = JSONObject()
            .put("status", "ok")
            .put("version", "0.1.0")
            .put("printer", printerObj)
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString())
    }

    private fun servePrint(session: IHTTPSession): Response {
        // The timer starts before the body is read, so the reported ms covers reading, conversion
        // and the USB write.
        val start = System.currentTimeMillis()
        // Each validation step returns early with a 400, so later steps can assume earlier fields
        // are valid.
        val bodyText = try {
            readBody(session)
        } catch (e: Exception) {
            onEvent("POST /print: не удалось прочитать тело запроса — ${e.message}")
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json",
                jsonError("не удалось прочитать тело запроса: ${e.message}")
            )
        }
        val json = try {
            JSONObject(bodyText)
        } catch (e: Exception) {
            onEvent("POST /print: битый JSON в теле запроса")
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json",
                jsonError("битый JSON в теле запроса")
            )
        }
        // A missing format yields an empty string, which shows up as '' in the error message.
        val format = json.optString("format", "")
        if (format != "png" && format != "tspl") {
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json",
                jsonError("неизвестный или отсутствующий format: '$format' (ожидается 'png' или 'tspl')")
            )
        }
        val dataBase64 = json.optString("data", "")
        if (dataBase64.isEmpty()) {
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json",
                jsonError("поле data пустое или отсутствует")
            )
        }
        val payload = try {
            // Base64.DEFAULT accepts line breaks in the input. Malformed input throws
            // IllegalArgumentException, which is caught here and returned as a 400.
            Base64.decode(dataBase64, Base64.DEFAULT)
        } catch (e: Exception) {
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST, "application/json",
                jsonError("data: некорректный base64 (${e.message})")
            )
        }
        // The connection is checked only after the request is validated, so a malformed request
        // gets 400 even when no printer is attached, and a valid one gets 409.
        if (!usbManager.isConnected()) {
            onEvent("POST /print [$format]: принтер не подключён (409)")
            return newFixedLengthResponse(
                Response.Status.CONFLICT, "application/json",
                jsonError("принтер не подключён — выберите его в приложении")
            )
        }

        // Для format=png парсим job-параметры и собираем TSPL-задание
        // при помощи PngToTspl/TsplJobBuilder. Для format=tspl payload уже является
        // готовым TSPL-заданием от клиента — отправляем как есть.
        // jobHeader — копия TSPL-команд до данных битмапа (или всё задание целиком для format=tspl) —
        // только для лога. jobBytes — реальные байты, шедшие в USB.
        val jobHeader: String
        val jobBytes: ByteArray
        if (format == "png") {
            // NaN defaults let a missing width or height be told apart from a number the client
            // sent.
            val widthMm = json.optDouble("width_mm", Double.NaN)
            val heightMm = json.optDouble("height_mm", Double.NaN)
            // Missing gap_mm, density and direction fall back to 2, 8 and 0.
            val gap = json.optInt("gap_mm", 2)
            val density = json.optInt("density", 8)
            val direction = json.optInt("direction", 0)
            if (widthMm.isNaN() || widthMm <= 0) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST, "application/json",
                    jsonError("поле width_mm обязательно и должно быть > 0")
                )
            }
            if (direction != 0 && direction != 1) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST, "application/json",
                    jsonError("поле direction: ожидается 0 или 1, получено $direction")
                )
            }
            // A null result means the bytes could not be decoded as an image, and the return
            // inside run exits servePrint.
            val packed = PngToTspl.decodeAndPack(payload, widthMm)
                ?: run {
                    onEvent("POST /print [png]: битый PNG (400)")
                    return newFixedLengthResponse(
                        Response.Status.BAD_REQUEST, "application/json",
                        jsonError("битый PNG")
                    )
                }
            // Высота по умолчанию — по фактическому размеру битмапа; иначе её можно задать явно.
            val height = if (!heightMm.isNaN() && heightMm > 0) {
                // Math.round on a Double returns a Long, for example 30.4 gives 30 and 30.5 gives
                // 31.
                Math.round(heightMm).toInt()
            } else {
                // Rounding up means a partial millimetre still counts, for example 30.1 mm of
                // bitmap gives a 31 mm label.
                kotlin.math.ceil(packed.heightPx / TsplPacking.DOTS_PER_MM.toDouble()).toInt()
            }
            // The header uses whole millimetres, but the bitmap was packed with the unrounded
            // widthMm.
            val widthMmRound = Math.round(widthMm).toInt()
            val bytesPerRow = TsplPacking.bytesPerRow(packed.widthPx)
            // Битмап должен влезать в объявленную физическую область этикетки (в точках).
            val labelHeightPx = TsplPacking.mmToDots(height.toDouble())
            // Only an explicit height_mm can be smaller than the bitmap, for example height_mm=10
            // with a taller image is rejected here.
            if (packed.heightPx > labelHeightPx) {
                onEvent("POST /print [png]: высота битмапа ${packed.heightPx} точек " +
                    "больше height_mm=$height (${labelHeightPx} точек) (400)")
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST, "application/json",
                    jsonError("высота изображения (${packed.heightPx} точек) больше " +
                        "height_mm=$height ($labelHeightPx точек) — уменьшите картинку " +
                        "или увеличьте height_mm")
                )
            }
            // Built from the same parameters as the job so the log shows the exact commands that
            // precede the bitmap data.
            jobHeader = TsplJobBuilder.buildBitmapHeader(
                widthMm = widthMmRound,
                heightMm = height,
                gapMm = gap,
                density = density,
                widthBytes = bytesPerRow,
                heightPx = packed.heightPx,
                direction = direction
            )
            jobBytes = TsplJobBuilder.buildBitmapJob(
                widthMm = widthMmRound,
                heightMm = height,
                gapMm = gap,
                density = density,
                widthPx = packed.widthPx,
                heightPx = packed.heightPx,
                packedBits = packed.bytes,
                direction = direction
            )
        } else {
            // For tspl the client's bytes go to the printer unchanged, with no command validation.
            jobBytes = payload
            // Кап размера лога: в лог идёт не больше MAX_LOGGED_TSPL_CHARS символов.
            val raw = String(payload, Charsets.US_ASCII)
            // For example, a 5000-character job is logged as its first 4000 characters followed by
            // the truncation marker.
            jobHeader = if (raw.length > MAX_LOGGED_TSPL_CHARS) {
                raw.substring(0, MAX_LOGGED_TSPL_CHARS) + "…(обрезано)"
            } else {
                raw
            }
        }
        // Реальные TSPL-команды задания → лог.
        // Нормализуем \r\n→\n для вывода в лог.
        onEvent("POST /print [$format]: TSPL-задание:\n${jobHeader.replace("\r\n", "\n")}")
        return try {
            // send returns the byte count it reports, and any exception it throws becomes a 500
            // carrying its message.
            val written = usbManager.send(jobBytes)
            val ms = System.currentTimeMillis() - start
            onEvent("POST /print [$format]: OK, $written байт, $ms мс")
            val resp = JSONObject()
                .put("ok", true)
                .put("bytes_sent", written)
                .put("ms", ms)
            newFixedLengthResponse(Response.Status.OK, "application/json", resp.toString())
        } catch (e: Exception) {
            onEvent("POST /print [$format]: ошибка USB — ${e.message}")
            newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR, "application/json",
                jsonError("ошибка USB: ${e.message}")
            )
        }
    }

    /** Читает тело запроса из InputStream по заголовку Content-Length. */
    private fun readBody(session: IHTTPSession): String {
        // Header names are looked up in lower case. A missing or non-numeric length gives 0, and
        // the "{}" returned then fails the format check with a 400.
        val contentLength = session.headers["content-length"]?.toIntOrNull() ?: 0
        if (contentLength <= 0) return "{}"
        val buffer = ByteArray(contentLength)
        var read = 0
        val input = session.inputStream
        // Reads until the declared length or end of stream, so a short body is decoded from only
        // the bytes that arrived.
        while (read < contentLength) {
            val n = input.read(buffer, read, contentLength - read)
            if (n < 0) break
            read += n
        }
        return String(buffer, 0, read, Charsets.UTF_8)
    }

    /**
     * JSONObject escapes quotes and control characters in the message, so the error body stays
     * valid JSON.
     */
    private fun jsonError(message: String): String =
        JSONObject().put("ok", false).put("error", message).toString()

    /**
     * Кап размера TSPL-задания, попадающего в лог (в символах для формата tspl).
     * Полные байты всё равно уходят на принтер — кап режет только текст в логе.
     */
    companion object {
        // 4000 characters bounds one log entry for a raw TSPL job.
        private const val MAX_LOGGED_TSPL_CHARS = 4000
    }
}
