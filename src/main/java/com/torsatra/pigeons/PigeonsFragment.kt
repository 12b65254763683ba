/*
 * Shows the user's pigeons in a three-column grid, with a bottom sheet that gives details for one
 * selected pigeon. When the user is signed in and the "sync_state" preference is on, it also keeps
 * the local store in step with a Firestore collection and images in Firebase Storage. MainActivity
 * owns the shared pigeonList, database, view model, auth and storage, and onViewCreated wires them
 * together. A LiveData observer pushes pending changes (state 1 uploads, state 3 deletions) and
 * passes the visible list to the adapter through replacePigeons. Pull-to-refresh runs
 * syncWithCloud, which inserts or updates pigeons from newer cloud documents and removes synced
 * pigeons whose documents are gone. selectedPigeon must be set before updateSheetDetails or any
 * sheet button runs.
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.storage.StorageException
import kotlinx.android.synthetic.main.fragment_pigeons.view.*
import java.io.File

/**
 * Keeps only selection and sheet state in its own fields; the pigeon list itself lives in
 * MainActivity and is mirrored into the adapter.
 */
class PigeonsFragment : Fragment() {

    /**
     * Assigned in onViewCreated and read by most methods here, so none of them may run before the
     * view has been created.
     */
    lateinit var parent: MainActivity
    /**
     * Kept in step with selectedPigeons by onItemChecked, which passes it to updateTitle.
     */
    var selectedCount = 0
    var isSelectionMode = false
    /**
     * Holds the pigeons whose check boxes are ticked. remove() drops the first element equal to
     * the pigeon at the unticked position.
     */
    val selectedPigeons = ArrayList<Pigeon>()
    /**
     * Being lateinit, reading it before assignment throws UninitializedPropertyAccessException, so
     * it must be set before a sheet button is clicked or updateSheetDetails runs.
     */
    lateinit var selectedPigeon: Pigeon
    lateinit var adapter: PigeonsAdapter
    /**
     * Controls the details sheet; it is collapsed after delete, after a successful edit result,
     * and at start.
     */
    lateinit var sheetBehavior: BottomSheetBehavior<View>

    /**
     * Inflates without attaching to the container; the views are then reached through synthetic
     * properties on the returned view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_pigeons, container, false)

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)

        // The cast throws ClassCastException under any other host activity. The fragment is stored
        // on the activity as pigeonsFrag.
        parent = (activity as MainActivity)
        parent.pigeonsFrag = this

        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).title = getString(R.string.my_pigeons)
        // Marks the navigation menu item at index 2 as checked while this screen is shown.
        parent.findViewById<NavigationView>(R.id.nav_view).menu.getItem(2).isChecked = true
        parent.invalidateOptionsMenu()


        v.list.setHasFixedSize(false)
        v.list.layoutManager = GridLayoutManager(parent, 3)
        // The adapter starts from the activity's shared list; later lists reach it only through
        // replacePigeons.
        adapter = PigeonsAdapter(parent.pigeonList, this)
        v.list.adapter = adapter

        // This visibility is decided once, from the initial list; replacePigeons does not change
        // it.
        if (adapter.pigeons.isEmpty()) {
            v.no_pigeons.visibility = View.VISIBLE
        } else {
            v.no_pigeons.visibility = View.GONE
        }

        sheetBehavior = BottomSheetBehavior.from(v.sheet_pigeon)

        // Lets the description text scroll inside its view when it is longer than the view.
        v.sheet_description.movementMethod = ScrollingMovementMethod()

        // The 100 threshold matches the count checked before uploads in the observer below.
        if (parent.pref.getBoolean("sync_state", false) && parent.pigeonList.size >= 100) {
            v.warning.visibility = View.VISIBLE
        } else {
            v.warning.visibility = View.GONE
        }


        // the details sheet starts collapsed
        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED


        // Signed-out users observe getPigeonsLive and see every pigeon as emitted. Signed-in users
        // observe getPigeons, where sync work runs first. Both observers are tied to
        // viewLifecycleOwner, so they stop when the view is destroyed.
        if (parent.mAuth.currentUser == null) {

            parent.pigeonsViewModel.getPigeonsLive().observe(viewLifecycleOwner, Observer { pigeons ->
                replacePigeons(pigeons)
            })

        } else {

            // Each emission rescans the whole list, so a pigeon that is still in state 1 or 3
            // after a failed call is handled again on the next emission.
            parent.pigeonsViewModel.getPigeons().observe(viewLifecycleOwner, Observer { pigeons ->
                // push pending local changes to the cloud
                if (parent.pref.getBoolean("sync_state", false) && pigeons != null) {
                    for (pigeon in pigeons) {

                        if (pigeon.state == 1) {
                            // At countPigeons() of 100 or more, a pigeon is uploaded only while
                            // online. Below 100 it is uploaded without an online check.
                            if (parent.pigeonsDB.countPigeons() >= 100) {
                                if (AppUtils.isNetworkConnected(parent)) uploadPigeon(pigeon)
                            } else {
                                uploadPigeon(pigeon)
                            }
                        } else if (pigeon.state == 3) {

                            // Without an image, only the Firestore document is deleted. The local
                            // row is removed only after that succeeds, so on failure it stays in
                            // state 3.
                            if (pigeon.image == null) {
                                FirebaseHelper().pigeonsCollection.document(pigeon.id.toString()).delete().addOnSuccessListener {
                                    parent.pigeonsViewModel.deletePigeon(pigeon)
                                }
                            } else {
                                // The image path users/<uid>/pigeons/IMG_<id>_.jpg is the same one
                                // that uploadPigeon writes and syncWithCloud reads. For id 12 the
                                // file name is IMG_12_.jpg.
                                val imageRef = parent.mStorage.reference.child("users").child(parent.mAuth.currentUser!!.uid).child("pigeons").child("IMG_${pigeon.id}_.jpg")
                                // Order matters: the Storage image is deleted first, then the
                                // document, then the local file and row. A failed step stops the
                                // later ones.
                                imageRef.delete().addOnSuccessListener {
                                    FirebaseHelper().pigeonsCollection.document(pigeon.id.toString()).delete().addOnSuccessListener {
                                        File(pigeon.image).delete()
                                        parent.pigeonsViewModel.deletePigeon(pigeon)
                                    }
                                }.addOnFailureListener {
                                    // A missing Storage object is treated as already deleted, so
                                    // document removal goes ahead. Any other storage error leaves
                                    // the pigeon in state 3. The cast assumes the failure is a
                                    // StorageException.
                                    if ((it as StorageException).errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                                        FirebaseHelper().pigeonsCollection.document(pigeon.id.toString()).delete().addOnSuccessListener {
                                            File(pigeon.image).delete()
                                            parent.pigeonsViewModel.deletePigeon(pigeon)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // pigeons marked as deleted are not shown
                val newList = ArrayList<Pigeon>()
                // Works on a copy so that the emitted list is left as it is while state 3 entries
                // are dropped.
                newList.addAll(pigeons)
                for (p in pigeons) {
                    if (p.state == 3) {
                        newList.remove(p)
                    }
                }
                replacePigeons(newList)
            })
        }

        val firebaseAnalytics = FirebaseAnalytics.getInstance(parent)
        // Reports this screen to Analytics under the fragment's class name.
        firebaseAnalytics.setCurrentScreen(parent, PigeonsFragment::class.java.simpleName, PigeonsFragment::class.java.simpleName)

        // Opens PigeonActivity with state 2 and the selected id as a string. Request code 3619 is
        // what onActivityResult checks before collapsing the sheet.
        v.sheet_edit.setOnClickListener {
            val intent = Intent(parent, PigeonActivity::class.java)
            intent.putExtra("state", 2)
            intent.putExtra("pigeonID", selectedPigeon.id.toString())
            startActivityForResult(intent, 3619)
        }

        // Passes the selected pigeon's id, as a string, to FamilyActivity.
        v.sheet_family.setOnClickListener {
            val intent = Intent(parent, FamilyActivity::class.java)
            intent.putExtra("pigeonID", selectedPigeon.id.toString())
            startActivity(intent)
        }

        // Signed-in users with sync on get a soft delete: state 3 is saved and the observer later
        // removes the cloud copy and the row. Otherwise the local image file and the row are
        // deleted at once.
        v.sheet_delete.setOnClickListener {
            MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(getString(R.string.action_delete))
                    .setMessage(getString(R.string.are_you_sure_to_delete_it))
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        if (parent.mAuth.currentUser != null && parent.pref.getBoolean("sync_state", false)) {
                            selectedPigeon.state = 3
                            parent.pigeonsViewModel.updatePigeon(selectedPigeon)
                        } else {
                            if (selectedPigeon.image != null) File(selectedPigeon.image).delete()
                            parent.pigeonsViewModel.deletePigeon(selectedPigeon)
                        }
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                    .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                    .setIcon(R.drawable.ic_action_delete_dark)
                    .show()
        }

        sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            // Slide progress is ignored; only state changes matter here.
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Paired with the hide() call in updateSheetDetails.
                    v.fab_add_pigeon.show()
                }
            }

        })

        // The spinner is stopped right away because the sync calls finish asynchronously. It does
        // not track when they complete.
        v.swipe_refresh.setOnRefreshListener {
            syncWithCloud()
            v.swipe_refresh.setRefreshing(false)
        }

        // Opens PigeonActivity with state 1 and no pigeon id.
        v.fab_add_pigeon.setOnClickListener {
            val intent = Intent(activity, PigeonActivity::class.java)
            intent.putExtra("state", 1)
            startActivity(intent)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Does nothing unless a user is signed in and "sync_state" is on. It fetches the whole
     * collection once and reconciles it with the local database.
     */
    private fun syncWithCloud() {

        if (parent.mAuth.currentUser != null) {

            if (parent.pref.getBoolean("sync_state", false)) {

                FirebaseHelper().pigeonsCollection.get().addOnSuccessListener { query ->
                    if (!query.isEmpty) {
                        // Each document id is taken as the pigeon id.
                        for (dc in query) {
                            val remoteID = dc.id

                            // Document ids are used both as numeric pigeon ids (toInt) and as the
                            // key for countById, so they must be integer strings or toInt
                            // throws.
                            if (parent.pigeonsDB.countById(remoteID) == 0) {

                                // birthYear, gender, status and version must be stored as numbers
                                // (Long), and pigeonType, pigeonColor, loftName and notes as
                                // strings, or these casts throw. Pigeons taken from the cloud are
                                // stored with state 2.
                                if (dc.get("image") == null) {
                                    parent.pigeonsViewModel.insertPigeon(
                                            Pigeon(remoteID.toInt(),
                                                    dc.getString("ringId"),
                                                    (dc.get("birthYear") as Long).toInt(),
                                                    null,
                                                    dc.get("pigeonType") as String,
                                                    dc.get("pigeonColor") as String,
                                                    dc.getString("father"),
                                                    dc.getString("mother"),
                                                    dc.get("loftName") as String,
                                                    (dc.get("gender") as Long).toInt(),
                                                    (dc.get("status") as Long).toInt(),
                                                    dc.get("notes") as String,
                                                    2,
                                                    (dc.get("version") as Long).toInt()
                                            )
                                    )
                                } else {
                                    // createImageFile makes an empty file first, and getFile
                                    // downloads into it. The row is inserted only after the
                                    // download succeeds, so a failed download leaves an empty file
                                    // and no row.
                                    val offlineImgFile = createImageFile(remoteID.toInt())
                                    val offlineImgRef = parent.mStorage.reference.child("users").child(parent.mAuth.currentUser!!.uid).child("pigeons").child("IMG_${remoteID.toInt()}_.jpg")

                                    offlineImgRef.getFile(offlineImgFile).addOnSuccessListener {
                                        parent.pigeonsViewModel.insertPigeon(
                                                Pigeon(remoteID.toInt(),
                                                        dc.getString("ringId"),
                                                        (dc.get("birthYear") as Long).toInt(),
                                                        offlineImgFile.path,
                                                        dc.get("pigeonType") as String,
                                                        dc.get("pigeonColor") as String,
                                                        dc.getString("father"),
                                                        dc.getString("mother"),
                                                        dc.get("loftName") as String,
                                                        (dc.get("gender") as Long).toInt(),
                                                        (dc.get("status") as Long).toInt(),
                                                        dc.get("notes") as String,
                                                        2,
                                                        (dc.get("version") as Long).toInt()
                                                )
                                        )
                                    }
                                }
                            } else {
                                // the pigeon already exists locally: refresh it only if the cloud copy is newer

                                var needUpdate = false
                                // Compares version numbers: a remote version of 5 against a local
                                // 4 triggers an update, while equal or lower remote versions leave
                                // the local copy alone.
                                try {
                                    val remoteVersionCode = (dc.get("version") as Long).toInt()
                                    val localPigeonToSync = parent.pigeonsDB.findPigeonById(remoteID)
                                    if (localPigeonToSync != null) {
                                        if (remoteVersionCode > localPigeonToSync.version) {
                                            needUpdate = true
                                        }
                                    }
                                } catch (e: Exception) {
                                    // a missing or malformed version leaves the local pigeon as it is
                                }

                                // Uses the same field mapping as the insert path, but goes through
                                // updatePigeon.
                                if (needUpdate) {
                                    if (dc.get("image") == null) {
                                        parent.pigeonsViewModel.updatePigeon(
                                                Pigeon(remoteID.toInt(),
                                                        dc.getString("ringId"),
                                                        (dc.get("birthYear") as Long).toInt(),
                                                        null,
                                                        dc.get("pigeonType") as String,
                                                        dc.get("pigeonColor") as String,
                                                        dc.getString("father"),
                                                        dc.getString("mother"),
                                                        dc.get("loftName") as String,
                                                        (dc.get("gender") as Long).toInt(),
                                                        (dc.get("status") as Long).toInt(),
                                                        dc.get("notes") as String,
                                                        2,
                                                        (dc.get("version") as Long).toInt()
                                                )
                                        )
                                    } else {
                                        // Downloads into the same IMG_<id>_.jpg file, which
                                        // createImageFile reuses if it already exists, before
                                        // updating the row.
                                        val offlineImgFile = createImageFile(remoteID.toInt())
                                        val offlineImgRef = parent.mStorage.reference.child("users").child(parent.mAuth.currentUser!!.uid).child("pigeons").child("IMG_${remoteID.toInt()}_.jpg")

                                        offlineImgRef.getFile(offlineImgFile).addOnSuccessListener {
                                            parent.pigeonsViewModel.updatePigeon(
                                                    Pigeon(remoteID.toInt(),
                                                            dc.getString("ringId"),
                                                            (dc.get("birthYear") as Long).toInt(),
                                                            offlineImgFile.path,
                                                            dc.get("pigeonType") as String,
                                                            dc.get("pigeonColor") as String,
                                                            dc.getString("father"),
                                                            dc.getString("mother"),
                                                            dc.get("loftName") as String,
                                                            (dc.get("gender") as Long).toInt(),
                                                            (dc.get("status") as Long).toInt(),
                                                            dc.get("notes") as String,
                                                            2,
                                                            (dc.get("version") as Long).toInt()
                                                    )
                                            )
                                        }
                                    }
                                }

                            }
                        }
                    }

                    // local pigeons that no longer exist in the cloud are removed
                    val offlinePigeons = parent.pigeonsDB.getSyncedPigeons()
                    // Each synced local pigeon is checked with its own document lookup. If the
                    // document does not exist, the local image file and the row are deleted.
                    for (p in offlinePigeons) {
                        FirebaseHelper().pigeonsCollection.document(p.id.toString()).get().addOnSuccessListener {
                            if (!it.exists()) {
                                if (p.image != null) File(p.image).delete()
                                parent.pigeonsViewModel.deletePigeon(p)
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * In both paths, state becomes 2 only after the Firestore write succeeds. Any failure leaves
     * state 1, so the observer tries again on a later emission.
     */
    private fun uploadPigeon(pigeon: Pigeon) {
        if (pigeon.image == null) {
            FirebaseHelper().pigeonsCollection.document(pigeon.id.toString()).set(pigeon).addOnSuccessListener {
                pigeon.state = 2
                parent.pigeonsViewModel.updatePigeon(pigeon)
            }
        } else {
            val onlineImageRef = parent.mStorage.reference.child("users").child(parent.mAuth.currentUser!!.uid).child("pigeons").child("IMG_" + pigeon.id + "_.jpg")
            onlineImageRef.putFile(Uri.parse("file://" + pigeon.image)).addOnSuccessListener {
                it.storage.downloadUrl.addOnSuccessListener { uri ->
                    val offlineImage = pigeon.image
                    // Swaps in the download URL so that set() writes it to Firestore; the local
                    // path is kept aside and restored on the same object afterwards.
                    pigeon.image = uri.toString()

                    FirebaseHelper().pigeonsCollection.document(pigeon.id.toString()).set(pigeon).addOnSuccessListener {
                        // the local copy keeps the path of the image on the device
                        pigeon.image = offlineImage
                        pigeon.state = 2
                        parent.pigeonsViewModel.updatePigeon(pigeon)
                    }
                }
            }
        }
    }

    /**
     * Returns filesDir/Pigeons/IMG_<id>_.jpg and creates the folder if needed. createNewFile
     * returns false without error when the file already exists, so an existing file is reused.
     */
    private fun createImageFile(imageName: Int): File {
        val imageFileName = "IMG_${imageName}_.jpg"
        val imagesPath = File(parent.filesDir.path + "/" + "Pigeons")
        if (!imagesPath.exists()) {
            imagesPath.mkdirs()
        }
        val image = File(imagesPath, imageFileName)
        image.createNewFile()
        return image
    }


    /**
     * Sets the activity title to the count followed by the pigeons_selected string, for example "3
     * " plus that text for three selections.
     */
    fun updateTitle(selected: Int) {
        if (selected == 0) {
            parent.title = "0 " + getString(R.string.pigeons_selected)
        } else {
            parent.title = "$selected " + getString(R.string.pigeons_selected)
        }
    }


    /**
     * Changes the shared list in place, so the activity keeps the same list object. The adapter
     * gets its own ArrayList copy.
     */
    private fun replacePigeons(pigeons: List<Pigeon>) {
        parent.pigeonList.clear()
        parent.pigeonList.addAll(pigeons)
        adapter.updatePigeons(ArrayList(pigeons), this)
    }


    /**
     * The view must be a CheckBox, and its isChecked is read as it is after the toggle. position
     * indexes adapter.pigeons.
     */
    fun onItemChecked(view: View?, position: Int) {
        if ((view as CheckBox).isChecked) {
            selectedPigeons.add(adapter.pigeons[position])
            selectedCount++
            updateTitle(selectedCount)
        } else {
            selectedPigeons.remove(adapter.pigeons[position])
            selectedCount--
            updateTitle(selectedCount)
        }
    }


    /**
     * Builds an HTML description of selectedPigeon, sets the sync icon and loads the image. It
     * hides the add button, which the collapse callback shows again.
     */
    fun updateSheetDetails() {
        val pigeon = selectedPigeon
        requireView().fab_add_pigeon.hide()

        var desc = "<b>" + getString(R.string.ring_id) + ":</b> " + pigeon.ringId + "<br>" +
                "<b>" + getString(R.string.birth_year) + ":</b> " + pigeon.birthYear + "<br>" +
                "<b>" + getString(R.string.pigeon_type) + ":</b> " + pigeon.pigeonType + "<br>" +
                "<b>" + getString(R.string.pigeon_color) + ":</b> " + pigeon.pigeonColor + "<br>" +

                (if (pigeon.father != null) {
                    // A parent reference has the form "id=<pigeon id>", and substring(3) drops the
                    // "id=" prefix, so "id=123" becomes "123". It shows the referenced pigeon's
                    // pigeonColor, or the bare id if no match is found. Other text is shown as
                    // entered.
                    val fatherText = pigeon.father as String
                    "<b>" + getString(R.string.father) + ":</b> " + (if (fatherText.contains("id=")) parent.pigeonsDB.findPigeonById(fatherText.substring(3))?.pigeonColor ?: fatherText.substring(3) else fatherText) + "<br>"
                } else { "" }) +

                (if (pigeon.mother != null) {
                    // Follows the same "id=" rule as the father line above.
                    val motherText = pigeon.mother as String
                    "<b>" + getString(R.string.mother) + ":</b> " + (if (motherText.contains("id=")) parent.pigeonsDB.findPigeonById(motherText.substring(3))?.pigeonColor ?: motherText.substring(3) else motherText) + "<br>"
                } else { "" }) +

                (if (pigeon.loftName.isNotEmpty()) "<b>" + getString(R.string.loft_name) + ":</b> " + pigeon.loftName + "<br>" else "") +

                (if (pigeon.notes.isNotEmpty()) "<b>" + getString(R.string.notes) + ":</b> " + pigeon.notes + "<br>" else "") +

                "<b>" + getString(R.string.gender) + ":</b> " + when (pigeon.gender) {
            // A gender of 1 or 2 picks the array entry at that index, and any other value picks
            // index 0.
            1 -> resources.getStringArray(R.array.gender_array)[1]
            2 -> resources.getStringArray(R.array.gender_array)[2]
            else -> resources.getStringArray(R.array.gender_array)[0]
        } + "<br>" + "<b>" + getString(R.string.status) + ":</b> " + when (pigeon.status) {
            // Status 1 and 2 map to their strings, and every other value shows as alive.
            1 -> getString(R.string.dead)
            2 -> getString(R.string.sold)
            else -> getString(R.string.alive)
        } + "<br>"

        // Turns the bold and line-break tags built above into styled text.
        requireView().sheet_description.text = Html.fromHtml(desc)

        // Only states 0, 1 and 2 set an icon. Any other value, such as 3, leaves the icon from the
        // previous pigeon.
        when (pigeon.state) {
            0 -> requireView().sheet_upload_state.setImageResource(R.drawable.ic_action_cloud_off)
            1 -> requireView().sheet_upload_state.setImageResource(R.drawable.ic_action_cloud_upload)
            2 -> requireView().sheet_upload_state.setImageResource(R.drawable.ic_action_cloud_done)
        }

        if (pigeon.image != null) {
            // The signature is the file's last-modified time, so Glide loads again rather than
            // serving a cached image when sync rewrites the same path.
            Glide.with(parent).load(pigeon.image).apply(RequestOptions().signature(ObjectKey(File(pigeon.image).lastModified())))
                    .into(requireView().sheet_image)
        } else Glide.with(parent).clear(requireView().sheet_image)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Collapses the sheet only when the edit launched with request code 3619 returns
        // RESULT_OK.
        if (requestCode == 3619 && resultCode == Activity.RESULT_OK) {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

}
