/*
 * Shows the user's pigeon pairs in a list, with a bottom sheet that describes the selected pair
 * and buttons to add, edit and delete pairs. The lists come from parent.pairsViewModel. Without a
 * signed-in user, a lambda observer refreshes the list and the egg statistics. With a signed-in
 * user, PairsObserver also pushes pending uploads (state 1) and deletions (state 3) to Firebase
 * before refreshing. Pulling from the cloud runs only on swipe-to-refresh, through syncFromServer
 * and CloudSyncListener, which insert or update local rows and download images. The activity's
 * views, preferences, databases and Firebase handles are shared through parent, so onViewCreated
 * must run before any other method here.
 */
package com.torsatra.pigeons

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.StorageException
import com.google.gson.Gson
import java.io.File
import java.util.ArrayList
import java.util.Calendar

/**
 * Holds the list's selection state and the bottom sheet's state. parent, adapter and sheetBehavior
 * are lateinit and are assigned in onViewCreated, so calling updateDetailSheet, updateList or
 * onItemChecked before then throws.
 */
class PairsFragment : Fragment() {
    var isSelectionMode: Boolean = false
    /**
     * Kept in step with selectedPairs by onItemChecked: it goes up by one on each check and down
     * by one on each uncheck, and is passed to updateTitle.
     */
    var selectedCount: Int = 0
    lateinit var parent: MainActivity
    /**
     * The pair that the bottom sheet describes. It is lateinit, so it must be assigned before
     * updateDetailSheet runs or the sheet's edit and delete buttons are used.
     */
    lateinit var selectedPair: Pair
    lateinit var adapter: PairsAdapter
    /**
     * Pairs the user ticked in the list, in the order they were ticked. onItemChecked adds and
     * removes entries by the adapter position of each checkbox.
     */
    val selectedPairs = ArrayList<Pair>()
    lateinit var sheetBehavior: BottomSheetBehavior<View>


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pairs, container, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 2619 is the request code that the sheet's edit button passes to startActivityForResult.
        // Only a RESULT_OK return from that editor collapses the sheet; a cancelled edit leaves it
        // open.
        if (requestCode == 2619) {
            if (resultCode == Activity.RESULT_OK) {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // parent is taken from the host activity, and the fragment registers itself as
        // parent.pairsFrag. Everything below, and every later callback, reaches the shared
        // preferences, databases and Firebase objects through parent.
        parent = activity as MainActivity
        parent.pairsFrag = this
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).title = getString(R.string.follow_up_chick)
        val navView: NavigationView = parent.findViewById(R.id.nav_view)
        // Marks the second drawer item as the current screen.
        navView.menu.getItem(1).isChecked = true
        parent.invalidateOptionsMenu()
        requireView().findViewById<RecyclerView>(R.id.list).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(parent)
        // The adapter starts with an empty list and is filled later by updateList from the
        // observers, so no_pairs is shown at this point.
        val pairs: ArrayList<Pair?> = ArrayList()
        adapter = PairsAdapter(pairs, this)
        requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
        if (adapter.pairs.isEmpty())
            requireView().findViewById<TextView>(R.id.no_pairs).visibility = View.VISIBLE
        else
            requireView().findViewById<TextView>(R.id.no_pairs).visibility = View.GONE
        // The sheet starts collapsed. updateDetailSheet fills it, and the callback below shrinks
        // the add button whenever the sheet collapses again.
        sheetBehavior = BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.sheet_pair))
        // Lets the description scroll inside the sheet when its text is taller than the view.
        requireView().findViewById<TextView>(R.id.sheet_description).movementMethod = ScrollingMovementMethod()
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        val warning: TextView = requireView().findViewById(R.id.warning)
        // The warning shows only when sync is on and parent.pairList already holds 50 or more
        // pairs at view creation. updateList changes pairList but never touches the warning.
        if(parent.pref.getBoolean("sync_state", false))
            if (parent.pairList.size >= 50)
                requireView().findViewById<TextView>(R.id.warning).visibility = View.VISIBLE
            else
                warning.visibility = View.GONE
        else
            warning.visibility = View.GONE
        // Signed-out users get a lambda that only refreshes the list and the egg statistics.
        // Signed-in users get PairsObserver, which also handles cloud uploads and deletions when
        // sync is on.
        if(parent.mAuth.currentUser == null)
            parent.pairsViewModel.getPairsLive().observe(viewLifecycleOwner, Observer { pairsList ->
                updateList(ArrayList(pairsList))
                for (pair in pairsList) {
                    if(pair.activeEggs != null && pair.hatchedEggs != null) {
                        // A stats row is inserted once per pair and afterwards replaced only when
                        // the pair's version is strictly higher. For example, a stored version 2
                        // is replaced by version 3 but not by another version 2. Pairs missing
                        // either egg count are skipped.
                        if (parent.pairsStatsDB.countStats(pair.id.toString()) == 0) {
                            parent.pairsStatsDB.insertStats(pairStats = PairStats(pair.id,
                                pair.nestNo, pair.addedDate, pair.activeEggs!!, pair.hatchedEggs!!,
                                pair.version))
                        }
                        else {
                            if(pair.version > parent.pairsStatsDB.getStats(pair.id).version) {
                                parent.pairsStatsDB.updateStats(pairStats = PairStats(
                                    pair.id, pair.nestNo, pair.addedDate, pair.activeEggs!!,
                                    pair.hatchedEggs!!, pair.version))
                            }
                        }
                    }
                }
            })
        else
            parent.pairsViewModel.getPairs().observe(viewLifecycleOwner, PairsObserver())

        // Reports this screen to Firebase Analytics under the class's simple name, used both as
        // screen name and class name.
        val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(parent)
        analytics.setCurrentScreen(parent, PairsFragment::class.java.simpleName,
            PairsFragment::class.java.simpleName)

        // Opens PairActivity in edit mode (state 2) for the selected pair, passing its id as a
        // string. The result comes back to onActivityResult under the same request code.
        requireView().findViewById<ImageView>(R.id.sheet_edit).setOnClickListener {
            val intent = Intent(parent, PairActivity::class.java)
            intent.putExtra("state", 2)
            intent.putExtra("pairID", selectedPair.id.toString())
            startActivityForResult(intent, 2619)
        }

        requireView().findViewById<ImageView>(R.id.sheet_delete).setOnClickListener {
            val alertDialog: MaterialAlertDialogBuilder =
                MaterialAlertDialogBuilder(requireActivity())
            alertDialog.setTitle(getString(R.string.action_delete))
            alertDialog.setMessage(getString(R.string.are_you_sure_to_delete_it))
            // With a signed-in user and sync on, the pair is only marked and saved, so
            // PairsObserver can delete the cloud copy. Otherwise the local image file and the row
            // are removed at once.
            alertDialog.setPositiveButton(getString(R.string.ok)) { _, _ ->
                if(parent.mAuth.currentUser != null &&
                        parent.pref.getBoolean("sync_state", false)) {
                    // Marked for deletion; removed once the cloud copy is gone
                    selectedPair.state = 3
                    parent.pairsViewModel.updatePair(selectedPair)
                }
                else {
                    if (selectedPair.image != null)
                        File(selectedPair.image).delete()
                    parent.pairsViewModel.deletePair(selectedPair)
                }
                // The sheet collapses whichever branch ran, since the pair it showed is gone or
                // waiting for deletion.
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            }
            alertDialog.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            alertDialog.setIcon(R.drawable.ic_action_delete_dark)
            alertDialog.show()
        }

        // A collapsing sheet shrinks the add button; updateDetailSheet extends it again when a
        // pair is shown.
        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    requireView().findViewById<ExtendedFloatingActionButton>(R.id.fab_add_pair).shrink()
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        // syncFromServer only starts an asynchronous Firestore request, so the spinner is hidden
        // right away rather than when the download ends. Without a signed-in user, or with sync
        // off, nothing is fetched.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).setOnRefreshListener {
            syncFromServer()
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
        }

        // State 1 opens PairActivity for a new pair. No result is requested, so adding a pair
        // never collapses the sheet through onActivityResult.
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fab_add_pair).setOnClickListener {
                val intent = Intent(activity, PairActivity::class.java)
                intent.putExtra("state", 1)
                startActivity(intent)
        }
    }

    /**
     * Sets the activity title to the count, a space and the pair_selected string, for example "3 "
     * followed by that text. A count of zero is shown the same way.
     */
    fun updateTitle(selectedCount: Int) {
        if(selectedCount == 0)
            parent.setTitle("$selectedCount ${getString(R.string.pair_selected)}")
        else
            parent.setTitle("$selectedCount ${getString(R.string.pair_selected)}")
    }

    /**
     * Returns filesDir/Pairs/IMG_<id>_.jpg and creates the folder if needed. For id 7 the file is
     * IMG_7_.jpg, the same name the image has under users/<uid>/pairs in Cloud Storage, so
     * repeated downloads for one pair reuse one file. createNewFile keeps an existing file and
     * returns false, and that result is ignored.
     */
    private fun createImageFile(id: Int): File {
        val imageFileName = "IMG_" + id.toString() + "_.jpg"
        val storageDir = File("${parent.filesDir.path}/" + "Pairs")
        if (!storageDir.exists())
            storageDir.mkdirs()
        val image = File(storageDir, imageFileName)
        image.createNewFile()
        return image
    }

    /**
     * Uploads one pending pair. Without an image, only the document is written. With an image, the
     * file is first stored at users/<uid>/pairs/IMG_<id>_.jpg, its download URL is fetched, and
     * only then is the document written. The row is saved with state 2 only after every step
     * succeeds, so any failure leaves it in state 1.
     */
    private fun syncPair(pair: Pair) {
        if (pair.image == null) {
            // The document id is the pair's id as a string, the same key that CloudSyncListener
            // and the deletion code use.
            FirebaseHelper().pairsCollection.document(pair.id.toString())
                .set(pair).addOnSuccessListener {
                    pair.state = 2
                    parent.pairsViewModel.updatePair(pair)
                }
        } else {
            parent.let {
                val ref = it.mStorage.reference.child("users").child(it.mAuth.currentUser!!.uid)
                    .child("pairs").child("IMG_" + pair.id +
                            "_.jpg").putFile(Uri.parse("file://" + pair.image))
                ref.addOnSuccessListener { snapshot ->
                    snapshot.storage.downloadUrl.addOnSuccessListener { image ->
                        // Upload the remote URL, but keep the local path on the device
                        val localImage = pair.image
                        pair.image = image.toString()
                        FirebaseHelper().pairsCollection.document(pair.id.toString())
                            .set(pair).addOnSuccessListener {
                                // Restoring the path must come before updatePair. If the order
                                // were reversed, the row would store the URL, and code that treats
                                // image as a local file (File.delete, Glide with lastModified)
                                // would get a URL.
                                pair.image = localImage
                                pair.state = 2
                                parent.pairsViewModel.updatePair(pair)
                            }
                    }
                }
            }
        }
    }

    /**
     * Fills the bottom sheet for selectedPair. It builds an HTML description, sets the nest number
     * and the alarm and upload icons, and then loads or clears the photo. The three reminder dates
     * are the first-egg date plus day offsets from preferences, which default to 4, 16 and 26
     * days.
     */
    fun updateDetailSheet() {
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.fab_add_pair).extend()
        val added: Calendar = Calendar.getInstance()
        val activation: Calendar = Calendar.getInstance()
        val hatching: Calendar = Calendar.getInstance()
        val ring: Calendar = Calendar.getInstance()
        added.timeInMillis = selectedPair.addedDate
        activation.timeInMillis = selectedPair.addedDate
        hatching.timeInMillis = selectedPair.addedDate
        ring.timeInMillis = selectedPair.addedDate
        // Calendar.add rolls over month and year ends. With the default offsets and a first egg on
        // 30 January, activation is 3 February, hatching is 15 February and ringing is 25
        // February.
        activation.add(Calendar.DAY_OF_MONTH,
            parent.pref.getInt("notify_activated_after", 4))
        hatching.add(Calendar.DAY_OF_MONTH,
            parent.pref.getInt("notify_hatched_after", 16))
        ring.add(Calendar.DAY_OF_MONTH,
            parent.pref.getInt("notify_wear_ring_after", 26))
        // incubationData is parsed only when incubationState is nonzero. Otherwise map stays empty
        // and is never read, because the nest line below needs the same nonzero state.
        var map: HashMap<String, String> = HashMap()
        if(selectedPair.incubationState != 0) {
            val gson = Gson()
            map = gson.fromJson(selectedPair.incubationData, HashMap::class.java) as HashMap<String, String>
        }
        // "id=" prefixes the id of a stored pigeon
        var description = "<b>${getString(R.string.pair_type)}:</b> ${selectedPair.pairType}<br>" +
                if (selectedPair.father.isNotEmpty())
                    "<b>${getString(R.string.father)}:</b> ${
                        if(selectedPair.father.contains("id="))
                            if(parent.pigeonsDB.findPigeonById(selectedPair.father.substring(3)) != null)
                                parent.pigeonsDB.findPigeonById(selectedPair.father.substring(3))!!.pigeonColor
                            else
                                selectedPair.father.substring(3)
                        else
                            selectedPair.father
                    }<br>"
                else ""
        // Same "id=" handling as for the father: the pigeon id after the prefix is shown as the
        // stored pigeon's colour when found, or as the bare id when not.
        description += if (selectedPair.mother.isNotEmpty())
                                "<b>${getString(R.string.mother)}:</b> ${
                                    if(selectedPair.mother.contains("id="))
                                        if(parent.pigeonsDB.findPigeonById(selectedPair.mother.substring(3)) != null)
                                            parent.pigeonsDB.findPigeonById(selectedPair.mother.substring(3))!!.pigeonColor
                                        else
                                            selectedPair.mother.substring(3)
                                    else
                                        selectedPair.mother
                                }<br>"
                        else ""
        // State 1 labels the nest line with incubate_for and state 2 with incubate_at; any other
        // nonzero state gives an empty label. The nest number comes from the parsed
        // incubationData, and a missing key prints as null.
        description += if(selectedPair.incubationState != 0) {
            "<b>" + when(selectedPair.incubationState) {
                1 -> {
                    getString(R.string.incubate_for)
                }
                2 -> {
                    getString(R.string.incubate_at)
                }
                else -> {
                    ""
                }
            } + " ${getString(R.string.nest_no)}:</b> ${map[
                    "nestNo"]}<br>"
        } else ""
        description += if (selectedPair.loftName.isNotEmpty())
                                "<b>${getString(R.string.loft_name)}:</b> ${
                                    selectedPair.loftName}<br>"
                        else ""
        // Dates print as day/month/year. Calendar.MONTH is zero-based, hence the +1, so 5 March
        // prints with month 3.
        description += "<b>${getString(R.string.sheet_first_egg)}:</b> " +
                        "${added[Calendar.DAY_OF_MONTH]}/" +
                        "${added[Calendar.MONTH] + 1}/" +
                        "${added[Calendar.YEAR]}<br>" +
                        "<b>${getString(R.string.sheet_activation_date)}:</b> " +
                        "${activation[Calendar.DAY_OF_MONTH]}/" +
                        "${activation[Calendar.MONTH] + 1}/" +
                        "${activation[Calendar.YEAR]}<br>" +
                        "<b>${getString(R.string.sheet_hatching_date)}:</b> " +
                        "${hatching[Calendar.DAY_OF_MONTH]}/" +
                        "${hatching[Calendar.MONTH] + 1}/" +
                        "${hatching[Calendar.YEAR]}<br>" +
                        "<b>${getString(R.string.sheet_wear_ring)}:</b> " +
                        "${ring[Calendar.DAY_OF_MONTH]}/" +
                        "${ring[Calendar.MONTH] + 1}/" +
                        "${ring[Calendar.YEAR]}<br>"
        // An egg count is shown once it is recorded. Only null hides the line, so a count of 0 is
        // still listed.
        description += if (selectedPair.activeEggs != null)
            "<b>${getString(R.string.no_active_eggs)}:</b> ${selectedPair.activeEggs}<br>"
        else
            ""
        description += if (selectedPair.hatchedEggs != null)
            "<b>${getString(R.string.no_hatched_eggs)}:</b> ${selectedPair.hatchedEggs}<br>"
        else
            ""
        description += if (selectedPair.notes.isNotEmpty())
            "<b>${getString(R.string.notes)}:</b> ${selectedPair.notes}<br>"
        else
            ""
        // Html.fromHtml turns the <b> labels and <br> breaks into styled, line-broken text for the
        // scrollable description.
        requireView().findViewById<TextView>(R.id.sheet_description).text =
                Html.fromHtml(description)
        requireView().findViewById<TextView>(R.id.sheet_nest_no).text = "${selectedPair.nestNo}"
        // The notify icon means an enabled alarm still lacks its count: activeAlarm without
        // activeEggs, or hatchedAlarm without hatchedEggs, since && binds tighter than ||.
        // Otherwise the icon is alarm_done when hatchedAlarm is set and alarm_on when it is not.
        if (selectedPair.activeAlarm && selectedPair.activeEggs == null ||
                selectedPair.hatchedAlarm && selectedPair.hatchedEggs == null)
            requireView().findViewById<ImageView>(R.id.sheet_alarm_state).setImageResource(R.drawable.ic_action_notify)
        else {
            if (selectedPair.hatchedAlarm)
                requireView().findViewById<ImageView>(R.id.sheet_alarm_state).setImageResource(R.drawable.ic_action_alarm_done)
            else if (!selectedPair.hatchedAlarm)
                requireView().findViewById<ImageView>(R.id.sheet_alarm_state).setImageResource(R.drawable.ic_action_alarm_on)
        }
        // State 0 shows cloud-off, 1 shows pending upload and 2 shows uploaded. Any other state,
        // such as 3, leaves whatever icon the view already had.
        when (selectedPair.state) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.sheet_upload_state).setImageResource(R.drawable.ic_action_cloud_off)
            }
            1-> {
                requireView().findViewById<ImageView>(R.id.sheet_upload_state).setImageResource(R.drawable.ic_action_cloud_upload)
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.sheet_upload_state).setImageResource(R.drawable.ic_action_cloud_done)
            }
        }
        // The file's last-modified time is part of Glide's cache key, so a photo replaced at the
        // same path loads anew instead of coming from cache. Without an image the view is cleared,
        // so the previous pair's photo does not remain.
        if(selectedPair.image != null) {
            val imgPath = selectedPair.image
            val lastModified = File(imgPath).lastModified()
            Glide.with(parent)
                .load(imgPath)
                .apply(RequestOptions().signature(ObjectKey(lastModified)))
                .into(requireView().findViewById<ImageView>(R.id.sheet_image))
        } else Glide.with(parent).clear(requireView().findViewById<ImageView>(R.id.sheet_image))
    }

    /**
     * Applies a full download of the pairs collection. A document with no local row is inserted,
     * and one with a local row replaces it only when its version is newer. For documents with an
     * image field, the photo is downloaded to createImageFile's path first, and the row is written
     * only after that succeeds, with the local path instead of the cloud URL. Every row written
     * here gets state 2, and document ids are parsed with toInt.
     */
    private inner class CloudSyncListener: OnSuccessListener<QuerySnapshot> {
        override fun onSuccess(snapshot: QuerySnapshot?) {
            if(!snapshot!!.isEmpty) {
                for (p in snapshot) {
                    // countById picks between a plain insert and a version-checked update.
                    val count: Int = parent.pairsDB.countById(p.id)
                    if(count == 0) {
                        if(p["image"] == null){
                            parent.pairsViewModel.insertPair(Pair(
                                p.id.toInt(),
                                null,
                                p["activeAlarm"] as Boolean,
                                p["hatchedAlarm"] as Boolean,
                                p["wearingRingAlarm"] as Boolean,
                                (p["incubationState"] as Long).toInt(),
                                p["incubationData"] as String?,
                                (p["nestNo"] as Long).toInt(),
                                p["pairType"] as String,
                                p["father"] as String,
                                p["mother"] as String,
                                p["loftName"] as String,
                                p["addedDate"] as Long,
                                (p["activeEggs"] as Long?)?.toInt(),
                                (p["hatchedEggs"] as Long?)?.toInt(),
                                p["notes"] as String,
                                2,
                                (p["version"] as Long).toInt()
                            ))
                        }
                        else {
                            // The target file is created before the download starts. If the
                            // download fails, no row is inserted for this document.
                            val image = createImageFile(p.id.toInt())
                            val downloadTask = parent.mStorage.reference.child("users")
                                .child(parent.mAuth.currentUser!!.uid)
                                .child("pairs").child("IMG_" + p.id.toInt() +
                                        "_.jpg").getFile(image)
                            downloadTask.addOnSuccessListener {
                                parent.pairsViewModel.insertPair(Pair(
                                    p.id.toInt(),
                                    image.path,
                                    p["activeAlarm"] as Boolean,
                                    p["hatchedAlarm"] as Boolean,
                                    p["wearingRingAlarm"] as Boolean,
                                    (p["incubationState"] as Long).toInt(),
                                    p["incubationData"] as String?,
                                    (p["nestNo"] as Long).toInt(),
                                    p["pairType"] as String,
                                    p["father"] as String,
                                    p["mother"] as String,
                                    p["loftName"] as String,
                                    p["addedDate"] as Long,
                                    (p["activeEggs"] as Long?)?.toInt(),
                                    (p["hatchedEggs"] as Long?)?.toInt(),
                                    p["notes"] as String,
                                    2,
                                    (p["version"] as Long).toInt()
                                ))
                            }
                        }
                    }
                    else {
                        // needUpdate stays false if a cast, the lookup or the comparison throws, so
                        // such a document is skipped. Only a strictly higher remote version
                        // replaces the local row.
                        var needUpdate = false
                        try {
                            if ((p["version"] as Long).toInt() >
                                    parent.pairsDB.findPairById(p.id)!!.version)
                                needUpdate = true
                        } catch (e: Exception) { }
                        if(needUpdate) {
                            if(p["image"] == null) {
                                parent.pairsViewModel.updatePair(Pair(
                                    p.id.toInt(),
                                    null,
                                    p["activeAlarm"] as Boolean,
                                    p["hatchedAlarm"] as Boolean,
                                    p["wearingRingAlarm"] as Boolean,
                                    (p["incubationState"] as Long).toInt(),
                                    p["incubationData"] as String?,
                                    (p["nestNo"] as Long).toInt(),
                                    p["pairType"] as String,
                                    p["father"] as String,
                                    p["mother"] as String,
                                    p["loftName"] as String,
                                    p["addedDate"] as Long,
                                    (p["activeEggs"] as Long?)?.toInt(),
                                    (p["hatchedEggs"] as Long?)?.toInt(),
                                    p["notes"] as String,
                                    2,
                                    (p["version"] as Long).toInt()
                                ))
                            }
                            else {
                                // Same download-then-write order as the insert branch, but the
                                // existing row is updated with the downloaded file's path.
                                val image = createImageFile(p.id.toInt())
                                val downloadTask = parent.mStorage.reference.child("users")
                                    .child(parent.mAuth.currentUser!!.uid)
                                    .child("pairs").child("IMG_" + p.id.toInt() +
                                            "_.jpg").getFile(image)
                                downloadTask.addOnSuccessListener {
                                    parent.pairsViewModel.updatePair(Pair(
                                        p.id.toInt(),
                                        image.path,
                                        p["activeAlarm"] as Boolean,
                                        p["hatchedAlarm"] as Boolean,
                                        p["wearingRingAlarm"] as Boolean,
                                        (p["incubationState"] as Long).toInt(),
                                        p["incubationData"] as String?,
                                        (p["nestNo"] as Long).toInt(),
                                        p["pairType"] as String,
                                        p["father"] as String,
                                        p["mother"] as String,
                                        p["loftName"] as String,
                                        p["addedDate"] as Long,
                                        (p["activeEggs"] as Long?)?.toInt(),
                                        (p["hatchedEggs"] as Long?)?.toInt(),
                                        p["notes"] as String,
                                        2,
                                        (p["version"] as Long).toInt()
                                    ))
                                }
                            }
                        }
                    }
                }
            }
            // This runs even when the cloud snapshot is empty. Each pair listed by getPairsToClear
            // is checked with its own request, and only pairs whose document no longer exists are
            // removed, with their image file.
            for(pair in parent.pairsDB.getPairsToClear()) {
                // Each listed pair costs one document read. A failed read deletes nothing, and an
                // existing document keeps the local pair.
                FirebaseHelper().pairsCollection.document(pair.id.toString()).get()
                    .addOnSuccessListener {
                        if(!it.exists()) {
                            if(pair.image != null)
                                File(pair.image).delete()
                            parent.pairsViewModel.deletePair(pair)
                        }
                    }
            }
        }
    }

    /**
     * Handles every list emission for signed-in users. With sync on, pending pairs are uploaded
     * and marked pairs are deleted from the cloud first; this work runs asynchronously. The
     * displayed list then leaves out marked pairs, while the egg statistics are still brought up
     * to date for every emitted pair, marked ones included.
     */
    private inner class PairsObserver: Observer<List<Pair>> {
        override fun onChanged(pairsList: List<Pair>?) {
            if(parent.pref.getBoolean("sync_state", false) && pairsList != null) {
                for (pair in pairsList) {
                    // 1: waiting for upload, 3: marked for deletion
                    when (pair.state) {
                        1 -> {
                            // Below 50 by countPairs, every waiting pair is uploaded. At or above
                            // 50, only pro users upload, and other pairs stay in state 1.
                            if(parent.pairsDB.countPairs() < 50)
                                syncPair(pair)
                            else if(AppUtils.isProUser(parent))
                                syncPair(pair)
                            continue
                        }
                        3 -> {
                            // A pair without an image only needs its document deleted, and the
                            // local row goes once that succeeds.
                            if (pair.image == null) {
                                FirebaseHelper().pairsCollection.document(
                                    pair.id.toString()
                                ).delete().addOnSuccessListener {
                                    parent.pairsViewModel.deletePair(pair)
                                }
                            }
                            else {
                                // For a pair with an image, the storage object is deleted first,
                                // then the document, then the local file and row, each step only
                                // after the one before succeeds. If the object is already missing
                                // (ERROR_OBJECT_NOT_FOUND), the document deletion still runs, so
                                // an earlier half-finished deletion can complete. Other storage
                                // errors leave the pair in state 3.
                                val ref = parent.mStorage.reference.child("users")
                                    .child(parent.mAuth.currentUser!!.uid)
                                    .child("pairs").child("IMG_" + pair.id +
                                            "_.jpg").delete()
                                ref.addOnSuccessListener {
                                    FirebaseHelper().pairsCollection.document(
                                        pair.id.toString()
                                    ).delete().addOnSuccessListener {
                                        File(pair.image).delete()
                                        parent.pairsViewModel.deletePair(pair)
                                    }
                                }.addOnFailureListener {
                                    if((it as StorageException).errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                                        FirebaseHelper().pairsCollection.document(
                                            pair.id.toString()
                                        ).delete().addOnSuccessListener {
                                            File(pair.image).delete()
                                            parent.pairsViewModel.deletePair(pair)
                                        }
                                    }
                                }
                            }
                            continue
                        }
                        else -> continue
                    }
                }
            }

            // Marked pairs are removed by equality from a copy, so no pair waiting for deletion is
            // shown. With 5 pairs of which 1 is in state 3, 4 reach updateList.
            val pairs: ArrayList<Pair> = ArrayList()
            pairs.addAll(pairsList!!)
            for(pair in pairsList) {
                if(pair.state == 3) pairs.remove(pair)
            }
            updateList(pairs)
            // Same stats rule as the signed-out observer: insert once, then update only on a
            // strictly higher version.
            for (pair in pairsList) {
                if(pair.activeEggs != null && pair.hatchedEggs != null) {
                    if (parent.pairsStatsDB.countStats(pair.id.toString()) == 0) {
                        parent.pairsStatsDB.insertStats(
                            pairStats = PairStats(
                                pair.id, pair.nestNo, pair.addedDate,
                                pair.activeEggs!!, pair.hatchedEggs!!, pair.version
                            )
                        )
                    }
                    else {
                        if(pair.version > parent.pairsStatsDB.getStats(pair.id).version) {
                            parent.pairsStatsDB.updateStats(
                                pairStats = PairStats(
                                    pair.id, pair.nestNo, pair.addedDate, pair.activeEggs!!,
                                    pair.hatchedEggs!!, pair.version
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the pairs into parent.pairList and gives the adapter a list that starts with a null
     * entry for non-pro users with at least two pairs. Adapter positions are then one ahead of
     * pairList: with 3 pairs the adapter list has 4 entries, and pairList[0] sits at position 1.
     */
    private fun updateList(pairs: ArrayList<Pair>) {
        parent.pairList.clear()
        parent.pairList.addAll(pairs)
        val list: ArrayList<Pair?> = ArrayList()
        if(!AppUtils.isProUser(parent) && pairs.size >= 2)
            list.add(null)
        list.addAll(pairs)
        adapter.updatePairs(list, this)
    }

    /**
     * Fetches the whole pairs collection once. Only the success case is handled, by
     * CloudSyncListener, so a failed fetch changes nothing locally.
     */
    private fun syncFromServer() {
        if (parent.mAuth.currentUser != null &&
            parent.pref.getBoolean("sync_state", false)) {
                FirebaseHelper().pairsCollection.get().addOnSuccessListener(CloudSyncListener())
        }
    }

    /**
     * view must be the row's CheckBox, and its new checked state decides whether the pair at that
     * adapter position is added or removed. Removal drops the first equal entry in selectedPairs.
     * selectedCount moves by one either way before updateTitle shows it.
     */
    fun onItemChecked(view: View?, position: Int) {
        val checkbox = view as CheckBox
        if (checkbox.isChecked) {
            selectedPairs.add(adapter.pairs[position]!!)
            selectedCount++
            updateTitle(selectedCount)
        }
        else {
            selectedPairs.remove(adapter.pairs[position])
            selectedCount--
            updateTitle(selectedCount)
        }
    }
}
