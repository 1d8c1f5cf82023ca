// Stand-in for the proxy core's native engine (a JNI library built for Android devices only, which
// cannot load here). It takes the JSON config and keeps it while "running"; it moves no traffic.
// The delay tests are real: a TCP connect to the profile's address and port, and, while "running",
// a request to the test URL, which this stand-in sends directly instead of through a proxy.
package libcore

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.time.Duration
import java.time.Instant
import org.json.JSONObject

object CoreEngine {
    const val VERSION = "stand-in 1.0"

    @Volatile private var envPath: String? = null
    @Volatile var config: String? = null
        private set
    @Volatile var tunFd: Int = -1
        private set

    fun version(): String = VERSION

    /** Where the core would find its geo/asset files. */
    fun initEnv(assetPath: String) {
        envPath = assetPath
    }

    /** Starts with [configJson]; refused when it is no JSON object with at least one outbound. */
    @Synchronized
    fun start(configJson: String, tunFd: Int): Boolean {
        val outbounds = runCatching { JSONObject(configJson).optJSONArray("outbounds") }.getOrNull()
        if (outbounds == null || outbounds.length() == 0) return false
        config = configJson
        this.tunFd = tunFd
        return true
    }

    @Synchronized
    fun stop() {
        config = null
        tunFd = -1
    }

    fun isRunning(): Boolean = config != null

    /**
     * Milliseconds (rounded up) to open a TCP connection to [host]:[port], or -1 on failure.
     * Timed with Instant: a test host's fake clock (Robolectric) stands System.nanoTime still.
     */
    fun measureDelay(host: String, port: Int, timeoutMillis: Int): Long = try {
        Socket().use { socket ->
            val start = Instant.now()
            socket.connect(InetSocketAddress(host, port), timeoutMillis)
            millisSince(start)
        }
    } catch (e: Exception) {
        -1L
    }

    /** Milliseconds since [start], rounded up. */
    private fun millisSince(start: Instant) = (Duration.between(start, Instant.now()).toNanos() + 999_999) / 1_000_000

    /** Milliseconds (rounded up) until [url] answers an HTTP request, or -1 when not running or on failure. */
    fun measureUrlDelay(url: String, timeoutMillis: Int): Long {
        if (!isRunning()) return -1L
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            try {
                val start = Instant.now()
                connection.responseCode
                millisSince(start)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            -1L
        }
    }
}
