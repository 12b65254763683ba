// Stand-in for BSImagePicker (com.asksira.android:bsimagepicker, not served by the registry): a
// bottom sheet, views built in code, with a grid of the device's images (MediaStore; it asks for
// the read permission first) that the host's ImageLoaderDelegate draws. Single selection: a
// Gallery tile (any gallery app, through GET_CONTENT) and the images; a tap delivers the Uri to
// OnSingleImageSelectedListener and closes the sheet. Multi selection: taps toggle images (up to
// the maximum), Done delivers the list to OnMultiImageSelectedListener. The host is the parent
// fragment if it implements the listener, else the activity, as in the library. No camera tile:
// the FileProvider authority is kept but unused.
package com.asksira.bsimagepicker

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.io.File

class BSImagePicker : BottomSheetDialogFragment() {

    interface OnSingleImageSelectedListener {
        fun onSingleImageSelected(uri: Uri?, tag: String?)
    }

    interface OnMultiImageSelectedListener {
        fun onMultiImageSelected(uriList: List<Uri>?, tag: String?)
    }

    interface ImageLoaderDelegate {
        fun loadImage(imageFile: File?, ivImage: ImageView?)
    }

    private class Image(val uri: Uri, val file: File?)

    private val images = ArrayList<Image>()
    private val selected = ArrayList<Uri>()
    private lateinit var grid: RecyclerView
    private lateinit var empty: TextView
    private var status: TextView? = null

    private val permission = if (Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_IMAGES"
        else Manifest.permission.READ_EXTERNAL_STORAGE

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) loadImages()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) deliverSingle(uri)
    }

    private val multiSelect get() = requireArguments().getBoolean(ARG_MULTI)
    private val maxCount get() = requireArguments().getInt(ARG_MAX)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val args = requireArguments()
        val spacing = args.getInt(ARG_SPACING)
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)

        grid = RecyclerView(context)
        grid.layoutManager = GridLayoutManager(context, args.getInt(ARG_SPAN))
        grid.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
            }
        })
        grid.adapter = TileAdapter()
        root.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        empty = TextView(context)
        empty.text = "There are no images on your device."
        empty.gravity = Gravity.CENTER
        empty.setPadding(0, spacing * 8, 0, spacing * 8)
        root.addView(empty)

        if (multiSelect) {
            val bar = LinearLayout(context)
            bar.orientation = LinearLayout.HORIZONTAL
            bar.gravity = Gravity.CENTER_VERTICAL
            val text = TextView(context)
            text.setPadding(spacing * 8, 0, 0, 0)
            bar.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val done = Button(context)
            done.text = "Done"
            done.setOnClickListener { deliverMulti() }
            bar.addView(done)
            root.addView(bar)
            status = text
        }

        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) loadImages()
        else requestPermissions(arrayOf(permission), 1)
        showCounts()
        return root
    }

    override fun onStart() {
        super.onStart()
        (dialog as? BottomSheetDialog)?.behavior?.peekHeight = requireArguments().getInt(ARG_PEEK)
    }

    /** The device's images, newest first; none if MediaStore gives nothing or refuses. */
    private fun loadImages() {
        images.clear()
        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        try {
            @Suppress("DEPRECATION")
            requireContext().contentResolver.query(collection,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cursor ->
                while (cursor.moveToNext()) {
                    val path = cursor.getString(1)
                    images.add(Image(ContentUris.withAppendedId(collection, cursor.getLong(0)), path?.let { File(it) }))
                }
            }
        } catch (e: Exception) {
            // no permission or no provider: an empty grid
        }
        grid.adapter?.notifyDataSetChanged()
        showCounts()
    }

    private fun showCounts() {
        empty.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
        status?.text = "You have selected ${selected.size} image" + (if (selected.size == 1) "" else "s")
    }

    private inline fun <reified T> host(): T? = (parentFragment as? T) ?: (activity as? T)

    private fun deliverSingle(uri: Uri) {
        // The tag is always null here, because this Builder has no setTag; in the library, the
        // listeners get back the tag set on the Builder.
        host<OnSingleImageSelectedListener>()?.onSingleImageSelected(uri, null)
        dismissAllowingStateLoss()
    }

    private fun deliverMulti() {
        // The tag is always null here, as in deliverSingle.
        host<OnMultiImageSelectedListener>()?.onMultiImageSelected(ArrayList(selected), null)
        dismissAllowingStateLoss()
    }

    private fun onImageClicked(image: Image, tile: View) {
        if (!multiSelect) {
            deliverSingle(image.uri)
        } else if (selected.remove(image.uri)) {
            tile.alpha = 1f
            showCounts()
        } else if (selected.size >= maxCount) {
            status?.text = "You cannot select more than $maxCount images"
        } else {
            selected.add(image.uri)
            tile.alpha = 0.4f
            showCounts()
        }
    }

    /** Square tiles: as high as they are wide. */
    private class Tile(context: Context) : ImageView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    private class GalleryTile(context: Context) : TextView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }

    private inner class TileAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /** Single selection starts with the Gallery tile. */
        private val offset get() = if (multiSelect) 0 else 1

        override fun getItemCount(): Int = images.size + offset

        override fun getItemViewType(position: Int): Int = if (position < offset) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view: View = if (viewType == 1) {
                val text = GalleryTile(parent.context)
                text.text = "Gallery"
                text.gravity = Gravity.CENTER
                text.setBackgroundColor(Color.LTGRAY)
                text.setOnClickListener { startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2) }
                text
            } else {
                val tile = Tile(parent.context)
                tile.scaleType = ImageView.ScaleType.CENTER_CROP
                tile
            }
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (position < offset) return
            val image = images[position - offset]
            val tile = holder.itemView as ImageView
            tile.alpha = if (image.uri in selected) 0.4f else 1f
            tile.setOnClickListener { onImageClicked(image, tile) }
            host<ImageLoaderDelegate>()?.loadImage(image.file, tile)
        }
    }

    class Builder(private val providerAuthority: String) {
        private var spanCount = 3
        private var gridSpacing = Utils.dp2px(2)
        private var peekHeight = Utils.dp2px(360)
        private var multiSelect = false
        private var maximumMultiSelectCount = Int.MAX_VALUE

        fun setSpanCount(spanCount: Int): Builder {
            this.spanCount = spanCount
            return this
        }

        fun setGridSpacing(gridSpacing: Int): Builder {
            this.gridSpacing = gridSpacing
            return this
        }

        fun setPeekHeight(peekHeight: Int): Builder {
            this.peekHeight = peekHeight
            return this
        }

        fun setMaximumMultiSelectCount(maximumMultiSelectCount: Int): Builder {
            this.maximumMultiSelectCount = maximumMultiSelectCount
            return this
        }

        fun isMultiSelect(): Builder {
            multiSelect = true
            return this
        }

        fun build(): BSImagePicker {
            val args = Bundle()
            // The authority is stored but never read; the library uses it with FileProvider for
            // the camera tile's photo file, and this stub has no camera tile.
            args.putString(ARG_AUTHORITY, providerAuthority)
            args.putInt(ARG_SPAN, spanCount)
            args.putInt(ARG_SPACING, gridSpacing)
            args.putInt(ARG_PEEK, peekHeight)
            args.putBoolean(ARG_MULTI, multiSelect)
            args.putInt(ARG_MAX, maximumMultiSelectCount)
            val picker = BSImagePicker()
            picker.arguments = args
            return picker
        }
    }

    private companion object {
        const val ARG_AUTHORITY = "providerAuthority"
        const val ARG_SPAN = "spanCount"
        const val ARG_SPACING = "gridSpacing"
        const val ARG_PEEK = "peekHeight"
        const val ARG_MULTI = "isMultiSelect"
        const val ARG_MAX = "maximumMultiSelectCount"
    }
}
