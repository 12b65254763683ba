// Stand-in for what the retired kotlin-android-extensions plugin generated for layout
// fragment_my_feedbacks: the ids MyFeedbacksFragment reads through the star import.
@file:Suppress("ObjectPropertyName", "PackageDirectoryMismatch")
package kotlinx.android.synthetic.main.fragment_my_feedbacks

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import co.intentservice.chatui.ChatView
import com.torsatra.pigeons.R

/**
 * requireView() throws IllegalStateException when the fragment has no view. These may only be read
 * while the view exists, unlike the nullable fragment_store properties.
 */
val Fragment.chat_view: ChatView get() = requireView().findViewById(R.id.chat_view)
val Fragment.snack_root: CoordinatorLayout get() = requireView().findViewById(R.id.snack_root)
