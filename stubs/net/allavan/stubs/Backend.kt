// Stands in for the app's backend: one small HTTP server on a loopback port, doing the real work
// with its state kept in a folder (so the start finds it again next run, on the same port if free):
//
//   POST /auth/device/redeem   {"code","installation_id","fcm_token","tenant_id"} -> a device session
//        {"access_token","refresh_token","expires_in","tenant_id","dp_unit_id","connection_type"} for a
//        code the phone registered (newPairingCode), once; 400 for an unknown or used code.
//   POST /auth/refresh         {"refresh_token"} -> new tokens; 401 for an unknown or revoked one.
//   POST /tenants/{t}/vaults/{v}/recordings/upload   multipart with a bearer token; the file part is
//        stored under uploads/, 201 {"recording_id","asset_id"}; 401 for an unknown token.
//   GET  /tenants/{t}/recording-retention   the policy set with [retention], 404 while none is set.
//
// Access tokens are JWT-shaped: header.base64url({"sub","default_vault_id","tenant_id","jti"}).sig
package net.allavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Backend(private val dir: File) {
    val tenantId = "tenant-1"
    val userId = "user-1"

    /** The vault the next device session names as its default. */
    var vaultId = "vault-1"

    /** Seconds an access token lives. */
    var tokenLifetimeSeconds = 3600L

    /** Status the upload endpoint answers with instead of accepting, when set. */
    var uploadFailureStatus: Int? = null

    /** While set, the server holds the uploads it receives unanswered; it answers them once cleared. */
    @Volatile var holdUploads = false

    /** When set, every pairing code is refused. */
    var refusePairing = false

    /** "METHOD path status" of each request served. */
    val calls = java.util.concurrent.CopyOnWriteArrayList<String>()

    private val random = SecureRandom()
    private val state: JSONObject
    private val server: HttpServer

    init {
        dir.mkdirs()
        val file = File(dir, "state.json")
        state = if (file.exists()) JSONObject(file.readText()) else JSONObject()
            .put("codes", JSONObject()).put("devices", JSONArray()).put("port", 0)
        vaultId = state.optString("vault", vaultId)
        server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", state.getInt("port")), 0)
        } catch (e: java.io.IOException) {
            HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        }
        state.put("port", server.address.port)
        save()
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** A one-time pairing code for [tenant], as the phone obtains it before handing it over. */
    @Synchronized
    fun newPairingCode(tenant: String = tenantId): String {
        val code = (0 until 8).map { random.nextInt(10) }.joinToString("")
        state.getJSONObject("codes").put(code, tenant)
        save()
        return code
    }

    /** Revokes every session of the device with [installationId]. */
    @Synchronized
    fun revoke(installationId: String) {
        devices().filter { it.getString("installation_id") == installationId }.forEach { it.put("revoked", true) }
        save()
    }

    /** The retention policy the server answers with. */
    @Synchronized
    fun retention(revision: Long, purgeThroughRevision: Long, effectiveLocal: Boolean) {
        state.put("retention", JSONObject().put("revision", revision)
            .put("local_purge_through_revision", purgeThroughRevision).put("effective_local", effectiveLocal))
        save()
    }

    /** Files received, by name. */
    fun uploads(): List<File> = File(dir, "uploads").walk().filter { it.isFile }.toList()

    fun stop() {
        holdUploads = false
        server.stop(0)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        val upload = Regex("^/tenants/([^/]+)/vaults/([^/]+)/recordings/upload$").find(path)
        val retention = Regex("^/tenants/([^/]+)/recording-retention$").find(path)
        when {
            path == "/auth/device/redeem" -> redeem(exchange, JSONObject(String(body)))
            path == "/auth/refresh" -> refresh(exchange, JSONObject(String(body)))
            upload != null -> upload(exchange, upload.groupValues[1], upload.groupValues[2], body)
            retention != null && authorized(exchange) == null -> answer(exchange, 401, JSONObject())
            retention != null -> state.optJSONObject("retention")?.let { answer(exchange, 200, it) } ?: answer(exchange, 404, JSONObject())
            else -> answer(exchange, 404, JSONObject())
        }
        save()
    }

    private fun redeem(exchange: HttpExchange, request: JSONObject) {
        val codes = state.getJSONObject("codes")
        val code = request.optString("code")
        if (refusePairing || !codes.has(code) || codes.getString(code) != request.optString("tenant_id")) {
            return answer(exchange, 400, JSONObject().put("detail", "unknown pairing code"))
        }
        codes.remove(code)
        val device = JSONObject().put("installation_id", request.optString("installation_id"))
            .put("fcm_token", request.opt("fcm_token")).put("vault", vaultId).put("revoked", false)
        state.getJSONArray("devices").put(device)
        answer(exchange, 200, issueTokens(device).put("tenant_id", tenantId).put("dp_unit_id", "dp-unit-1").put("connection_type", "direct"))
    }

    private fun refresh(exchange: HttpExchange, request: JSONObject) {
        val device = devices().firstOrNull { it.getString("refresh_token") == request.optString("refresh_token") && !it.getBoolean("revoked") }
            ?: return answer(exchange, 401, JSONObject().put("detail", "refresh token rejected"))
        answer(exchange, 200, issueTokens(device))
    }

    private fun upload(exchange: HttpExchange, tenant: String, vault: String, body: ByteArray) {
        while (holdUploads) Thread.sleep(20)
        val device = authorized(exchange) ?: return answer(exchange, 401, JSONObject().put("detail", "bad token"))
        uploadFailureStatus?.let { return answer(exchange, it, JSONObject().put("detail", "upload refused")) }
        if (tenant != tenantId || vault != device.getString("vault")) {
            return answer(exchange, 403, JSONObject().put("detail", JSONObject().put("error_code", "vault_forbidden")))
        }
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val file = multipartFile(body, boundary) ?: return answer(exchange, 400, JSONObject().put("detail", "no file part"))
        val id = state.optInt("uploaded") + 1
        state.put("uploaded", id)
        File(dir, "uploads/$tenant/$vault/$id-${file.first}").apply { parentFile.mkdirs() }.writeBytes(file.second)
        answer(exchange, 201, JSONObject().put("recording_id", "rec-$id").put("asset_id", "asset-$id"))
    }

    /** The device whose current access token the request carries, if any. */
    private fun authorized(exchange: HttpExchange): JSONObject? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        return devices().firstOrNull { it.optString("access_token") == token && !it.getBoolean("revoked") }
    }

    private fun issueTokens(device: JSONObject): JSONObject {
        val claims = JSONObject().put("sub", userId).put("default_vault_id", device.getString("vault"))
            .put("tenant_id", tenantId).put("jti", token(8))
        val access = "${b64("""{"alg":"none"}""".toByteArray())}.${b64(claims.toString().toByteArray())}.${token(16)}"
        device.put("access_token", access).put("refresh_token", token(24))
        return JSONObject().put("access_token", access).put("refresh_token", device.getString("refresh_token"))
            .put("expires_in", tokenLifetimeSeconds)
    }

    /** (file name, bytes) of the `file` part of a multipart/form-data body. */
    private fun multipartFile(body: ByteArray, boundary: String): Pair<String, ByteArray>? {
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val head = part.substringBefore("\r\n\r\n")
            if (!head.contains("name=\"file\"")) continue
            val name = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: "file"
            return name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return null
    }

    private fun devices() = state.getJSONArray("devices").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun token(bytes: Int) = b64(ByteArray(bytes).also(random::nextBytes))

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun answer(exchange: HttpExchange, status: Int, json: JSONObject) {
        calls += "${exchange.requestMethod} ${exchange.requestURI.path} $status"
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun save() {
        state.put("vault", vaultId)
        File(dir, "state.json").writeText(state.toString())
    }
}
