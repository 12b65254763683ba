/*
 * Lets a signed-in user fill in a store ad (title, description, price, phone, type and up to ten
 * photos) and publish it to Firebase. When the view is created, checkAvailability reads the user
 * document and Remote Config. From those it either reveals the form or fills a shared warning
 * panel, and when no city is stored it first runs fetchLocation, which then calls
 * checkAvailability again. Picked photos are re-encoded as JPEGs in the cache "ads" folder, and
 * their file URIs go into imageUris, the same list PreviewAdapter shows and removes from. Sharing
 * validates the fields and checks the user's ad count, then uploadImages sends each file to
 * Storage, collects the download URLs and writes one Firestore document.
 */
package com.torsatra.pigeons

import com.asksira.bsimagepicker.BSImagePicker
import com.firebase.ui.auth.AuthUI
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import es.dmoral.toasty.Toasty
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.hbb20.CountryCodePicker
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar
import java.util.Currency
import java.util.Locale
import java.util.Random

/**
 * Acts as the image picker's listener: onMultiImageSelected receives the chosen images and
 * loadImage draws the picker's thumbnails.
 */
class AddAdFragment : Fragment(), BSImagePicker.OnMultiImageSelectedListener, BSImagePicker.ImageLoaderDelegate{

    /**
     * Assigned in onViewCreated, so every other member except the view inflation relies on that
     * having run first.
     */
    lateinit var parent : MainActivity
    /**
     * setLoadingDialog and fetchLocation share this one dialog; each hides whatever the last show
     * created, and hiding before any show throws because the lateinit is still unset.
     */
    private lateinit var dialog: AlertDialog
    /**
     * File URIs of the cached JPEGs, capped at 10 by onMultiImageSelected. PreviewAdapter gets
     * this same list instance, so a removal in the preview list changes the images that will be
     * uploaded.
     */
    private val imageUris : ArrayList<Uri> = ArrayList()
    private val storage = FirebaseStorage.getInstance()
    /**
     * Filled from Remote Config in checkAvailability; the names feed the type spinner and the id
     * at the spinner's selected position is stored as the ad's type.
     */
    private val adTypeIds = ArrayList<Int>()
    private val adTypeNames = ArrayList<String>()

    /**
     * Built in onViewCreated but only attached to the preview RecyclerView once images have been
     * picked.
     */
    lateinit var adapter : PreviewAdapter

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Removes every JPEG written by createImageFile. Any exception is swallowed so that
            // destroying the fragment never fails on cleanup.
            File("${parent.cacheDir.path}/ads").deleteRecursively()
        }catch (e: Exception){}
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_ad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        parent = activity as MainActivity
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).title = getString(R.string.add_ad)
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()
        parent.findViewById<NavigationView>(R.id.nav_view).menu.getItem(8).isChecked = true

        // Links the phone field to the country picker, so that fullNumberWithPlus read at upload
        // joins the chosen country code with the typed digits.
        requireView().findViewById<CountryCodePicker>(R.id.ccp)
            .registerCarrierNumberEditText(requireView().findViewById<TextInputEditText>(R.id.ad_phone_no))

        adapter =  PreviewAdapter(imageUris, this)

        // The currency shown, and later stored with the ad, is the one Java's Currency maps to
        // country code EG, whatever the device locale is.
        requireView().findViewById<TextView>(R.id.ad_currency).text =
            Currency.getInstance(Locale("", "EG")).currencyCode

        // The form itself is revealed only on the success paths inside checkAvailability; every
        // other outcome shows the warning panel instead.
        checkAvailability()

        val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(parent)
        firebaseAnalytics.setCurrentScreen(parent, AddAdFragment::class.java.simpleName, AddAdFragment::class.java.simpleName)

        requireView().findViewById<TextInputEditText>(R.id.ad_description).setOnTouchListener { v, event ->
            // Handle ScrollView and EditText 'scrolling'
            if (v.id == R.id.ad_description) {
                // Assumes the description field sits somewhere inside a ScrollView, climbing
                // ancestors until it finds one.
                var viewParent: ViewParent = v.parent
                while (viewParent !is ScrollView) {
                    viewParent = viewParent.parent
                }
                // Stops the ScrollView from taking the gesture so the multi-line field can scroll
                // its own text; ACTION_UP hands scrolling back to the page.
                viewParent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> {
                        viewParent.requestDisallowInterceptTouchEvent(false)
                        if(!requireView().findViewById<TextInputEditText>(R.id.ad_description).isFocused) {
                            requireView().findViewById<TextInputEditText>(R.id.ad_description).requestFocus()
                        }
                    }
                }
            }
            // Returning false lets the text field still handle the touch itself (cursor placement,
            // selection).
            false
        }

        requireView().findViewById<ImageView>(R.id.add_image).setOnClickListener {
            launchImagePicker()
        }

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.share_ad).setOnClickListener {
            // Checks stop at the first failure in the order title, description, price, phone,
            // images. For example, with both title and price empty, only the title shows an error.
            if(requireView().findViewById<TextInputEditText>(R.id.ad_title).text.toString().isEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.ad_title).error =
                    getString(R.string.please_enter_value)
            } else
            if(requireView().findViewById<TextInputEditText>(R.id.ad_description).text.toString().isEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.ad_description).error =
                    getString(R.string.please_enter_value)
            } else
            if(requireView().findViewById<TextInputEditText>(R.id.ad_price).text.toString().isEmpty()) {
                requireView().findViewById<TextInputEditText>(R.id.ad_price).error =
                    getString(R.string.please_enter_value)
            } else
            if(!AppUtils.isPhoneNumber(requireView().findViewById<TextInputEditText>(R.id.ad_phone_no).text.toString())) {
                requireView().findViewById<TextInputEditText>(R.id.ad_phone_no).error =
                    getString(R.string.invalid_phone_no)
            } else
            if (imageUris.isEmpty()) {
                Toasty.warning(parent, getString(R.string.please_add_image_at_least), Toast.LENGTH_SHORT).show()
            }else {
                if(AppUtils.isNetworkConnected(parent)) {
                    // Counts the ads this user already has in "store". With 0 to 4 the upload
                    // starts. With 5 or more, only a pro user continues, and anyone else gets a
                    // dialog that leads to the pro screen.
                    parent.fireStore.collection("store")
                        .whereEqualTo("userUid", parent.mAuth.currentUser?.uid).get()
                        .addOnSuccessListener {
                            if (it.documents.size < 5)
                                uploadImages()
                            else
                                if (AppUtils.isProUser(parent)) {
                                    uploadImages()
                                } else {
                                    MaterialAlertDialogBuilder(parent)
                                        .setTitle(getString(R.string.warning))
                                        .setMessage(getString(R.string.ads_limit))
                                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                                            parent.findNavController(R.id.nav_host).navigate(R.id.nav_pro)
                                        }
                                        .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                                        .setIcon(R.drawable.ic_action_pro)
                                        .show()
                                }
                        }
                }else{
                    Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.snack_root), getString(R.string.connection_error), Snackbar.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Decides what the screen shows: no network or a failed user read gives the connection error,
     * no signed-in user gives the login prompt, and a non-null isAdBlocked gives the block date. A
     * null or missing isAdBlocked goes on to the Remote Config checks.
     */
    private fun checkAvailability(){
        if (AppUtils.isNetworkConnected(parent)) {
        if(parent.mAuth.currentUser != null) {
            FirebaseHelper().userDocument.get().addOnSuccessListener { result ->
                if (result.contains("isAdBlocked")) {
                    if (result.get("isAdBlocked") == null) {
                            // The complete listener fires even when the fetch fails, so the values
                            // read below are whatever config is currently active.
                            parent.mRemoteConfig.fetchAndActivate().addOnCompleteListener {
                                // Element 0 holds a comma-separated value list per feature key,
                                // and element 1 holds the text shown when that feature is
                                // unavailable.
                                val availability = JSONArray(parent.mRemoteConfig.getString("availability"))

                                val activeAvailabilityObject = availability.getJSONObject(0)
                                val updateAvailabilityObject = availability.getJSONObject(1)

                                // Warns and stops when the list lacks "40" and its last entry
                                // exceeds 40. "38,41" warns, "39" and "40,41" pass. A non-numeric
                                // last entry makes toInt throw.
                                if(!activeAvailabilityObject.getString("add_ad").split(",").contains("40") &&
                                    activeAvailabilityObject.getString("add_ad").split(",").last().toInt() > 40) {
                                    showWarningText(updateAvailabilityObject.getString("add_ad"))
                                    return@addOnCompleteListener
                                }

                                // With a stored city the form is set up; without one,
                                // fetchLocation stores a location and runs this check again.
                                if (parent.pref.contains("city_v2")) {
                                    requireView().findViewById<LinearLayout>(R.id.warn_root).visibility = View.INVISIBLE
                                    val adTypesArray = JSONArray(parent.mRemoteConfig.getString("store_ads_types"))
                                    // The ids and names are appended in step, so index i in one
                                    // list matches index i in the other. They are emptied first,
                                    // as this runs again when the view is recreated.
                                    adTypeIds.clear()
                                    adTypeNames.clear()
                                    for (i in 0 until adTypesArray.length()){
                                        adTypeIds.add(adTypesArray.getJSONObject(i).getInt("id"))
                                        adTypeNames.add(adTypesArray.getJSONObject(i).getString("name"))
                                    }

                                    // The adapter wraps adTypeNames itself, so spinner position i
                                    // matches adTypeIds[i].
                                    val typesAdapter: ArrayAdapter<String> =
                                        ArrayAdapter<String>(
                                            parent, android.R.layout.simple_list_item_1,
                                            adTypeNames
                                        )
                                    requireView().findViewById<Spinner>(R.id.ad_types).adapter = typesAdapter

                                    // Revealing the form is the last step, after the spinner has
                                    // its types.
                                    requireView().findViewById<ScrollView>(R.id.add_ad_root).visibility = View.VISIBLE
                                } else {
                                    fetchLocation(true)
                                }
                            }
                    } else {
                        // Timestamp.seconds is turned into milliseconds for Calendar, e.g. 86400
                        // seconds becomes 86400000.
                        showBlockedDate((result.get("isAdBlocked") as Timestamp).seconds * 1000)
                    }
                }
                else{
                    // The field is absent here; the same Remote Config checks and form setup as
                    // the null case follow.
                    parent.mRemoteConfig.fetchAndActivate().addOnCompleteListener {
                        val availability = JSONArray(parent.mRemoteConfig.getString("availability"))

                        val activeAvailabilityObject = availability.getJSONObject(0)
                        val updateAvailabilityObject = availability.getJSONObject(1)

                        if(!activeAvailabilityObject.getString("add_ad").split(",").contains("40") &&
                            activeAvailabilityObject.getString("add_ad").split(",").last().toInt() > 40) {
                            showWarningText(updateAvailabilityObject.getString("add_ad"))
                            return@addOnCompleteListener
                        }

                        // As above: without a stored city the location is fetched first.
                        if (!parent.pref.contains("city_v2")) {
                            fetchLocation(true)
                            return@addOnCompleteListener
                        }

                        requireView().findViewById<LinearLayout>(R.id.warn_root).visibility = View.INVISIBLE
                        val adTypesArray = JSONArray(parent.mRemoteConfig.getString("store_ads_types"))
                        adTypeIds.clear()
                        adTypeNames.clear()
                        for (i in 0 until adTypesArray.length()){
                            adTypeIds.add(adTypesArray.getJSONObject(i).getInt("id"))
                            adTypeNames.add(adTypesArray.getJSONObject(i).getString("name"))
                        }

                        val typesAdapter: ArrayAdapter<String> =
                            ArrayAdapter<String>(
                                parent, android.R.layout.simple_list_item_1,
                                adTypeNames
                            )
                        requireView().findViewById<Spinner>(R.id.ad_types).adapter = typesAdapter

                        requireView().findViewById<ScrollView>(R.id.add_ad_root).visibility = View.VISIBLE
                    }
                }
            }.addOnFailureListener {
                showConnectionError()
            }
        }else{
            showLoginPrompt()
        }
        }else{
            showConnectionError()
        }
    }

    /**
     * Every show* method first checks that the warning panel can be found, so callbacks arriving
     * after the view is gone do nothing.
     */
    private fun showConnectionError(){
        if (view?.findViewById<LinearLayout>(R.id.warn_root) != null) {
            requireView().findViewById<ScrollView>(R.id.add_ad_root).visibility = View.INVISIBLE

            requireView().findViewById<LinearLayout>(R.id.warn_root).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.warn_image)
                .setImageResource(R.drawable.ic_action_no_connection)
            requireView().findViewById<TextView>(R.id.warn_text).text =
                getString(R.string.connection_error)
            requireView().findViewById<Button>(R.id.retry).text =
                getString(R.string.try_again)
            requireView().findViewById<Button>(R.id.retry).setOnClickListener {
                checkAvailability()
            }
        }
    }

    /**
     * The retry button is hidden, leaving only the config-supplied text and icon.
     */
    private fun showWarningText(text : String){
        if (view?.findViewById<LinearLayout>(R.id.warn_root) != null) {
            requireView().findViewById<ScrollView>(R.id.add_ad_root).visibility = View.INVISIBLE

            requireView().findViewById<LinearLayout>(R.id.warn_root).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.warn_image)
                .setImageResource(R.drawable.ic_action_password)
            requireView().findViewById<Button>(R.id.retry).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.warn_text).text = text
        }
    }

    /**
     * Shows the block end date as day/month/year in the device's time zone; MONTH is zero-based,
     * so March (2) prints as 3.
     */
    private fun showBlockedDate(time: Long){
        if (view?.findViewById<LinearLayout>(R.id.warn_root) != null) {
            requireView().findViewById<ScrollView>(R.id.add_ad_root).visibility = View.INVISIBLE

            requireView().findViewById<LinearLayout>(R.id.warn_root).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.warn_image)
                .setImageResource(R.drawable.ic_action_password)
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time
            requireView().findViewById<TextView>(R.id.warn_text).text =
                getString(R.string.add_ad_blocked) + "${calendar.get(Calendar.DAY_OF_MONTH)}/${(calendar.get(
                            Calendar.MONTH) + 1)}/${calendar.get(Calendar.YEAR)}"
            requireView().findViewById<Button>(R.id.retry).text =
                getString(R.string.send_feedback)
            // The button becomes a link to the user's feedback list instead of a retry.
            requireView().findViewById<Button>(R.id.retry).setOnClickListener {
                requireView().findNavController().navigate(R.id.nav_my_feedbacks)
            }
        }
    }

    /**
     * Offers the FirebaseUI sign-in screen with the email provider only and Smart Lock turned off.
     */
    private fun showLoginPrompt(){
        if (view?.findViewById<LinearLayout>(R.id.warn_root) != null) {
            requireView().findViewById<ScrollView>(R.id.add_ad_root).visibility = View.INVISIBLE

            requireView().findViewById<LinearLayout>(R.id.warn_root).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.warn_image)
                .setImageResource(R.drawable.ic_action_person)
            requireView().findViewById<TextView>(R.id.warn_text).text =
                getString(R.string.please_login)
            requireView().findViewById<Button>(R.id.retry).text =
                getString(R.string.login)
            requireView().findViewById<Button>(R.id.retry).setOnClickListener {
                // Open the sign-in screen
                val signInBuilder = AuthUI.getInstance().createSignInIntentBuilder()
                signInBuilder.setAvailableProviders(arrayListOf(AuthUI.IdpConfig.EmailBuilder().build()))
                signInBuilder.setTheme(R.style.LoginTheme)
                signInBuilder.setIsSmartLockEnabled(false, false)
                // It is started with startActivity, so no sign-in result is delivered back to this
                // fragment.
                parent.startActivity(signInBuilder.build())
            }
        }
    }

    private fun launchImagePicker() {
        // The picker is given the app's FileProvider authority, and its selection limit of 10
        // matches the cap kept on imageUris.
        val pickerBuilder = BSImagePicker.Builder("com.torsatra.pigeons.fileprovider")
        pickerBuilder.setMaximumMultiSelectCount(10)
        pickerBuilder.setSpanCount(3)
        pickerBuilder.setGridSpacing(com.asksira.bsimagepicker.Utils.dp2px(2))
        pickerBuilder.setPeekHeight(com.asksira.bsimagepicker.Utils.dp2px(360))
        pickerBuilder.isMultiSelect()
        pickerBuilder.build().show(childFragmentManager, "picker")
    }

    /**
     * Makes the "ads" cache folder if needed (mkdirs does nothing when it exists). createTempFile
     * adds random characters after the prefix, so two calls in the same millisecond still get
     * distinct files.
     */
    private fun createImageFile(fileName: String): File {
        val cacheDir = "${parent.cacheDir.path}/ads"
        File(cacheDir).mkdirs()

        return File.createTempFile(
            fileName,
            ".jpg",
            File(cacheDir)
        )
    }

    /**
     * Each picked image is decoded, written as a quality-100 JPEG, passed to ImageResizer and
     * appended, but only while fewer than 10 are held. With 8 already kept and 4 picked, the first
     * 2 are added and the rest are skipped. The add button is disabled as soon as the count
     * reaches 10.
     */
    override fun onMultiImageSelected(images: List<Uri>?, tag: String?) {
        images?.forEach {
           if(imageUris.size < 10) {
               val bitmap = MediaStore.Images.Media.getBitmap(parent.contentResolver, it)
               val file = createImageFile(System.currentTimeMillis().toString())
               try {
                   val out: OutputStream = FileOutputStream(file)
                   bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                   out.flush()
                   out.close()
               } catch (e: IOException) {
                   e.printStackTrace()
               }
               ImageResizer(parent).compressImage(file.path)

               imageUris.add(Uri.fromFile(File(file.path)))
           }
            if(imageUris.size == 10){
                requireView().findViewById<ImageView>(R.id.add_image).isEnabled = false
                requireView().findViewById<ImageView>(R.id.add_image).setImageResource(R.drawable.ic_action_close_dark)
            }
        }
        // Reassigned on every pick, which makes the list rebind and show the images just added.
        requireView().findViewById<RecyclerView>(R.id.preview_list).layoutManager =  LinearLayoutManager(parent, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.preview_list).adapter = adapter
    }

    /**
     * Used by the picker for its grid thumbnails; a null ImageView throws at the !!.
     */
    override fun loadImage(file: File?, imageView: ImageView?) {
        Glide.with(this).load(file)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL))
            .into(imageView!!)
    }

    /**
     * true builds and shows a new non-cancellable loading dialog into the shared field; false
     * dismisses the last one created.
     */
    private fun setLoadingDialog(visible: Boolean) {
        if (visible) {
            val alertDialog = MaterialAlertDialogBuilder(requireActivity())
            val loadingView: View = parent.layoutInflater
                .inflate(R.layout.dialog_loading, null)
            alertDialog.setView(loadingView)
            alertDialog.setCancelable(false)
            dialog = alertDialog.create()
            dialog.show()
        } else {
            dialog.dismiss()
        }
    }

    /**
     * Uploads happen in two phases. First every image is put to Storage; once all puts have
     * succeeded, the download URL of each named file is requested. After all URLs arrive, the ad
     * document is written.
     */
    private fun uploadImages() {
        var counter = 0
        var completed = 0
        setLoadingDialog(true)
        // Storage gives up retrying an upload after 30 seconds.
        storage.setMaxUploadRetryTimeMillis(30 * 1000)
        // The id is milliseconds plus an unpadded random 0 to 998, e.g. 1234567890123 and 42 give
        // "123456789012342". The same id names the Storage folder and the Firestore document.
        val adId = System.currentTimeMillis().toString() + Random().nextInt(999).toString()
        val currentRef = storage.reference.child("store")
            .child(parent.mAuth.uid!!).child(adId)
        val uploads: MutableList<Any?> = ArrayList()
        val downloadUrls =
            ArrayList<Uri>()
        // counter is raised before each putFile, so files are named id+1.jpg to id+n.jpg in
        // imageUris order; for the id above, the third is "1234567890123423.jpg".
        for (image in imageUris) {
            counter++
            currentRef.child("$adId$counter.jpg")
                .putFile(image).addOnCompleteListener{
                    if(it.isSuccessful) {
                        completed++
                        uploads.add(it.result!!)
                        // Only the callback that brings completed up to the image count starts the
                        // URL phase; counters are reset so names 1 to n can be rebuilt.
                        if (completed == imageUris.size) {
                            counter = 0
                            completed = 0
                            for (upload in uploads) {
                                counter++
                                val imageRef =
                                    currentRef.child("$adId$counter.jpg")
                                imageRef.downloadUrl
                                    .addOnCompleteListener { urlTask ->
                                        if (urlTask.isSuccessful) {
                                            completed++
                                            downloadUrls.add(
                                                urlTask.result!!
                                            )
                                            // Once every URL is in, the ad map is built from the
                                            // current form values; the fields are read at this
                                            // moment, not when Share was pressed.
                                            if (completed == uploads.size) {
                                                val imageLinks = ArrayList<String>()
                                                for (url in downloadUrls) {
                                                    imageLinks.add(url.toString())
                                                }
                                                val item =
                                                    HashMap<String, Any?>()
                                                item["userUid"] =
                                                    FirebaseAuth.getInstance().currentUser!!.uid
                                                item["country"] =
                                                    parent.pref.getString("country_v2", "")
                                                item["city"] =
                                                    parent.pref.getString("city_v2", "")
                                                item["images"] =
                                                    imageLinks.toList()
                                                item["title"] =
                                                    requireView().findViewById<TextInputEditText>(
                                                        R.id.ad_title
                                                    ).text.toString()
                                                item["description"] =
                                                    requireView().findViewById<TextInputEditText>(
                                                        R.id.ad_description
                                                    ).text.toString()
                                                // The spinner position indexes the parallel id list
                                                // filled in checkAvailability.
                                                item["adType"] = adTypeIds[
                                                        requireView().findViewById<Spinner>(
                                                            R.id.ad_types
                                                        ).selectedItemPosition
                                                ]
                                                // toInt requires the field to hold a whole number
                                                // within Int range.
                                                item["price"] =
                                                    requireView().findViewById<TextInputEditText>(
                                                        R.id.ad_price
                                                    ).text.toString().toInt()
                                                item["currency"] =
                                                    requireView().findViewById<TextView>(R.id.ad_currency).text.toString()
                                                // Firestore fills in its own server time when the
                                                // document is written.
                                                item["addedDate"] =
                                                    FieldValue.serverTimestamp()
                                                item["phoneNumber"] =
                                                    requireView().findViewById<CountryCodePicker>(
                                                        R.id.ccp
                                                    ).fullNumberWithPlus
                                                item["whatsApp"] =
                                                    requireView().findViewById<CheckBox>(R.id.enable_whatsapp).isChecked

                                                // set() creates or replaces the document with the
                                                // generated ad id. On success the dialog closes, the
                                                // screen pops and an "add_ad" analytics event is
                                                // logged; on failure the user stays on the form.
                                                parent.fireStore.collection("store")
                                                    .document(
                                                        adId
                                                    ).set(item)
                                                    .addOnSuccessListener {
                                                        setLoadingDialog(false)
                                                        Toasty.success(parent, getString(R.string.sharing_ad_success), Toast.LENGTH_SHORT).show()
                                                        requireView().findNavController().navigateUp()
                                                        parent.analytics.logEvent("add_ad", Bundle())
                                                    }
                                                    .addOnFailureListener {
                                                        setLoadingDialog(false)
                                                        Toasty.error(parent, getString(R.string.sharing_ad_failed), Toast.LENGTH_SHORT).show()
                                                    }
                                            }
                                        }else{
                                            setLoadingDialog(false)
                                            Toasty.error(parent, getString(R.string.sharing_ad_failed), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                            }
                        }
                    }else{
                        // The first failed put closes the dialog and reports failure; the other
                        // uploads already started are not cancelled.
                        setLoadingDialog(false)
                        Toasty.error(parent, getString(R.string.sharing_ad_failed), Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    /**
     * Holds the fragment's own imageUris list, not a copy, and uses the fragment both for Glide's
     * lifecycle and for the remove buttons.
     */
    class PreviewAdapter(private var previewList: ArrayList<Uri>, private val fragment: AddAdFragment) : RecyclerView.Adapter<PreviewAdapter.PreviewViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder{
            return PreviewViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_add_image_preview, parent, false), fragment
            )
        }

        override fun getItemCount()= previewList.size

        override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
            // Loads the cached file URI, caching every form Glide produces on disk.
            Glide.with(fragment).load(previewList[position])
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(holder.preview)
        }

        /**
         * Each row shows one preview and a close button that removes that image from the
         * fragment's list.
         */
        class PreviewViewHolder(itemView: View, addAdFragment: AddAdFragment) : RecyclerView.ViewHolder(itemView){
            val preview: ImageView = itemView.findViewById(R.id.preview_image)
            private val close: ImageView = itemView.findViewById(R.id.close)

            init {
                close.setOnClickListener {
                    // adapterPosition indexes imageUris directly, because the adapter was built on
                    // that same list. The whole data set is refreshed because every later item
                    // shifts down by one. Until the next layout the position is unknown, and the tap
                    // is ignored.
                    if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                    addAdFragment.getSelectedImages().removeAt(adapterPosition)
                    addAdFragment.adapter.notifyDataSetChanged()
                    // Dropping below 10 re-enables the add button and restores its add-photo icon,
                    // reversing what onMultiImageSelected did at 10.
                    if(addAdFragment.getSelectedImages().size < 10) {
                        addAdFragment.requireView()
                            .findViewById<ImageView>(R.id.add_image).isEnabled = true
                        addAdFragment.requireView().findViewById<ImageView>(R.id.add_image)
                            .setImageResource(R.drawable.ic_action_add_photo)
                    }
                }
            }
        }
    }

    /**
     * true shows the loading dialog and asks the "getLocation" callable for the user's location;
     * false only dismisses the dialog. On success the country and city are saved and
     * checkAvailability runs again; on failure the screen is popped.
     */
    private fun fetchLocation(visible: Boolean){
        if (visible) {
            val alertDialog = MaterialAlertDialogBuilder(requireActivity())
            val loadingView: View = parent.layoutInflater
                .inflate(R.layout.dialog_loading, null)
            alertDialog.setView(loadingView)
            alertDialog.setCancelable(false)
            dialog = alertDialog.create()
            dialog.show()
            // The callable returns "country$city"
            FirebaseFunctions.getInstance().getHttpsCallable("getLocation").call()
                .addOnSuccessListener { task ->
                    val location = task.data as String
                    // Splitting "A$B" gives country "A" and city "B". The result must be a String
                    // containing "$", or the cast or the [1] index throws.
                    PreferenceManager.getDefaultSharedPreferences(parent).edit()
                        .putString("country_v2", location.split("\$")[0]).apply()
                    PreferenceManager.getDefaultSharedPreferences(parent).edit()
                        .putString("city_v2", location.split("\$")[1]).apply()
                    fetchLocation(false)
                    checkAvailability()
                    Toasty.success(parent, getString(R.string.updated_success)).show()
                }
                .addOnFailureListener {
                    fetchLocation(false)
                    Toasty.error(parent, getString(R.string.updated_failed)).show()
                    view?.findNavController()?.navigateUp()
                }
        } else {
            dialog.dismiss()
        }
    }

    /**
     * Returns the live list, so PreviewViewHolder's removals change what uploadImages will send.
     */
    fun getSelectedImages(): ArrayList<Uri>{
        return imageUris
    }
}
