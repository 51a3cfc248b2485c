/*
 * Shared fixture for the Robolectric tests. Before each test it registers ada on a fresh
 * MockWebServer and writes the URL, token and user name into the app's "memory" preferences.
 * Helpers then seed data through api, write files, poll the view tree and Compose semantics, and
 * answer picker requests. The view and picker helpers need launch to have set activity first.
 */
package cat.memory.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cat.memory.android.api.AuthRequest
import cat.memory.android.api.CreateMemoryRequest
import cat.memory.android.api.MemoryApi
import cat.memory.stub.MemoryServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Starts the stub server, signs a user in through it, and drives MainActivity. */
abstract class AppTestBase {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * JUnit makes a new instance per test, so each test gets a new server and users, tokens and
     * ids never carry over.
     */
    val server = MockWebServer().apply { dispatcher = MemoryServer() }
    lateinit var api: MemoryApi
    lateinit var activity: Activity
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Before
    fun startServer() {
        server.start()
        val url = server.url("/").toString()
        // The stub's register route needs no token, so a client with an empty one is enough; the
        // returned token builds the signed-in client.
        val auth = runBlocking { memoryApi(url, "").register(AuthRequest("ada", "secret")) }
        api = memoryApi(url, auth.token)
        // commit writes synchronously, so the values are stored before a test calls launch.
        context.getSharedPreferences("memory", 0).edit().putString("serverUrl", url).putString("token", auth.token)
            .putString("username", "ada").commit()
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        server.shutdown()
    }

    fun launch() {
        scenario = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).onActivity { activity = it }
    }

    fun memory(text: String, occurredAt: String = "2026-12-01T10:00:00Z") = runBlocking {
        api.createMemory(CreateMemoryRequest(text, occurredAt, "UTC", null, null, null, null, null, null))
    }

    /**
     * A .png name gets a real 3 by 2 RGB image the stub can measure; any other name gets the text
     * notes.
     */
    fun file(name: String): Uri = File(context.cacheDir, name).apply {
        if (name.endsWith(".png")) ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", this) else writeText("notes")
    }.let(Uri::fromFile)

    /**
     * Pre-order search: a view matches only when shown and the predicate holds, else its children
     * are tried in order and the first match wins.
     */
    fun View.find(predicate: (View) -> Boolean): View? =
        if (isShown && predicate(this)) this else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(predicate) } }

    /** The shown timeline view whose text holds text, once it shows. */
    fun view(text: String): View {
        until { shown(text) != null }
        return shown(text)!!
    }

    /**
     * Prefix match, so "Send" also finds a longer label that starts with it.
     */
    fun shown(text: String) = activity.window.decorView.find { (it as? TextView)?.text?.startsWith(text) == true }

    /**
     * Throws after 10 seconds, failing the test; Compose is idled before each check.
     */
    fun until(condition: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); condition() }

    /**
     * Substring match over all nodes, unlike click, which needs exactly one node with that full
     * text.
     */
    fun sees(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = rule.onNodeWithText(text).performClick()

    fun stored() = runBlocking { api.memories() }.items

    /** Answers the system file picker that the app opened last. */
    fun pick(vararg uris: Uri) {
        val shadow = shadowOf(activity)
        // Discards earlier started-for-result intents until the ACTION_OPEN_DOCUMENT one; first
        // throws if there is none.
        val started = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().apply {
            // Every URI goes into clipData, the first as its initial item, so at least one URI is
            // required.
            clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        })
    }
}
