/*
 * Replacement for the two servers the app calls and that cannot be had here, on one local port:
 * the sign-in service (a plain stand-in: the users of data.json, any other user or password gives
 * 404) and the inventory API (branches per company and products by barcode from data.json,
 * entries recorded as they arrive). Every call must carry the x-api-key header.
 * Run on its own: see README.md.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections

class ApiStub(port: Int = 0, dataFile: File = File("stubs/data.json")) {
    private val gson = Gson()
    private val data = gson.fromJson(dataFile.readText(), JsonObject::class.java)
    private val usuarios = data.getAsJsonArray("usuarios").map { it.asJsonObject }
    private val filiais = data.getAsJsonArray("filiais").map { it.asJsonObject }
    private val produtos = data.getAsJsonArray("produtos").map { it.asJsonObject }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The entries (lançamentos) recorded, in the order they arrived. */
    val lancamentos: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        route("/autenticar") { body, _ ->
            val login = gson.fromJson(body, JsonObject::class.java)
            val usuario = usuarios.find { it["usuario"] == login["usuario"] && it["senha"] == login["senha"] }
                ?: return@route 404 to "Usuário ou senha inválidos"
            200 to gson.toJson(JsonObject().apply {
                for (field in listOf("codempresa", "usuario", "email")) add(field, usuario[field])
            })
        }
        route("/filiais/") { _, codempresa -> 200 to gson.toJson(filiais.filter { it["codempresa"].asString == codempresa }) }
        route("/produto/") { _, codbar ->
            produtos.find { it["codbar"].asString == codbar }?.let { 200 to gson.toJson(it) } ?: (404 to "Produto não encontrado")
        }
        route("/lancamentos") { body, _ ->
            val lancamento = gson.fromJson(body, JsonObject::class.java)
            val codfilial = lancamento["codfilial"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
            when {
                filiais.none { it["codigo"].asString == codfilial?.toString() } -> 400 to "Filial desconhecida"
                produtos.none { it["codbar"] == lancamento["codbar"] } -> 400 to "Produto desconhecido"
                else -> {
                    lancamentos += lancamento
                    println("Lançamento recebido: $lancamento")
                    200 to "Lançamento registrado"
                }
            }
        }
        server.start()
    }

    /** Answers [path] with what [handler] makes of the request body and the rest of the path. */
    private fun route(path: String, handler: (String, String) -> Pair<Int, String>) {
        server.createContext(path) { exchange: HttpExchange ->
            val (status, text) = if (exchange.requestHeaders.getFirst("x-api-key") == null) {
                401 to "x-api-key ausente"
            } else {
                handler(exchange.requestBody.reader().readText(), exchange.requestURI.path.removePrefix(path))
            }
            val bytes = text.toByteArray()
            val json = text.startsWith("{") || text.startsWith("[")
            exchange.responseHeaders.add("Content-Type", "${if (json) "application/json" else "text/plain"}; charset=utf-8")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun stop() = server.stop(0)
}

/** Starts the stub on the port given (8080 by default) until the process is ended. */
fun main(args: Array<String>) {
    println("API stub em ${ApiStub(args.firstOrNull()?.toInt() ?: 8080).url}")
}
