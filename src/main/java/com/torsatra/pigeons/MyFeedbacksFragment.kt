/*
 * Shows a chat-style feedback thread stored in Firestore under support/feedbacks/<id>, where the
 * id is the signed-in user's uid, or the device's ANDROID_ID when nobody is signed in.
 * onViewCreated sets the toolbar, loads the stored messages once into chat_view, then installs a
 * send listener that writes each new message as its own document. Messages flagged admin appear as
 * received and the user's own as sent. The thread is read only once each time the view is created,
 * so new replies appear only after the view is rebuilt.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import co.intentservice.chatui.models.ChatMessage
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.android.synthetic.main.fragment_my_feedbacks.*

class MyFeedbacksFragment : Fragment() {

    lateinit var parent: MainActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_my_feedbacks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The !! throws if the fragment is not attached to an activity.
        parent = (activity as MainActivity?)!!
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).title = getString(R.string.feedback)
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()
        parent.findViewById<NavigationView>(R.id.nav_view).menu.getItem(12).isChecked = true

        // Feedback is stored per user id, or per device id when signed out
        parent.
            fireStore.
        collection("support").
        document("feedbacks").
        collection(
            if (parent.
                mAuth.
                currentUser == null){
                    // When signed out, the device id names the collection, so messages sent before
                    // and after signing in end up in different threads.
                    Settings.Secure.getString(
                        parent.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
                }
                else{
                    parent.
                    mAuth.
                    currentUser!!.uid
                }
        ).
            get().
            addOnSuccessListener(object: OnSuccessListener<QuerySnapshot> {
                // Firestore returns documents ordered by id, and ids here are send times in
                // milliseconds, so messages of equal id length appear in send order.
                override fun onSuccess(queryDocumentSnapshots: QuerySnapshot) {
                    // The user may have left the screen before the messages arrived
                    if (this@MyFeedbacksFragment.view == null) return
                    for (document in queryDocumentSnapshots) {
                        chat_view.addMessage(
                            ChatMessage(
                                document.getString("message"),
                                document.getTimestamp("timestamp")!!.toDate().time,
                                if (document.getBoolean("admin")!!) ChatMessage.Type.RECEIVED else ChatMessage.Type.SENT
                            )
                        )
                    }
                }
            }).
            addOnFailureListener {
                // snack_root exists only while the view does, hence the view check.
                if (this@MyFeedbacksFragment.view != null) Snackbar.make(snack_root, getString(R.string.connection_error), Snackbar.LENGTH_SHORT).show()
            }

        // Returns true once the write has been started, but its completion is not awaited. Returns
        // false when offline, after showing the connection error.
        chat_view.setOnSentMessageListener { message: ChatMessage? ->
            if (AppUtils.isNetworkConnected(parent)) {
                val post = HashMap<String, Any>()
                post["message"] = message!!.message
                // Client clock time, which the loader later reads back as the message time.
                post["timestamp"] = com.google.firebase.Timestamp.now()
                post["admin"] = false
                parent.
                    fireStore.
                collection("support").
                document("feedbacks").
                collection(
                    if (parent.
                        mAuth.
                        currentUser == null
                    ){
                        Settings.Secure.getString(
                            parent.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                    }
                    else{
                        // Must match the id chosen when loading, or sent messages would land in a
                        // different thread from the one shown.
                        parent.
                        mAuth.
                        currentUser!!.uid
                    }
                ).
                document(System.currentTimeMillis().toString()).
                set(post)
                true
            } else {
                Snackbar.make(
                    snack_root, getString(R.string.connection_error), Snackbar.LENGTH_SHORT).show()
                // Nothing is written when offline.
                false
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
