// Stand-in for chatui's ChatView (co.intentservice.chatui, not served by the registry), views
// built in code: the messages in a scrolling list (sent ones on the right, received ones on the
// left, each with its time) over a text box and a Send button. Send passes a SENT message to the
// OnSentMessageListener; if that returns true the message is added and the box cleared.
package co.intentservice.chatui

import android.content.Context
import android.graphics.Color
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.intentservice.chatui.models.ChatMessage
import java.util.Date

/**
 * Any attributes given here only reach LinearLayout; the library's ChatView reads its own styling
 * attributes from them, such as bubble colours and hints, which this stub never does.
 */
class ChatView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun interface OnSentMessageListener {
        fun sendMessage(chatMessage: ChatMessage?): Boolean
    }

    private val messages = LinearLayout(context)
    private val scroll = ScrollView(context)
    private val input = EditText(context)
    private var onSentMessageListener: OnSentMessageListener? = null
    private val pad = (8 * resources.displayMetrics.density).toInt()

    init {
        orientation = VERTICAL
        messages.orientation = VERTICAL
        messages.setPadding(pad, pad, pad, pad)
        scroll.addView(messages)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        val row = LinearLayout(context)
        row.orientation = HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        input.hint = "Type a message"
        row.addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val send = Button(context)
        send.text = "Send"
        send.setOnClickListener { send() }
        row.addView(send, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnSentMessageListener(listener: OnSentMessageListener?) {
        onSentMessageListener = listener
    }

    fun addMessage(chatMessage: ChatMessage) {
        val sent = chatMessage.type == ChatMessage.Type.SENT
        val bubble = TextView(context)
        bubble.text = chatMessage.message + "\n" + DateFormat.getTimeFormat(context).format(Date(chatMessage.timestamp))
        bubble.setPadding(pad, pad / 2, pad, pad / 2)
        bubble.setTextColor(Color.BLACK)
        bubble.setBackgroundColor(if (sent) 0xFFDCF8C6.toInt() else 0xFFEEEEEE.toInt())
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = if (sent) Gravity.END else Gravity.START
        params.topMargin = pad / 2
        messages.addView(bubble, params)
        scroll.post { scroll.fullScroll(FOCUS_DOWN) }
    }

    private fun send() {
        val text = input.text.toString().trim()
        if (text.isEmpty()) return
        val message = ChatMessage(text, System.currentTimeMillis(), ChatMessage.Type.SENT)
        if (onSentMessageListener?.sendMessage(message) == true) {
            addMessage(message)
            input.setText("")
        }
    }
}
