// Stand-in for chatui's ChatMessage (co.intentservice.chatui, not served by the registry): the
// text, time (epoch milliseconds) and direction of one message in a ChatView.
package co.intentservice.chatui.models

class ChatMessage(message: String?, val timestamp: Long, val type: Type) {
    val message: String = message ?: ""

    enum class Type {
        SENT,
        RECEIVED
    }
}
