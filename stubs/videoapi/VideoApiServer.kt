// Local replacement for the video-metadata web API that ChannelsAdapter calls (the YouTube Data
// API v3 on www.googleapis.com, a server the app cannot reach here). A small HTTP/1.1 server on
// 127.0.0.1 (a free port) answering from the data file video-api.json (stubs/data, read with the
// class loader), in the JSON shape the app asks for with its fields parameter:
//   GET /youtube/v3/videos?id=ID[,ID...]   -> {"items":[{"snippet":{"channelId":"..."}}]}
//   GET /youtube/v3/channels?id=ID[,ID...] -> {"items":[{"snippet":{"title":"...",
//                                              "thumbnails":{"default":{"url":"..."}}}}]}
//   GET /thumbnails/{channelId}.png         -> an 88x88 PNG in the channel's colour
// Unknown ids are left out, so an unknown id answers {"items":[]}, as the real API does. Other
// parameters (key, part, fields) are accepted and not checked. start() opens it, baseUrl is
// "http://127.0.0.1:{port}", stop() closes it.
package videoapi

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class VideoApiServer(private val dataResource: String = "video-api.json") {

    private var socket: ServerSocket? = null
    private lateinit var videos: JSONObject
    private lateinit var channels: JSONObject

    val baseUrl: String
        get() = "http://127.0.0.1:" + (socket ?: throw IllegalStateException("not started")).localPort

    fun start(): VideoApiServer {
        val stream = VideoApiServer::class.java.classLoader!!.getResourceAsStream(dataResource)
            ?: throw IllegalStateException("$dataResource not on the class path")
        val data = JSONObject(stream.use { it.readBytes().toString(Charsets.UTF_8) })
        videos = data.getJSONObject("videos")
        channels = data.getJSONObject("channels")
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        socket = server
        val accept = Thread({
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                val worker = Thread({ serve(client) }, "video-api-request")
                worker.isDaemon = true
                worker.start()
            }
        }, "video-api-server")
        accept.isDaemon = true
        accept.start()
        return this
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    /** One request per connection: reads the request line and headers, answers, closes. */
    private fun serve(client: Socket) {
        client.use {
            try {
                val input = client.getInputStream()
                val requestLine = readLine(input) ?: return
                while (readLine(input)?.isNotEmpty() == true) { /* headers: not needed */ }
                val parts = requestLine.split(" ")
                val target = parts.getOrElse(1) { "/" }
                val path = target.substringBefore('?')
                val query = parseQuery(target.substringAfter('?', ""))
                val out = client.getOutputStream()
                when {
                    parts[0] != "GET" -> send(out, 405, "application/json", error(405, "Method Not Allowed"))
                    path == "/youtube/v3/videos" -> send(out, 200, "application/json; charset=UTF-8", videos(query["id"]))
                    path == "/youtube/v3/channels" -> send(out, 200, "application/json; charset=UTF-8", channels(query["id"]))
                    path.startsWith("/thumbnails/") && path.endsWith(".png") -> {
                        val channel = channels.optJSONObject(path.removePrefix("/thumbnails/").removeSuffix(".png"))
                        if (channel == null) send(out, 404, "application/json", error(404, "Not Found"))
                        else send(out, 200, "image/png", png(channel.optString("thumbnailColor", "#888888")))
                    }
                    else -> send(out, 404, "application/json", error(404, "Not Found"))
                }
            } catch (e: Exception) {
                // the client went away
            }
        }
    }

    private fun videos(ids: String?): ByteArray {
        val items = JSONArray()
        // A request with no id gives [""], which matches nothing, so it answers 200 with
        // {"items":[]}. The YouTube Data API refuses a list call with no filter with a 400 error.
        for (id in ids.orEmpty().split(',')) {
            val video = videos.optJSONObject(id) ?: continue
            items.put(JSONObject().put("snippet", JSONObject().put("channelId", video.getString("channelId"))))
        }
        return JSONObject().put("items", items).toString().toByteArray()
    }

    private fun channels(ids: String?): ByteArray {
        val items = JSONArray()
        for (id in ids.orEmpty().split(',')) {
            val channel = channels.optJSONObject(id) ?: continue
            val thumbnail = JSONObject().put("url", "$baseUrl/thumbnails/$id.png")
            items.put(JSONObject().put("snippet", JSONObject()
                .put("title", channel.getString("title"))
                .put("thumbnails", JSONObject().put("default", thumbnail))))
        }
        return JSONObject().put("items", items).toString().toByteArray()
    }

    /**
     * Google API error bodies also carry errors and status fields; this one has only code and
     * message.
     */
    private fun error(code: Int, message: String): ByteArray =
        JSONObject().put("error", JSONObject().put("code", code).put("message", message)).toString().toByteArray()

    private fun send(out: OutputStream, status: Int, type: String, body: ByteArray) {
        val reason = when (status) { 200 -> "OK"; 404 -> "Not Found"; else -> "Method Not Allowed" }
        // Every answer closes the connection, so a client never reuses it for another request.
        val head = "HTTP/1.1 $status $reason\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }

    private fun readLine(input: java.io.InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }

    private fun parseQuery(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    /** A square PNG of one colour ("#RRGGBB"). */
    private fun png(color: String, size: Int = 88): ByteArray {
        val rgb = color.removePrefix("#").toInt(16)
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { z ->
            repeat(size) {
                z.write(0) // filter: none
                repeat(size) { z.write(rgb shr 16 and 0xFF); z.write(rgb shr 8 and 0xFF); z.write(rgb and 0xFF) }
            }
        }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
        chunk(png, "IDAT", pixels.toByteArray())
        chunk(png, "IEND", ByteArray(0))
        return png.toByteArray()
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val crc = CRC32()
        crc.update(type.toByteArray(Charsets.US_ASCII))
        crc.update(data)
        out.write(ByteBuffer.allocate(4).putInt(data.size).array())
        out.write(type.toByteArray(Charsets.US_ASCII))
        out.write(data)
        out.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
    }
}
