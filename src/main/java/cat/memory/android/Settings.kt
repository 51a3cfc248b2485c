/*
 * Shows the server and account settings screen: the server URL, registration or login, logout, and
 * the number of uploads run at once. The text fields hold local drafts that reach AppState only
 * after a successful sign-in, which stores the credentials, saves settings, moves to the timeline
 * and loads its first page.
 */
package cat.memory.android

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cat.memory.android.api.AuthRequest
import cat.memory.android.api.AuthResponse
import cat.memory.android.api.MemoryApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** The server's own words for a refused call, else the failure's message. */
internal fun Throwable.serverMessage(): String? =
    (this as? HttpException)?.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: message

@Composable
internal fun SettingsScreen(s: AppState, scope: CoroutineScope) {
    // These drafts start from the stored values and are remembered, so typing never writes to
    // AppState.
    var url by remember { mutableStateOf(s.serverUrl.value) }
    var username by remember { mutableStateOf(s.username.value) }
    var password by remember { mutableStateOf("") }
    // Takes register or login as a suspend member reference and calls it on a client built for the
    // typed URL with an empty token.
    val signIn = { call: suspend MemoryApi.(AuthRequest) -> AuthResponse ->
        scope.launch {
            runCatching { memoryApi(url, "").call(AuthRequest(username, password)) }
                .onSuccess {
                    // The URL and token are stored before refresh runs, because refresh returns
                    // early while either of them is blank.
                    s.serverUrl.value = url
                    s.token.value = it.token
                    s.username.value = it.user.username
                    s.saveSettings()
                    s.error.value = null
                    s.screen.value = AppRoute.Timeline
                    // Uses a new client that carries the token just returned.
                    refresh(scope, s.serverUrl, s.token, s.timelineRefreshing, memoryApi(url, it.token), s.memories, s.timelineHasMore, s.error)
                }
                .onFailure { s.error.value = it.serverMessage() }
        }
    }
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton({ s.screen.value = AppRoute.Timeline }) { Text("Back") }
            Text("Settings")
        }
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Server URL") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        // The sign-in fields appear only when no token is stored.
        if (s.token.value.isNotBlank()) {
            Text("Signed in as ${s.username.value}")
            Button({
                // Logout clears the token, user name and loaded memories but keeps the server URL.
                s.token.value = ""
                s.username.value = ""
                s.memories.value = emptyList()
                s.saveSettings()
            }) { Text("Log out") }
        } else {
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("User name") })
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation())
            Row {
                Button({ signIn(MemoryApi::register) }) { Text("Register") }
                TextButton({ signIn(MemoryApi::login) }) { Text("Log in") }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Uploads at once: ${s.uploadParallelism.value}")
            listOf(-1, 1).forEach { step ->
                TextButton({
                    // Keeps the value between 1 and 4, so pressing + at 4 leaves it at 4.
                    s.uploadParallelism.value = (s.uploadParallelism.value + step).coerceIn(1, 4)
                    s.saveSettings()
                }) { Text(if (step < 0) "−" else "+") }
            }
        }
    }
}
