// Stand-in for the Android host: starts the app under Robolectric and reads commands, one per line,
// from standard input (see AgentHost.COMMANDS). Run with: mvn -q test-compile exec:java@agent
package expert.bpm.printtest.host

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPrinterConnection::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AgentLauncher {
    @Test
    fun run() {
        val host = AgentHost()
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(input::put)
            input.put("quit")
        }
        println("commands: ${AgentHost.COMMANDS}")
        println(host.report())
        while (true) {
            // The main looper is paused: idle it while waiting, so the server's events show.
            val line = input.poll(30, TimeUnit.MILLISECONDS)
            if (line == null) {
                host.idle()
                host.newLogLines().forEach { println("  $it") }
                continue
            }
            println("> $line")
            host.command(line)
            if (line.trim() == "quit") break
            println(host.report())
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AgentLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
