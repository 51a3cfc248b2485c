/*
 * Lists the app's screens, each with an integer order, where Settings and Compose share order 1.
 */
package cat.memory.android

internal enum class AppRoute(val order: Int) {
    Timeline(0),
    Settings(1),
    Compose(1),
    LocationPicker(2),
    MapPicker(3),
    Preview(4),
}
