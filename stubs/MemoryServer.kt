/*
 * Serves the app's HTTP routes from in-process maps behind one lock. Register and login hand out
 * random bearer tokens, and every route except raw GET media/# requires one. Memories, media
 * metadata and comments are visible only to their owner. Ids for users, memories, media and
 * comments come from one shared counter, and any exception becomes a 500 carrying its text. main
 * runs it alone on the port given, 8080 by default.
 */
package cat.memory.stub

import cat.memory.android.api.*
import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.*
import okio.Buffer
import java.io.ByteArrayInputStream
import java.time.OffsetDateTime
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Stand-in for the memory server that MemoryApi talks to, which can't be had here: every endpoint the
 * app calls, working on data held in memory. Tests and StartApp run it in-process in a MockWebServer;
 * main runs it alone on the port given.
 */
class MemoryServer : Dispatcher() {
    private class User(val dto: UserDto, val password: String)
    private class StoredFile(val memoryId: Long, val media: MediaDto, val bytes: ByteArray, val meta: MediaUploadMetaDto?)

    private val gson = Gson()
    private val users = mutableListOf<User>()
    private val tokens = mutableMapOf<String, User>()
    private val memories = mutableMapOf<Long, MemoryDto>()
    private val owners = mutableMapOf<Long, Long>()
    private val files = mutableMapOf<Long, StoredFile>()
    private var nextId = 1L

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse = runCatching { route(request) }.getOrElse { reply(500, it.toString()) }

    private fun reply(code: Int, body: Any?) = MockResponse().setResponseCode(code).apply {
        if (body is String) setBody(body) else if (body != null) setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
    }

    private inline fun <reified T> RecordedRequest.json(): T = gson.fromJson(body.readUtf8(), T::class.java)

    private fun instant(time: String) = OffsetDateTime.parse(time).toInstant()

    private fun signIn(user: User) = reply(200, AuthResponse(UUID.randomUUID().toString().also { tokens[it] = user }, user.dto))

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val ids = url.pathSegments.mapNotNull { it.toLongOrNull() }
        val route = request.method + " " + url.pathSegments.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        if (route == "GET media/#") {
            val file = files[ids[0]] ?: return reply(404, "no such file")
            return MockResponse().setHeader("Content-Type", file.media.mime_type ?: "application/octet-stream").setBody(Buffer().write(file.bytes))
        }
        if (route == "POST api/auth/register") {
            val auth = request.json<AuthRequest>()
            return when {
                auth.username.isBlank() || auth.password.isBlank() -> reply(400, "user name and password are required")
                users.any { it.dto.username == auth.username } -> reply(409, "the user name is taken")
                else -> signIn(User(UserDto(nextId++, auth.username), auth.password).also { users += it })
            }
        }
        if (route == "POST api/auth/login") {
            val auth = request.json<AuthRequest>()
            return users.find { it.dto.username == auth.username && it.password == auth.password }?.let { signIn(it) }
                ?: reply(401, "wrong user name or password")
        }
        val user = tokens[request.getHeader("Authorization")?.removePrefix("Bearer ")]?.dto ?: return reply(401, "sign in first")
        val now = OffsetDateTime.now().toString()
        if (route == "GET api/memories") {
            val query = url.queryParameter("query")
            val start = url.queryParameter("start")?.let(::instant)
            val end = url.queryParameter("end")?.let(::instant)
            val limit = url.queryParameter("limit")?.toInt() ?: 20
            val offset = url.queryParameter("offset")?.toInt() ?: 0
            val found = memories.values.filter { memory ->
                owners[memory.id] == user.id &&
                    (query == null || listOf(memory.text, memory.location_name).any { it?.contains(query, ignoreCase = true) == true }) &&
                    (start == null || instant(memory.occurred_at) >= start) &&
                    (end == null || instant(memory.occurred_at) <= end)
            }.sortedByDescending { instant(it.occurred_at) }
            return reply(200, MemoryListResponse(found.drop(offset).take(limit), limit, (offset + limit).takeIf { it < found.size }?.toString()))
        }
        if (route == "POST api/memories") {
            val memory = request.json<CreateMemoryRequest>().applyTo(MemoryDto(nextId++, null, "", null, now, now, null))
            owners[memory.id] = user.id
            memories[memory.id] = memory
            return reply(200, memory)
        }
        if (route == "GET api/media/#/metadata") {
            val file = files[ids[0]]?.takeIf { owners[it.memoryId] == user.id } ?: return reply(404, "no such media")
            val media = file.media
            return reply(200, MediaMetadataDto(
                media.id, media.media_type, media.original_name, media.mime_type, media.public_url, media.public_url,
                "media/${media.id}", "media/${media.id}", media.size_bytes, media.width, media.height,
                file.meta?.latitude, file.meta?.longitude, file.meta?.taken_at,
                related_files = listOf(RelatedFileDto(media.original_name ?: "original", file.bytes.size.toLong(), media.public_url, is_original = true))
            ))
        }
        val memory = memories[ids[0]]?.takeIf { owners[it.id] == user.id } ?: return reply(404, "no such memory")
        val media = memory.media.orEmpty()
        val comments = memory.comments.orEmpty()
        val updated = when (route) {
            "GET api/memories/#" -> memory
            "PUT api/memories/#" -> request.json<CreateMemoryRequest>().applyTo(memory.copy(updated_at = now))
            "DELETE api/memories/#" -> return reply(204, null).also { memories.remove(memory.id) }
            "POST api/memories/#/media" -> {
                val added = upload(request, memory.id)
                memories[memory.id] = memory.copy(media = media + added)
                return reply(200, MediaUploadResponse(added))
            }
            "DELETE api/memories/#/media/#" -> memory.copy(media = media.filterNot { it.id == ids[1] }.takeIf { it.size < media.size } ?: return reply(404, "no such media"))
            "PUT api/memories/#/media-order" -> {
                val order = request.json<UpdateMediaOrderRequest>().mediaIds
                if (order.sorted() != media.map { it.id }.sorted()) return reply(400, "mediaIds must be exactly the memory's media")
                memory.copy(media = order.map { id -> media.first { it.id == id } })
            }
            "POST api/memories/#/comments" -> {
                val text = request.json<CreateCommentRequest>().text
                if (text.isBlank()) return reply(400, "a comment needs text")
                val comment = CommentDto(nextId++, memory.id, text, now, user)
                memories[memory.id] = memory.copy(comments = comments + comment)
                return reply(200, comment)
            }
            "DELETE api/memories/#/comments/#" -> memory.copy(comments = comments.filterNot { it.id == ids[1] }.takeIf { it.size < comments.size } ?: return reply(404, "no such comment"))
            else -> return reply(404, "no route $route")
        }
        memories[memory.id] = updated
        return reply(200, updated)
    }

    private fun CreateMemoryRequest.applyTo(memory: MemoryDto) = memory.copy(
        text = text, occurred_at = occurredAt, time_zone = timezone, location_name = locationName, province = locationProvince,
        city = locationCity, district = locationDistrict, latitude = locationLat, longitude = locationLng
    )

    /** Stores the "media" parts; "media_meta" holds one entry of coordinates and taken time per file. */
    private fun upload(request: RecordedRequest, memoryId: Long): List<MediaDto> {
        val reader = MultipartReader(request.body, request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!)
        val parts = generateSequence { reader.nextPart() }.map { part ->
            val disposition = part.headers["Content-Disposition"].orEmpty()
            Triple(Regex("(?<!file)name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) to
                Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1), part.headers["Content-Type"], part.body.readByteArray())
        }.toList()
        val metas = parts.find { it.first.first == "media_meta" }?.let { gson.fromJson(String(it.third), Array<MediaUploadMetaDto>::class.java) }
        return parts.filter { it.first.first == "media" }.mapIndexed { index, (names, mimeType, bytes) ->
            val image = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
            val type = when { mimeType?.startsWith("image/") == true -> "image"; mimeType?.startsWith("video/") == true -> "video"; else -> "file" }
            val id = nextId++
            MediaDto(id, type, "/media/$id", names.second, mimeType, bytes.size.toLong(), image?.width, image?.height)
                .also { files[id] = StoredFile(memoryId, it, bytes, metas?.getOrNull(index)) }
        }
    }
}

fun main(args: Array<String>) {
    MockWebServer().apply { dispatcher = MemoryServer() }.start(args.firstOrNull()?.toInt() ?: 8080)
}
