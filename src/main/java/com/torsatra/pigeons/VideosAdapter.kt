/*
 * Binds video categories to a RecyclerView, where each item is a Triple of category id, image URL
 * and caption. Binding loads the image with Glide at once, then fetches the file's Firebase
 * Storage metadata and reloads it with the creation time as the cache signature. Tapping a row
 * navigates from the videos screen to the channels screen, passing the bound category in a bundle.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference

class VideosAdapter(val videos: ArrayList<Triple<Int, String, String>>, private val activity: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.list_item_main_videos, parent, false)
        return VideoViewHolder(view, activity)
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as VideoViewHolder
        val video = videos[position]
        holder.category = video.first
        Glide.with(activity).load(video.second).into(holder.imageView)
        holder.textView.text = video.third
        val gsReference: StorageReference = FirebaseStorage.getInstance().getReferenceFromUrl(video.second)
        // Reload the image keyed by the file's metadata so a changed file is not served from cache
        gsReference.metadata.addOnSuccessListener {
            // The holder may have been bound to another category meanwhile
            if (holder.category != video.first) return@addOnSuccessListener
            // Equal creation times give the same cache key and reuse the cached image; a
            // re-uploaded file has a new creation time and is fetched again.
            Glide.with(activity).load(video.second).apply(
                RequestOptions().signature(ObjectKey(it.creationTimeMillis)))
                .into(holder.imageView)
        }
    }

    internal class VideoViewHolder(itemView: View, context: MainActivity) : RecyclerView.ViewHolder(itemView) {

        val imageView: ImageView = itemView.findViewById(R.id.list_item_image)
        val textView: TextView = itemView.findViewById(R.id.list_item_text)
        private val rootLayout: ConstraintLayout = itemView.findViewById(R.id.root_list_item)
        /**
         * Stays 0 until the first bind. The click listener reads it at click time, so it always
         * sends the category most recently bound.
         */
        var category: Int = 0

        init {
            rootLayout.setOnClickListener {
                val bundle = Bundle()
                bundle.putInt("category", category)
                // The category id travels under the "category" key as an Int.
                Navigation.findNavController(context, R.id.nav_host).navigate(R.id.action_nav_videos_to_nav_channels, bundle)
            }
        }
    }
}
