// Stand-in for the web front end's service site: a loopback HTTP server serving a plain page that
// drives "AndroidBridge", and /conf, the backup zip handed to the constructor (one the app itself
// made). Point the app at it with the system property ang.web.url = url.
package com.belvetec.ang.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class WebSiteStub(@Volatile var backupZip: ByteArray, port: Int = 0) : AutoCloseable {
    /** Paths requested, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/conf") { send(it, "application/zip", backupZip) }
        createContext("/") { send(it, "text/html; charset=utf-8", PAGE.toByteArray()) }
        start()
    }

    private fun send(ex: HttpExchange, type: String, body: ByteArray) {
        requests.add(ex.requestURI.path)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.write(body)
        ex.close()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** The page: buttons for the bridge calls and the functions the app calls back. */
        val PAGE = """
            <!DOCTYPE html><html><head><meta charset="utf-8"><title>Service</title></head><body>
            <p id="state">-</p>
            <button onclick="AndroidBridge.restoreStaticBackup()">Restore</button>
            <input id="link" placeholder="share link"><button onclick="AndroidBridge.importAndStartWithLink(document.getElementById('link').value)">Connect</button>
            <button onclick="AndroidBridge.disconnect()">Disconnect</button>
            <button onclick="AndroidBridge.performPing('127.0.0.1')">Ping</button>
            <script>
            function show(t) { document.getElementById('state').textContent = t; }
            function onBackupRestored(ok) { show('restored: ' + ok); }
            function showIntermediateState(t) { show(t); }
            function updateUiForState(running, t, latency) { show((running ? 'on ' : 'off ') + t + (latency === undefined ? '' : ' ' + latency + ' ms')); }
            function onVpnConnected() { show('connected'); }
            </script></body></html>
        """.trimIndent()

        /** Serves the zip named by the first argument on the given port (default 8093). */
        @JvmStatic
        fun main(args: Array<String>) {
            val zip = args.firstOrNull()?.let { java.io.File(it).readBytes() } ?: ByteArray(0)
            val stub = WebSiteStub(zip, args.getOrNull(1)?.toInt() ?: 8093)
            println("Web site stand-in at ${stub.url}")
        }
    }
}
