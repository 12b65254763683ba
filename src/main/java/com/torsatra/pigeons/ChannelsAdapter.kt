/*
 * Fills list rows from (video id, rating) pairs and fetches each row's title and thumbnail
 * asynchronously after binding. Binding starts two chained YouTube Data API requests: the first
 * turns the video into its channel id, and the second gets that channel's title and thumbnail. It
 * also starts a Firestore read of the category's type name. Both answers write into the same title
 * view; whichever comes first sees the loading text and sets its part alone, so either order ends
 * as "type - channel title". The holder's channelId, set on each bind, lets late answers for a
 * recycled row be dropped, and failed requests show the fragment's warning.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.perf.network.FirebasePerfOkHttpClient

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class ChannelsAdapter(val videosList: MutableList<kotlin.Pair<String, Double>>, val channelsFragment: ChannelsFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds one row's views. Its click listener reads channelId at tap time, so it navigates with
     * the video currently bound, together with the fragment's category argument.
     */
    private class ChannelViewHolder(itemView: View, channelsFragment: ChannelsFragment) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.list_item_image)
        val titleView: TextView = itemView.findViewById(R.id.list_item_text)
        val ratingBar: RatingBar = itemView.findViewById(R.id.rating_bar)
        /**
         * Written by onBindViewHolder, and compared by each asynchronous callback against the
         * video id that callback was started for.
         */
        var channelId: String? = null

        private val root: ConstraintLayout = itemView.findViewById(R.id.root_list_item)

        init {
            root.setOnClickListener {
                val bundle = Bundle()
                // The fragment must have arguments and a view at tap time, since both are read
                // with !!.
                bundle.putInt("category", channelsFragment.arguments!!.getInt("category"))
                bundle.putString("id", channelId)
                Navigation.findNavController(channelsFragment.view!!).navigate(R.id.action_nav_channels_to_nav_video, bundle)
            }
        }
    }

    override fun getItemCount(): Int {
        return videosList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_channel, parent, false)
        return ChannelViewHolder(view, channelsFragment)
    }

    /**
     * Example of the title race: if Firestore answers "Racing" first, the text becomes "Racing - "
     * and the channel title "Foo" is appended, giving "Racing - Foo". If the channel answers
     * first, the text is "Foo" and the Firestore answer prefixes it, giving the same result.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val video = videosList[position]
        (holder as ChannelViewHolder).channelId = video.first
        // A recycled holder still shows its earlier title; the answers below build the new one
        holder.titleView.text = channelsFragment.getString(R.string.loading)

        // Resolve the video's channel, then load the channel title and thumbnail
        val apiBase = channelsFragment.parent.pref.getString("video_api_base_url", "https://www.googleapis.com")
        // The base URL comes from preferences, and only the snippet's channelId field is
        // requested.
        FirebasePerfOkHttpClient.enqueue(OkHttpClient().newCall(
            Request.Builder().url("$apiBase/youtube/v3/videos?id=${video.first}" +
                    "&key=YOUR_YOUTUBE_API_KEY" +
                    "&fields=items(snippet(channelId))&part=snippet").build()
        ), object : Callback {
            // The first response has to contain items[0].snippet.channelId. Only after that is
            // read can the channel request be built. An id the API does not know answers no items,
            // which counts as a failed request.
            override fun onResponse(call: Call, response: Response?) {
                // This try only covers building the second request from the first response body. A
                // JSONException there is handed to onFailure, so the warning appears the same way
                // as for a network error.
                try {
                FirebasePerfOkHttpClient.enqueue(OkHttpClient().newCall(
                    Request.Builder().url("$apiBase/youtube/v3/channels?" +
                            "key=YOUR_YOUTUBE_API_KEY" +
                            "&part=snippet" +
                            "&id=${JSONObject(response?.body()?.string()).getJSONArray("items").getJSONObject(0).getJSONObject("snippet").getString("channelId")}" +
                            "&fields=items(snippet(title,thumbnails(default(url))))").build()
                ), object : Callback {

                    override fun onResponse(call: Call, response: Response?) {
                        // The body is read here on OkHttp's background thread. The view changes
                        // are posted to the main looper because views may only be touched there.
                        val channelsJson = response?.body()?.string()
                        Handler(Looper.getMainLooper()).post(object : Runnable {
                            override fun run() {
                                // The holder may have been bound to another video meanwhile
                                if (holder.channelId != video.first) return
                                try {
                                    // Compared with the loading string to learn whether the
                                    // Firestore type prefix has already been written.
                                    if (holder.titleView.text == channelsFragment.getString(R.string.loading)) {
                                        holder.titleView.text = JSONObject(channelsJson).getJSONArray("items").getJSONObject(0).getJSONObject("snippet").getString("title")
                                    } else {
                                        holder.titleView.text = holder.titleView.text.toString() + JSONObject(channelsJson).getJSONArray("items").getJSONObject(0).getJSONObject("snippet").getString("title")
                                    }
                                    // The thumbnail loads through Glide tied to the activity. A
                                    // missing JSON field or any other exception in this block
                                    // lands in the catch and shows the warning instead.
                                    Glide.with(channelsFragment.parent)
                                        .load(JSONObject(channelsJson).getJSONArray("items").getJSONObject(0).getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url"))
                                        .into(holder.image)
                                } catch (e: java.lang.Exception) {
                                    channelsFragment.setWarningVisibility(View.VISIBLE)
                                }
                            }
                        })
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Handler(Looper.getMainLooper()).post { channelsFragment.setWarningVisibility(View.VISIBLE) }
                    }

                })
                } catch (e: JSONException) {
                    onFailure(call, IOException(e))
                }
            }

            override fun onFailure(call: Call, exception: IOException) {
                Handler(Looper.getMainLooper()).post { channelsFragment.setWarningVisibility(View.VISIBLE) }
            }
        })

        // Reads the document at menus/videos_types/<stored language>/<category number>. Task
        // listeners attached this way run on the main thread, so the views are changed directly.
        channelsFragment.parent.fireStore.collection("menus").document("videos_types")
            .collection(channelsFragment.parent.pref.getString("videos_lang", "")!!)
            .document(channelsFragment.arguments?.getInt("category").toString())
            .get().addOnSuccessListener(OnSuccessListener<DocumentSnapshot> {
                // Drops the answer when the holder has since been bound to another video.
                if (holder.channelId != video.first) return@OnSuccessListener

                try {
                    // Exceptions here are caught and ignored, which leaves the title as it was.
                    if (holder.titleView.text == channelsFragment.getString(R.string.loading)) {
                        holder.titleView.text = "${it.getString("type")} - "
                    } else {
                        holder.titleView.text = "${it.getString("type")} - ${holder.titleView.text}"
                    }
                } catch (ex: Exception) {
                }
            })

        // A rating of exactly 0.0 hides the bar instead of showing zero stars. Both branches set
        // visibility, so a recycled row never keeps an earlier row's bar.
        if (video.second != 0.0) {
            holder.ratingBar.rating = video.second.toFloat()
            holder.ratingBar.visibility = View.VISIBLE
        } else {
            holder.ratingBar.visibility = View.GONE
        }
    }
}
