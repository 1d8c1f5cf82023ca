// Stand-in for the licence server: a loopback HTTP server that refuses every registration and
// status check, answering {"ok": false, ...} as LicenseManager parses it. Point the app at it with
// the system property ang.license.url = url.
package com.belvetec.ang.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class LicenseServerStub(port: Int = 0) : AutoCloseable {
    /** While set, each answer waits for it (a slow server), at most 10 s. */
    @Volatile
    var hold: java.util.concurrent.CountDownLatch? = null

    /** Paths requested, in order, so a test can tell what the app asked. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/register") { refuse(it, "registration refused") }
        createContext("/check_status") { refuse(it, "no licence") }
        start()
    }

    private fun refuse(ex: HttpExchange, reason: String) {
        requests.add(ex.requestURI.path)
        hold?.await(10, java.util.concurrent.TimeUnit.SECONDS)
        val out = """{"ok": false, "status": "expired", "error": "$reason"}""".toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.write(out)
        ex.close()
    }

    /** The base URL for ang.license.url. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** Serves on the given port (default 8092) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = LicenseServerStub(args.firstOrNull()?.toInt() ?: 8092)
            println("Licence server stand-in at ${stub.url}")
        }
    }
}
