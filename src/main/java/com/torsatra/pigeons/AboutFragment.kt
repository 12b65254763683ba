/*
 * Shows the about screen inside MainActivity. onViewCreated retitles and empties the activity's
 * shared toolbar, checks a navigation drawer entry and makes the links in a text view tappable. It
 * then asks Firebase Storage for an image's download URL and loads that image with Glide once the
 * URL arrives. Finally it logs the screen to Firebase Analytics and wires the retry button to
 * RetryListener.
 */
package com.torsatra.pigeons

import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.StorageReference

class AboutFragment : Fragment() {
     /**
      * Set in onViewCreated from the hosting activity, so reading it earlier throws; the cast
      * there fails if any activity other than MainActivity hosts the fragment.
      */
     lateinit var parent: MainActivity
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.parent = activity as MainActivity
        this.parent.findViewById<MaterialToolbar>(ViewIds.mainToolbar).title = getString(R.string.action_about)
        with(this.parent.findViewById<MaterialToolbar>(ViewIds.mainToolbar)) {  menu.clear() }
        // The drawer entry is picked by position 15, so reordering the drawer menu changes which
        // entry is highlighted.
        this.parent.findViewById<NavigationView>(ViewIds.nav_view).menu.getItem(15).setChecked(true)

        // Without LinkMovementMethod, links in the text are drawn but do not respond to taps.
        requireView().findViewById<TextView>(ViewIds.textView3).setMovementMethod(LinkMovementMethod.getInstance())
                val storageRef: StorageReference = this.parent.mStorage.reference.child("About.jpg")
                // The callback runs only on success; nothing handles failure, so the image view
                // keeps whatever the layout gave it.
                storageRef.downloadUrl.addOnSuccessListener(object : OnSuccessListener<Uri?> {
                    override fun onSuccess(uri: Uri?) {
                        // The user may have left the screen before the URL arrived
                        if (this@AboutFragment.view == null) return
                        // current time as signature so the image is never taken from the cache
                        Glide.with(parent).load(uri).apply(RequestOptions().signature(ObjectKey(System.currentTimeMillis()))).into(  requireView().findViewById<ImageView>(ViewIds.imageView))

                    }
                })

        FirebaseAnalytics.getInstance(parent)
            .setCurrentScreen( parent, javaClass.simpleName, javaClass.simpleName)

        // The fragment's root view is passed so the listener can find the NavController from it.
        requireView().findViewById<Button>(ViewIds.retry).setOnClickListener( RetryListener(view) )
    }
}
