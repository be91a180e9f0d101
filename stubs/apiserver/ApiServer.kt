// Stand-in for the API server that receives build data: a JDK HTTP server on 127.0.0.1 that
// records and prints each request it gets and answers 200.
package apiserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections

class ApiServer(port: Int = 0) : AutoCloseable {
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val request = "${exchange.requestMethod} ${exchange.requestURI} ${exchange.requestBody.readBytes().decodeToString()}"
            requests.add(request)
            println(request)
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
    val server = ApiServer(args.firstOrNull()?.toInt() ?: 0)
    println("API server stand-in listening on http://127.0.0.1:${server.port}")
}
