package audio

import io.flutter.plugin.common.MethodChannel

/** A player's event sender: calls Dart on the plugin's channel, naming the player. */
class PlayerEvents(val channel: MethodChannel, val playerId: String) {
    fun send(method: String, arguments: HashMap<String, Any>) {
        arguments["playerId"] = playerId
        channel.invokeMethod(method, arguments)
    }
}
