/*
 * Starts the app and switches between its screens. MainActivity turns a share intent, at launch or
 * when the running activity gets a new one, into SharedContent held in a state that MemoryApp
 * watches; MemoryApp opens it as a new memory and then clears it. AppState holds the shared state
 * of every screen and loads its settings from a private preferences file. MemoryApp rebuilds the
 * memoryApi client whenever the server URL or token changes, Back steps to a parent route, and
 * route order decides the slide direction.
 */
package cat.memory.android

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.*
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.IntentCompat
import cat.memory.android.api.MemoryApi
import cat.memory.android.api.MemoryDto
import coil.imageLoader
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The app's start: shows MemoryApp and hands it what is shared into the app, at start and later.
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a later share into the running activity recomposes MemoryApp with the new
     * content.
     */
    private val shared = mutableStateOf<SharedContent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A launch that is not a share gives null, and nothing is opened.
        shared.value = intent.toSharedContent()
        setContent { MaterialTheme { Surface { MemoryApp(shared) } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces whatever was shared before; MemoryApp sets it back to null once handled.
        shared.value = intent.toSharedContent()
    }
}

/**
 * A single share gives a list of at most one Uri; text sent with it becomes the draft. Any other
 * action, such as a plain launch, gives null.
 */
internal fun Intent.toSharedContent(): SharedContent? = when (action) {
    Intent.ACTION_SEND -> SharedContent(
        listOfNotNull(IntentCompat.getParcelableExtra(this, Intent.EXTRA_STREAM, Uri::class.java)),
        getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
    )
    Intent.ACTION_SEND_MULTIPLE -> SharedContent(
        IntentCompat.getParcelableArrayListExtra(this, Intent.EXTRA_STREAM, Uri::class.java).orEmpty(),
        getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
    )
    else -> null
}

/**
 * The server URL has no default: until the user enters one, calls go to a name that never resolves.
 */
internal fun memoryApi(serverUrl: String, token: String): MemoryApi = Retrofit.Builder()
    .baseUrl((serverUrl.trim().trimEnd('/') + "/").toHttpUrlOrNull() ?: "http://server.invalid/".toHttpUrl())
    .client(OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().apply {
            // Without a token no Authorization header is sent, so requests before sign-in go out
            // unauthenticated.
            if (token.isNotBlank()) header("Authorization", "Bearer $token")
        }.build())
    }.build())
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(MemoryApi::class.java)

/**
 * Every state that the screens and the app's functions share; the settings are kept in preferences.
 */
internal class AppState(private val preferences: SharedPreferences) {
    val screen = mutableStateOf(AppRoute.Timeline)
    // Settings start from the preferences file and are written back only by saveSettings; a
    // missing key reads as an empty string.
    val serverUrl = mutableStateOf(preferences.getString("serverUrl", null).orEmpty())
    val token = mutableStateOf(preferences.getString("token", null).orEmpty())
    val username = mutableStateOf(preferences.getString("username", null).orEmpty())
    // At most this many files of one memory upload at the same time; 2 when the setting was never
    // saved.
    val uploadParallelism = mutableStateOf(preferences.getInt("uploadParallelism", 2))
    val memories = mutableStateOf(emptyList<MemoryDto>())
    val timelineRefreshing = mutableStateOf(false)
    val timelineHasMore = mutableStateOf(false)
    val timelineLoadingMore = mutableStateOf(false)
    val error = mutableStateOf<String?>(null)
    val draft = mutableStateOf("")
    val composeMedia = mutableStateOf(emptyList<ComposeMediaItem>())
    val occurredAt = mutableStateOf(nowToMinute())
    val occurredAtManuallyEdited = mutableStateOf(false)
    val editingMemoryId = mutableStateOf<Long?>(null)
    val editingMemory = mutableStateOf<MemoryDto?>(null)
    val currentLocation = mutableStateOf<Location?>(null)
    val locationText = mutableStateOf("")
    val locationProvince = mutableStateOf<String?>(null)
    val locationCity = mutableStateOf<String?>(null)
    val locationDistrict = mutableStateOf<String?>(null)
    val locationManuallyEdited = mutableStateOf(false)
    val locationFromMedia = mutableStateOf(false)
    val locationStatus = mutableStateOf<String?>(null)
    val publishing = mutableStateOf(false)
    // The grid state lives here, not in the composable, so the scroll position survives leaving
    // the composer for the place picker or the preview.
    val composeGridState = LazyGridState()
    val previewMedia = mutableStateOf(emptyList<PreviewItem>())
    val previewIndex = mutableStateOf(0)
    val previewFrom = mutableStateOf(AppRoute.Timeline)
    val mediaUploadJobs = mutableStateOf(emptyList<MediaUploadJob>())
    val commentDrafts = mutableStateMapOf<Long, String>()
    val activeCommentMemoryId = mutableStateOf<Long?>(null)
    val pendingDeleteMemory = mutableStateOf<MemoryDto?>(null)
    // Plain maps, not Compose state, so writing to them triggers no recomposition.
    val mediaBounds = HashMap<String, Rect>()
    val mediaBoundsResolvers = HashMap<String, () -> Rect?>()
    val hiddenVideoBadgeKey = mutableStateOf<String?>(null)
    val fadingVideoBadgeKey = mutableStateOf<String?>(null)

    // apply() writes the file in the background; the new values are readable from the preferences
    // at once.
    fun saveSettings() = preferences.edit()
        .putString("serverUrl", serverUrl.value)
        .putString("token", token.value)
        .putString("username", username.value)
        .putInt("uploadParallelism", uploadParallelism.value)
        .apply()

    // The back target of each screen: the place picker returns to the composer, the map to the
    // place picker, the preview to the screen it was opened from, and every other screen to the
    // timeline.
    val parentRoute: AppRoute
        get() = when (screen.value) {
            AppRoute.LocationPicker -> AppRoute.Compose
            AppRoute.MapPicker -> AppRoute.LocationPicker
            AppRoute.Preview -> previewFrom.value
            else -> AppRoute.Timeline
        }
}

@Composable
internal fun MemoryApp(shared: MutableState<SharedContent?>) {
    val context = LocalContext.current
    // remember keeps one AppState while this content stays composed; recreating the activity
    // builds a new one from the preferences.
    val s = remember { AppState(context.getSharedPreferences("memory", Context.MODE_PRIVATE)) }
    val scope = rememberCoroutineScope()
    // A new client is built only when the server URL or token changes, and the screens get it on
    // that recomposition.
    val api = remember(s.serverUrl.value, s.token.value) { memoryApi(s.serverUrl.value, s.token.value) }
    val imageLoader = context.imageLoader
    // The timeline loads once when the app first composes.
    LaunchedEffect(Unit) {
        refresh(scope, s.serverUrl, s.token, s.timelineRefreshing, api, s.memories, s.timelineHasMore, s.error)
    }
    // Keyed on the shared value: each new share reruns it, and setting the value back to null
    // reruns it once more with nothing to open.
    LaunchedEffect(shared.value) {
        // Content whose hasContent is false is ignored and only cleared.
        shared.value?.takeIf { it.hasContent }?.let { openNewMemory(s, context, scope, it.text.orEmpty(), it.uris) }
        shared.value = null
    }
    // Back is handled by the app only off the timeline; on the timeline the system handles it.
    BackHandler(s.screen.value != AppRoute.Timeline) { s.screen.value = s.parentRoute }
    Column(Modifier.fillMaxSize().systemBarsPadding()) {
        s.error.value?.let {
            // Tapping the error text dismisses it.
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.clickable { s.error.value = null }.padding(8.dp))
        }
        // Moving to a route of equal or higher order slides the new screen in from the right;
        // moving lower slides it in from the left.
        AnimatedContent(s.screen.value, transitionSpec = {
            val direction = if (targetState.order >= initialState.order) 1 else -1
            slideInHorizontally { it * direction } togetherWith slideOutHorizontally { -it * direction }
        }, label = "route") { route ->
            when (route) {
                AppRoute.Timeline -> TimelineScreen(s, api, imageLoader, scope)
                AppRoute.Settings -> SettingsScreen(s, scope)
                AppRoute.Compose -> ComposeScreen(s, api, scope)
                AppRoute.LocationPicker -> LocationPickerScreen(s, scope)
                AppRoute.MapPicker -> MapPickerScreen(s, scope)
                AppRoute.Preview -> PreviewScreen(s, api, imageLoader)
            }
        }
    }
}
