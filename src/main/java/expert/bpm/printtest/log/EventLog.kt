/*
 * Keeps the latest 50 timestamped messages in memory and echoes each one to Logcat. Both methods
 * lock the object, so snapshot returns a consistent copy.
 */
package expert.bpm.printtest.log

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object EventLog {
    private const val MAX_ENTRIES = 50
    private val entries = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    @Synchronized
    fun add(message: String) {
        val line = "${timeFormat.format(Date())}  $message"
        entries.addLast(line)
        // Once the cap is exceeded, the oldest lines are evicted.
        while (entries.size > MAX_ENTRIES) entries.removeFirst()
        Log.i("PrintAgent", message)
    }

    @Synchronized
    fun snapshot(): List<String> = entries.toList()
}
