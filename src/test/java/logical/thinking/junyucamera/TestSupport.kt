/*
 * Starts one backend server process per test JVM and shares it through System properties, so every
 * later caller gets the same process, ports and console log. launch is the single path to it: it
 * spawns a child JVM, copies its merged output into a thread-safe list, waits until the HTTP port
 * accepts connections, and only then publishes the base URLs. Tests drive the server by typing
 * console commands and read results, such as SMS codes, off that output. waitUntil pumps the
 * Robolectric main looper between checks, so work posted back from real threads is delivered while
 * it waits.
 */
package logical.thinking.junyucamera

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.utilcode.util.Utils
import com.renneza.common.utils.SPUtils
import java.io.File
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import logical.thinking.junyucamera.http.HttpService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The backend stand-in, spawned once per test JVM; its console lines are kept for the tests to read. */
object Backend {
    /**
     * The process is stored under this key and its output list under "$KEY.lines"; both are set
     * together at the end of launch.
     */
    private const val KEY = "junyucamera.test.backend"

    @Suppress("UNCHECKED_CAST")
    val lines: MutableList<String> get() = launch().let { System.getProperties()["$KEY.lines"] as MutableList<String> }

    fun start(): Process {
        // On a device utilcode's provider sets it up as the process starts; Robolectric makes providers only when asked.
        Utils.init(RuntimeEnvironment.getApplication())
        return launch()
    }

    /**
     * Locking on the Properties object means concurrent first calls spawn only one process; any
     * later caller finds the stored process and returns it at once.
     */
    private fun launch(): Process = synchronized(System.getProperties()) {
        (System.getProperties()[KEY] as Process?)?.let { return it }
        // Each port is found by binding port 0 and closing the socket, so the OS chooses a port
        // that was free a moment ago.
        val http = freePort()
        val sio = freePort()
        val dir = System.getProperty("backend.dir", "../stubs/backend/target")
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", "$dir/classes:$dir/lib/*",
            "backend.BackendServer", "$http", "$sio"
        ).redirectErrorStream(true).start()
        val output = CopyOnWriteArrayList<String>()
        // A daemon thread drains the merged stdout and stderr so the child never blocks on a full
        // pipe; every line lands in the list that tests read.
        Thread { process.inputStream.bufferedReader().forEachLine { output.add(it) } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 30_000
        // Polls every 100 ms for up to 30 s until the port accepts a connection; it fails early,
        // with the output so far, if the child has exited.
        while (runCatching { Socket("127.0.0.1", http).close() }.isFailure) {
            check(System.currentTimeMillis() < end && process.isAlive) { "backend did not start: $output" }
            Thread.sleep(100)
        }
        // The URLs are published only after the port answers, so no request goes out before the
        // server listens.
        System.setProperty("junyucamera.backend", "http://127.0.0.1:$http/")
        System.setProperty("junyucamera.socketio", "http://127.0.0.1:$sio/")
        System.getProperties()["$KEY.lines"] = output
        // The process is stored last, so a caller that finds it also finds the output list and the
        // URLs.
        System.getProperties()[KEY] = process
        process
    }

    /** Types a line on the server's console, as its operator would. */
    fun command(line: String) = launch().outputStream.run { write("$line\n".toByteArray()); flush() }

    fun smsCode(phone: String): String {
        // Waits for a matching line, then takes the last one so a re-sent code wins; the code is
        // the text after the final space.
        waitUntil { lines.any { it.startsWith("SMS code for $phone: ") } }
        return lines.last { it.startsWith("SMS code for $phone: ") }.substringAfterLast(' ')
    }

    /** Registers a new user through the app's own services and keeps its token as the login screens do. */
    fun login(phone: String = newPhone(), password: String = "secret1"): String = runBlocking {
        HttpService.USER_SERVICE.sendVerifyCode(phone)
        HttpService.USER_SERVICE.register(password, phone, smsCode(phone))
        // Registration and login run against the same phone, and the resulting token is kept under
        // "token", where the app's requests look for it.
        SPUtils.putString("token", HttpService.USER_SERVICE.doLogin(password, phone).data!!.token!!)
        phone
    }

    /**
     * "13" followed by nine random digits gives an 11-digit number that differs per call.
     */
    fun newPhone() = "13" + (1..9).joinToString("") { Random.nextInt(10).toString() }

    private fun freePort() = java.net.ServerSocket(0).use { it.localPort }
}

/** Runs the main looper until [cond] holds: the app's coroutines come back to it from real threads. */
fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // idle runs everything already queued on the main looper before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Text of the latest toast; the app's ToastUtils shows it in a view of its own. */
fun lastToast(): String? {
    // Searches the toast's view depth first and returns the first TextView text it meets; anything
    // else yields null.
    fun text(v: View?): String? = (v as? TextView)?.text?.toString()
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { text(g.getChildAt(it)) } }
    return text(ShadowToast.getLatestToast()?.view)
}
