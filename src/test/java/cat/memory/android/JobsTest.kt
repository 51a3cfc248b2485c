/*
 * End-to-end Robolectric tests driving MainActivity against the stub server. They cover sign-up
 * and sign-in, comments and deletion, creating and editing memories with uploads, places from GPS,
 * geocoder and map, the media preview, and share intents. Most tests seed data through api, act
 * through Compose nodes or the view tree, then assert on what the server stores as well as on the
 * screen.
 */
package cat.memory.android

import android.Manifest
import android.content.Intent
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import android.widget.ImageView
import android.view.View
import androidx.compose.ui.test.*
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class JobsTest : AppTestBase() {
    @Test
    fun registerShowsTheUserAndAWrongPasswordKeepsThemSignedOut() {
        // Clears what AppTestBase wrote, so the app starts with no server URL or token and the
        // user must sign up through Settings.
        context.getSharedPreferences("memory", 0).edit().clear().commit()
        launch()
        click("Settings")
        rule.onNodeWithText("Server URL").performTextReplacement(server.url("/").toString())
        rule.onNodeWithText("User name").performTextInput("bob")
        rule.onNodeWithText("Password").performTextInput("pw")
        // bob is new on this server, so register succeeds; ada would get 409 from the stub.
        click("Register")
        sees("Memories")
        click("Settings")
        sees("Signed in as bob")
        click("Log out")
        rule.onNodeWithText("User name").performTextInput("bob")
        rule.onNodeWithText("Password").performTextInput("wrong")
        click("Log in")
        // The stub answers a failed login with 401 and exactly this body, which is expected on
        // screen.
        sees("wrong user name or password")
        // Register still offered shows the failed login left the user signed out.
        rule.onNodeWithText("Register").assertExists()
    }

    @Test
    fun commentOnAMemoryDeleteTheCommentThenTheMemory() {
        memory("Picnic")
        launch()
        view("Comment").performClick()
        // Sends with the box empty; the stub rejects blank text with 400, and that status is
        // expected to reach the screen.
        view("Send").performClick()
        sees("HTTP 400")
        (activity.window.decorView.find { it is EditText } as EditText).setText("Lovely")
        view("Send").performClick()
        // Comments are expected as author, colon, text; ada is the user AppTestBase registered.
        view("ada: Lovely")
        view("Delete comment").performClick()
        // Waits on both server and screen, so the deletion is checked end to end.
        until { stored().single().comments.isNullOrEmpty() && shown("Delete comment") == null }
        view("Delete").performClick()
        click("Confirm")
        until { stored().isEmpty() && shown("Picnic") == null }
    }

    @Test
    fun publishANewMemoryAndUploadItsFilesInTheBackground() {
        launch()
        click("New memory")
        rule.onNodeWithText("What happened?").performTextInput("Beach day")
        click("+ Add")
        pick(file("a.png"), file("notes.txt"))
        click("Publish")
        view("Beach day")
        // Uploads finish after publishing, so the test polls until both files are stored.
        until { stored().single().media?.size == 2 }
        // The stub appends uploads in part order, so names must follow the pick order.
        assertEquals(listOf("a.png", "notes.txt"), stored().single().media!!.map { it.original_name })
        view("notes.txt")
        // Waits for a loaded thumbnail, not merely an ImageView.
        until { activity.window.decorView.find { it is ImageView && it.drawable != null } != null }
    }

    @Test
    fun editChangesTextRemovesReordersAndAddsMedia() {
        val memory = memory("Old text")
        // Seeds a, b and c on the server before launch, so the edit screen starts with that order.
        runBlocking { api.uploadMedia(memory.id, listOf("a.png", "b.png", "c.png").map { uploadPart(context, file(it)) }) }
        launch()
        view("Edit").performClick()
        sees("Edit memory")
        rule.onNodeWithText("Old text").performTextReplacement("New text")
        rule.onNodeWithContentDescription("b.png").performClick()
        click("Remove")
        // Long press, then a drag left by the tile's width in ten steps, moving c ahead of a.
        rule.onNodeWithContentDescription("c.png").performTouchInput {
            down(center)
            advanceEventTime(1_000)
            repeat(10) { moveBy(Offset(-width / 10f, 0f)) }
            up()
        }
        click("+ Add")
        pick(file("d.png"))
        click("Publish")
        view("New text")
        val saved = runBlocking { api.memory(memory.id) }
        assertEquals("New text", saved.text)
        // b removed, c dragged to the front, and the new d appended last.
        assertEquals(listOf("c.png", "a.png", "d.png"), saved.media!!.map { it.original_name })
    }

    @Test
    fun placesComeFromTheDeviceThePickerAndTheMap() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.38
            longitude = 2.17
        })
        // Every reverse lookup returns these two addresses, Harbour first; each uses its name as
        // both featureName and subLocality.
        shadowOf(context.geocoder()).setFromLocation(listOf("Harbour" to 41.3801, "Market" to 41.3805).map { (name, latitude) ->
            Address(Locale.US).apply {
                featureName = name
                this.latitude = latitude
                longitude = 2.17
                adminArea = "Catalonia"
                locality = "Barcelona"
                subLocality = name
            }
        })
        launch()
        click("New memory")
        sees("Harbour")
        click("Harbour")
        sees("Market")
        click("Market")
        sees("New memory")
        // Reopens the place choice, now labelled with the chosen Market, to reach the map.
        click("Market")
        click("Pick on map")
        rule.onRoot().performTouchInput { click(center) }
        click("Use this point")
        // The map point goes through the same geocoder results, so Harbour comes back.
        sees("Harbour")
        click("Publish")
        until { stored().isNotEmpty() }
        val saved = stored().single()
        // Harbour fills both name and district because featureName and subLocality were both set
        // to it.
        assertEquals(listOf("Harbour", "Catalonia", "Barcelona", "Harbour"), listOf(saved.location_name, saved.province, saved.city, saved.district))
        assertEquals(41.38, saved.latitude!!, 0.01)
    }

    @Test
    fun previewShowsServerDetailsAndRemovesAComposeItem() {
        val memory = memory("Gallery")
        runBlocking { api.uploadMedia(memory.id, listOf(uploadPart(context, file("a.png")))) }
        launch()
        view("Gallery")
        until { activity.window.decorView.find { it is ImageView } != null }
        (activity.window.decorView.find { it is ImageView }!!.parent as View).performClick()
        sees("Name: a.png")
        // 3 × 2 is the PNG that file writes; the stub reads the size from the uploaded bytes.
        sees("Dimensions: 3 × 2")
        // Expected size is the local PNG's length, which the stub stores as size_bytes from the
        // uploaded bytes.
        sees("Size: ${file("a.png").path.let { java.io.File(it).length() }} bytes")
        click("Close")
        click("New memory")
        click("+ Add")
        pick(file("b.png"))
        rule.onNodeWithContentDescription("b.png").performClick()
        click("Remove")
        rule.onNodeWithContentDescription("b.png").assertDoesNotExist()
    }

    @Test
    fun sharedTextAndFilesOpenANewMemoryAndBlankSharesDoNothing() {
        launch()
        // onNewIntent is protected, so reflection calls it the way a share reaching the running
        // activity would.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        // Whitespace-only text must not open the composer: the timeline stays and no Publish
        // appears.
        onNewIntent.invoke(activity, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "   "))
        sees("Memories")
        rule.onNodeWithText("Publish").assertDoesNotExist()
        onNewIntent.invoke(activity, Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_TEXT, "Shared walk")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(file("a.png"), file("notes.txt"))))
        sees("Shared walk")
        sees("notes.txt")
        click("Publish")
        // singleOrNull, because the memory may not be stored yet while polling.
        until { stored().singleOrNull()?.media?.size == 2 }
    }
}
