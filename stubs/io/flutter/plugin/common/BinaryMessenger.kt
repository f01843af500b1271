// Stand-in for the Flutter engine's BinaryMessenger: it routes a call sent on a channel to the
// handler that the channel's MethodChannel registered. No messages are encoded.
package io.flutter.plugin.common

/**
 * Flutter's is a ByteBuffer interface; this passes MethodCall objects.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Delivers the call as the engine delivers Dart's; false when no handler is set on the channel. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
