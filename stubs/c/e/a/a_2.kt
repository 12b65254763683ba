// Stand-in for an outside key-value store that the code calls only by its shrunk names c.e.a.a_2
// and c.e.a.a_2.b_2 (the library could not be told with confidence, so the names stay). Backed by
// the SharedPreferences file "key_value_store". a(context) opens the store, b(key) gives an
// editor for one key, editor.a(value) sets the value (null removes it), editor.a() saves. The
// app keeps "isPro" here (epoch ms, 0 or absent); getLong(key) reads it back. Nothing here writes
// a value of its own.
package c.e.a

import android.content.Context
import android.content.SharedPreferences

class a_2 private constructor(private val prefs: SharedPreferences) {

    /** Editor of one key. */
    class b_2 internal constructor(private val prefs: SharedPreferences, private val key: String) {
        private var value: Long? = null

        fun a(value: Long?) {
            this.value = value
        }

        /** Saves the value set with a(value). */
        fun a() {
            val editor = prefs.edit()
            if (value == null) editor.remove(key) else editor.putLong(key, value!!)
            editor.commit()
        }
    }

    fun b(key: String): b_2 = b_2(prefs, key)

    /** The value saved under key, or null if none is. */
    fun getLong(key: String): Long? = if (prefs.contains(key)) prefs.getLong(key, 0L) else null

    companion object {
        internal const val PREFS = "key_value_store"

        @JvmStatic
        fun a(context: Context): a_2 = a_2(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
