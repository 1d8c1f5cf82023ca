// Stand-in for a subscription provider's server: a loopback HTTP server that serves a subscription
// body (share links, plain or base64) with the usage headers subscription-userinfo, profile-title,
// support-url and profile-web-page-url.
package com.belvetec.ang.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class SubscriptionServerStub(
    @Volatile var body: String,
    @Volatile var headers: Map<String, String> = emptyMap(),
    port: Int = 0,
) : AutoCloseable {
    /** Number of requests served, so a test can tell whether the app fetched. */
    @Volatile var hits = 0

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        createContext("/sub") { ex ->
            hits++
            headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val out = body.toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.write(out)
            ex.close()
        }
        start()
    }

    /** The subscription URL to put into the app. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/sub"

    override fun close() = server.stop(0)

    companion object {
        /**
         * Serves the file named by the first argument (or two sample links) on the given port
         * (default 8091) with sample usage headers, until the process is stopped.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val body = args.firstOrNull()?.let { java.io.File(it).readText() }
                ?: "socks://dXNlcjpwYXNz@127.0.0.1:1080#stub-a\nsocks://dXNlcjpwYXNz@127.0.0.1:1081#stub-b\n"
            val stub = SubscriptionServerStub(
                body,
                mapOf(
                    "subscription-userinfo" to "upload=1048576; download=2097152; total=10737418240; expire=4102444800",
                    "profile-title" to "Stub subscription",
                    "support-url" to "https://127.0.0.1/support",
                    "profile-web-page-url" to "https://127.0.0.1/",
                ),
                args.getOrNull(1)?.toInt() ?: 8091,
            )
            println("Subscription stand-in at ${stub.url}")
        }
    }
}
