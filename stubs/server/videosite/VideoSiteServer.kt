/*
 * Stand-in for the video site's server, which cannot be had here: MockWebServer serves, over HTTPS with
 * the certificate that the build makes for the site's hosts (the test JVM's key and trust stores, see
 * pom.xml), while stubs/server/hosts maps those hosts to this machine; the port rides in the links.
 * From its own small data it answers a video's page, whose <script> holds `window.data = {...};`, the
 * video's file and its uploader's avatar; a video it lacks gets a page without window.data, a file it
 * lacks gets 404. Files are sent at 64 KiB per 100 ms, so that a large one takes a while.
 */
package videosite

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext

class VideoSiteServer : Closeable {

    class Video(val id: String, val nickName: String, val text: String, size: Int, val avatarColor: Color) {
        val bytes = ByteArray(size) { (it * 31 + id.hashCode()).toByte() }
        val shortCode: String get() = id.toLong().toString(36)
    }

    val videos = listOf(
        Video("6891234567", "mai.dance", "Morning dance on the roof #dance", 48 * 1024, Color.ORANGE),
        Video("6890000042", "tom_cooks", "Pancakes in 30 seconds", 24 * 1024, Color.GREEN),
        Video("6877777001", "long.ride", "A whole mountain ride, uncut", 4 * 1024 * 1024, Color.BLUE)
    )

    /** A video the site does not have: its page holds no window.data. */
    val missingVideo = Video("6800000000", "nobody", "", 0, Color.GRAY)

    /** A video whose page the site has but whose file it lacks (404). */
    val videoWithoutFile = Video("6811111111", "lost.file", "The file of this one is gone", 0, Color.RED)

    private val server = MockWebServer()

    init {
        server.useHttps(SSLContext.getDefault().socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request.path)
        }
        server.start()
    }

    fun pageLink(video: Video) = "https://$HOST:${server.port}/@${video.nickName}/video/${video.id}"

    fun shortLink(video: Video) = "https://$SHORT_HOST:${server.port}/v/${video.shortCode}"

    fun fileLink(video: Video) = "https://$HOST:${server.port}/videos/${video.id}.mp4"

    fun avatarLink(video: Video) = "https://$HOST:${server.port}/avatars/${video.id}.png"

    private fun answer(path: String): MockResponse {
        PAGE.matchEntire(path)?.let { match -> return page(withPage.find { it.id == match.groupValues[1] }) }
        SHORT_PAGE.matchEntire(path)?.let { match -> return page(withPage.find { it.shortCode == match.groupValues[1] }) }
        FILE.matchEntire(path)?.let { match ->
            val video = videos.find { it.id == match.groupValues[1] } ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(video.bytes))
                .throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS)
        }
        AVATAR.matchEntire(path)?.let { match ->
            val video = withPage.find { it.id == match.groupValues[1] } ?: return MockResponse().setResponseCode(404)
            return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(avatar(video)))
        }
        return MockResponse().setResponseCode(404)
    }

    private val withPage get() = videos + videoWithoutFile

    private fun page(video: Video?): MockResponse {
        val data = if (video == null) "<p>This video is not available.</p>" else {
            val json = Gson().toJson(
                linkedMapOf(
                    "nick_name" to video.nickName,
                    "uid_avatar" to avatarLink(video),
                    "msg_text" to video.text,
                    "share_url" to pageLink(video),
                    "video_url" to "https://$HOST:${server.port}/videos/${video.id}_4.mp4"
                )
            )
            "<div id=\"app\"></div><script>window.data = $json;</script>"
        }
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Video</title>" +
            "<script>var pageConfig = {\"lang\": \"en\"};</script></head><body>$data</body></html>"
        return MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(html)
    }

    private fun avatar(video: Video): ByteArray {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = video.avatarColor
        graphics.fillRect(0, 0, 32, 32)
        graphics.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }

    override fun close() {
        server.shutdown()
    }

    companion object {
        const val HOST = "likee.video"
        const val SHORT_HOST = "l.likee.video"
        private val PAGE = Regex("/@[^/]+/video/(\\d+)")
        private val SHORT_PAGE = Regex("/v/(\\w+)")
        private val FILE = Regex("/videos/(\\d+)\\.mp4")
        private val AVATAR = Regex("/avatars/(\\d+)\\.png")
    }
}
