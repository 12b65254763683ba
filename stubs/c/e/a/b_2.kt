// Stand-in for the second class of the outside key-value store that the code calls only as
// c.e.a.b_2 (library not identified, so the name stays). It holds one boolean in the same
// SharedPreferences file as c.e.a.a_2: a_2(context) opens it, a(flag) sets it, a() saves it. The
// app sets it to true each time it has copied the user document's "isPro" into the store;
// get() reads it (false until then).
package c.e.a

import android.content.Context
import android.content.SharedPreferences

class b_2 private constructor(private val prefs: SharedPreferences) {
    private var flag = prefs.getBoolean(KEY, false)

    fun a(flag: Boolean) {
        this.flag = flag
    }

    /** Saves the flag set with a(flag). */
    fun a() {
        prefs.edit().putBoolean(KEY, flag).commit()
    }

    fun get(): Boolean = prefs.getBoolean(KEY, false)

    companion object {
        private const val KEY = "b_2.flag"

        @JvmStatic
        fun a_2(context: Context): b_2 =
            b_2(context.applicationContext.getSharedPreferences(a_2.PREFS, Context.MODE_PRIVATE))
    }
}
