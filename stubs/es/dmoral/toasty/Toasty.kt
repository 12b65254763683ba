// Stand-in for Toasty (es.dmoral.toasty, not served by the registry): success, error, warning,
// info and normal each return a plain android.widget.Toast with the message (no coloured view or
// icon); the caller shows it.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Only success, error and warning are defined here, with no withIcon overloads. Toasty also has
 * info and normal.
 */
object Toasty {
    @JvmStatic fun success(context: Context, message: CharSequence): Toast = toast(context, message, Toast.LENGTH_SHORT)
    @JvmStatic fun success(context: Context, @StringRes message: Int): Toast = toast(context, context.getString(message), Toast.LENGTH_SHORT)
    @JvmStatic fun success(context: Context, message: CharSequence, duration: Int): Toast = toast(context, message, duration)
    @JvmStatic fun success(context: Context, @StringRes message: Int, duration: Int): Toast = toast(context, context.getString(message), duration)

    @JvmStatic fun error(context: Context, message: CharSequence): Toast = toast(context, message, Toast.LENGTH_SHORT)
    @JvmStatic fun error(context: Context, @StringRes message: Int): Toast = toast(context, context.getString(message), Toast.LENGTH_SHORT)
    @JvmStatic fun error(context: Context, message: CharSequence, duration: Int): Toast = toast(context, message, duration)
    @JvmStatic fun error(context: Context, @StringRes message: Int, duration: Int): Toast = toast(context, context.getString(message), duration)

    @JvmStatic fun warning(context: Context, message: CharSequence): Toast = toast(context, message, Toast.LENGTH_SHORT)
    @JvmStatic fun warning(context: Context, @StringRes message: Int): Toast = toast(context, context.getString(message), Toast.LENGTH_SHORT)
    @JvmStatic fun warning(context: Context, message: CharSequence, duration: Int): Toast = toast(context, message, duration)
    @JvmStatic fun warning(context: Context, @StringRes message: Int, duration: Int): Toast = toast(context, context.getString(message), duration)

    private fun toast(context: Context, message: CharSequence, duration: Int): Toast =
        Toast.makeText(context, message, duration)
}
