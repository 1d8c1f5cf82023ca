// Stand-in for a WebDAV server (the backup target of the backup screen): a loopback HTTP server
// that keeps in memory what is PUT, serves it back on GET, and answers MKCOL/DELETE.
package com.belvetec.ang.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class WebDavServerStub(port: Int = 0) : AutoCloseable {
    /** Stored files and created collections, keyed by request path. */
    val files = ConcurrentHashMap<String, ByteArray>()
    val collections: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Authorization header of the last request, for checks of the credentials sent. */
    @Volatile var lastAuthorization: String? = null

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/") { ex ->
            lastAuthorization = ex.requestHeaders.getFirst("Authorization")
            val path = ex.requestURI.path.trimEnd('/')
            val body = ex.requestBody.readBytes()
            val (code, out) = when (ex.requestMethod) {
                "PUT" -> { files[path] = body; 201 to ByteArray(0) }
                "GET" -> files[path]?.let { 200 to it } ?: (404 to ByteArray(0))
                "MKCOL" -> (if (collections.add(path)) 201 else 405) to ByteArray(0)
                "DELETE" -> (if (files.remove(path) != null) 204 else 404) to ByteArray(0)
                else -> 405 to ByteArray(0)
            }
            ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else out.size.toLong())
            if (out.isNotEmpty()) ex.responseBody.write(out)
            ex.close()
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    companion object {
        /** Runs the stand-in on the given port (default 8090) until the process is stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = WebDavServerStub(args.firstOrNull()?.toInt() ?: 8090)
            println("WebDAV stand-in at ${stub.baseUrl}")
        }
    }
}
