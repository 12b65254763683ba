/*
 * Shows one store listing from the Firestore "store" collection, chosen by a "storeAd" intent
 * extra or by the "id" query parameter of an incoming Firebase Dynamic Link. onCreate sets up the
 * toolbar and a banner for non-pro users, then loadAd resolves the id. loadStoreAd fetches the
 * document, builds the StoreAd, binds it through bindAd and attaches every action button
 * (WhatsApp, favourite, share, report, call or delete). Favourites live in a Firestore document
 * when a user is signed in with the "sync_state" preference on, and in a "favourite" string set in
 * default shared preferences otherwise. favouriteIds mirrors whichever source is active, and
 * ignoreFavoriteChange keeps state set from code from reaching updateFavourite.
 */
package com.torsatra.pigeons

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.preference.PreferenceManager
import android.telephony.PhoneNumberUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter

import com.franmontiel.localechanger.LocaleChanger
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.storage.FirebaseStorage
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_ad.*

class AdActivity : AppCompatActivity() {
    // Assigned only in loadStoreAd's success callback, so every listener that reads it is
    // registered there, after the assignment; reading it earlier throws because it is
    // uninitialised.
    private lateinit var storeAd: StoreAd
    private lateinit var pref: SharedPreferences
    // In-memory copy of the favourite ad ids from the active source. bindAd fills it, and
    // updateFavourite edits it before the remote write finishes and undoes the edit if that write
    // fails.
    private val favouriteIds = ArrayList<String>()
    // Suppresses the favourite listener while the button state is set from code
    private var ignoreFavoriteChange = true

    // pref must be assigned before loadAd runs, because bindAd and updateFavourite, reached from
    // its callbacks, read the sync flag and the local favourites from it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)

        setSupportActionBar(findViewById(R.id.ad_toolbar))
        title = ""

        pref = PreferenceManager.getDefaultSharedPreferences(this)

        // Pro users get the whole banner card hidden and no request. Everyone else gets a request
        // that carries the consent bundle from AppUtils as AdMob network extras.
        if (!AppUtils.isProUser(this)) {
            AdRequest.Builder().apply {
                addNetworkExtrasBundle(AdMobAdapter::class.java,
                    AppUtils.getConsentBundle(this@AdActivity)
                )
            }.let { adRequest ->
                adView.run {
                    loadAd(adRequest.build())
                }
            }
        } else findViewById<MaterialCardView>(R.id.ad_root).visibility = View.GONE

        // This is the activity's own listing loader, not the banner's loadAd call inside the block
        // above.
        loadAd()
    }

    // An explicit "storeAd" extra wins. Otherwise the intent is passed to Dynamic Links, and
    // loading starts only when the resolved link is non-null. A link without an "id" parameter
    // throws at the non-null assertion.
    private fun loadAd() {
        if (intent.hasExtra("storeAd")) {
            val id = intent.getStringExtra("storeAd")!!
            loadStoreAd(id)
        } else {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener {
                it.link?.let { link ->
                    val id = link.getQueryParameter("id")!!
                    loadStoreAd(id)
                }
            }
        }
    }

    // The network check comes first. Offline, an indefinite snackbar offers a retry that repeats
    // the same id lookup as loadAd. If the document does not exist, "not found" is shown with no
    // retry. A failed fetch offers a retry.
    private fun loadStoreAd(id: String) {
        if (AppUtils.isNetworkConnected(this)) FirebaseFirestore.getInstance().collection("store")
            .document(id).get().addOnSuccessListener { document ->
                if (document.exists()) {
                    // Every field is cast directly, so each must be present with that type or the
                    // cast throws. Firestore returns whole numbers as Long, which is why adType
                    // and price go through toInt.
                    val docID = document.id
                    val userUid = document["userUid"] as String
                    val country = document["country"] as String
                    val city = document["city"] as String
                    val images = document["images"] as MutableList<String>
                    val title = document["title"] as String
                    val description = document["description"] as String
                    val adType = (document["adType"] as Long).toInt()
                    val price = (document["price"] as Long).toInt()
                    val currency = document["currency"] as String
                    val addedDate = document["addedDate"] as Timestamp
                    val phoneNumber = document["phoneNumber"] as String
                    val whatsApp = document["whatsApp"] as Boolean

                    // Built before bindAd and before the listeners below, all of which read the
                    // field.
                    storeAd = StoreAd(docID, userUid, country, city, images, title, description,
                        adType, price, currency, addedDate, phoneNumber, whatsApp)

                    bindAd(storeAd)

                    // The WhatsApp button is wired only when the ad has whatsApp set; otherwise it
                    // is hidden.
                    if(storeAd.whatsApp) {
                        s_whatsapp.setOnClickListener {
                            // isPackageInstalled decides between launching and the "not installed"
                            // message. A launch that still fails, for example because the
                            // Conversation component is missing, lands in the catch block.
                            if (isPackageInstalled("com.whatsapp")) try {
                                val params = Bundle().apply {
                                    putString("source", "store")
                                }
                                FirebaseAnalytics.getInstance(this).logEvent("whatsapp", params)

                                var number = storeAd.phoneNumber
                                number = number.replace(" ", "").replace("+", "")

                                val intent = Intent(Intent.ACTION_MAIN)
                                intent.component =
                                    ComponentName("com.whatsapp", "com.whatsapp.Conversation")
                                intent.putExtra(
                                    "jid",
                                    PhoneNumberUtils.stripSeparators(number) + "@s.whatsapp.net"
                                )
                                startActivity(intent)
                            } catch (e: Exception) {
                                Snackbar.make(
                                    snack_root,
                                    getString(R.string.whatsapp_error),
                                    Snackbar.LENGTH_SHORT
                                ).show()
                            }
                            else Snackbar.make(
                                snack_root,
                                getString(R.string.whatsapp_not_installed),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }
                    } else s_whatsapp.visibility = View.GONE

                    // The favourite button reports taps and setFavorite calls alike. The flag
                    // filters out the calls, and it stays true until bindAd clears it.
                    s_favourite.setOnFavoriteChangeListener { _, _ ->
                        if (!ignoreFavoriteChange) updateFavourite()
                    }

                    // With an extra, the link is rebuilt from the id through buildAdUri. Otherwise
                    // the deep link of the incoming dynamic link is reused. The "share" event is
                    // logged here on every click, and shareDynamicLink logs another when the short
                    // link is built.
                    s_share.setOnClickListener {
                        if (intent.hasExtra("storeAd")) shareDynamicLink(buildAdUri(storeAd.id))
                        else FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                            .addOnSuccessListener {
                                it.link?.let { link -> shareDynamicLink(link) }
                            }
                        val params = Bundle().apply {
                            putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store_ad")
                        }
                        FirebaseAnalytics.getInstance(this).logEvent("share", params)
                    }

                    // Records this installation's token in the ad's report list
                    s_report.setOnClickListener {
                        // When the report document exists, the token is added with arrayUnion, so
                        // repeat reports from one installation leave a single entry. Otherwise the
                        // document is created with a one-element list. Only the update path logs a
                        // "report" event and shows the raw error on failure.
                        FirebaseHelper.reportsCollection.document(storeAd.id).get()
                            .addOnSuccessListener { snapshot ->
                                if (snapshot.exists()) FirebaseInstanceId.getInstance()
                                    .instanceId.addOnCompleteListener {
                                        FirebaseHelper.reportsCollection.document(storeAd.id)
                                            .update("list", FieldValue.arrayUnion(it.result?.token))
                                            .addOnSuccessListener {
                                                val params = Bundle().apply {
                                                    putString(
                                                        FirebaseAnalytics.Param.CONTENT_TYPE,
                                                        "store_ad"
                                                    )
                                                }
                                                FirebaseAnalytics.getInstance(this)
                                                    .logEvent("report", params)
                                                Snackbar.make(
                                                    snack_root,
                                                    getString(R.string.ad_report_success),
                                                    Snackbar.LENGTH_SHORT
                                                ).show()
                                            }.addOnFailureListener { error ->
                                                Snackbar.make(
                                                    snack_root,
                                                    error.toString(),
                                                    Snackbar.LENGTH_SHORT
                                                ).show()
                                            }
                                    } else FirebaseInstanceId.getInstance().instanceId
                                    .addOnCompleteListener {
                                        FirebaseHelper.reportsCollection.document(storeAd.id)
                                            .set(hashMapOf("list" to listOf(it.result?.token)))
                                            .addOnSuccessListener {
                                                Snackbar.make(
                                                    snack_root,
                                                    getString(R.string.ad_report_success),
                                                    Snackbar.LENGTH_SHORT
                                                ).show()
                                            }.addOnFailureListener {
                                                Snackbar.make(
                                                    snack_root,
                                                    getString(R.string.ad_report_failed),
                                                    Snackbar.LENGTH_SHORT
                                                ).show()
                                            }
                                    }
                            }
                    }

                    // The same button deletes for the ad's owner, whose icon bindAd swaps, and
                    // dials for everyone else. When no one is signed in the uid is null and never
                    // equals the ad's userUid.
                    fab_call.setOnClickListener {
                        if (storeAd.userUid == FirebaseAuth.getInstance().currentUser?.uid) {
                            MaterialAlertDialogBuilder(this).apply {
                                setTitle(getString(R.string.action_delete))
                                setMessage(getString(R.string.are_you_sure_to_delete_it))
                                setPositiveButton(getString(R.string.ok)) { _, _ ->
                                    val storage = FirebaseStorage.getInstance()
                                    // Caps how long Storage keeps retrying each image delete
                                    // before it reports failure.
                                    storage.maxOperationRetryTimeMillis = 10000L
                                    // The ad document is deleted once all of its images are gone
                                    var total = 0
                                    // All image deletes start at once, and total counts the
                                    // successes. The Firestore document is deleted only when the
                                    // count reaches images.size, so with 3 images it goes after
                                    // the third success. Any single failure shows delete_failed
                                    // and leaves the document in place.
                                    storeAd.images.forEach { image ->
                                        storage.getReferenceFromUrl(image).delete()
                                            .addOnSuccessListener {
                                            total++
                                            if (total == storeAd.images.size) {
                                                FirebaseFirestore.getInstance().collection("store")
                                                    .document(storeAd.id).delete()
                                                    .addOnSuccessListener {
                                                        Toasty.error(
                                                            this@AdActivity,
                                                            R.string.delete_success
                                                        ).show()
                                                        // Closes the screen, since the listing it shows no
                                                        // longer exists.
                                                        finish()
                                                    }.addOnFailureListener {
                                                        Toasty.error(
                                                            this@AdActivity,
                                                            R.string.delete_failed
                                                        ).show()
                                                    }
                                            }
                                        }.addOnFailureListener {
                                            Toasty.error(
                                                this@AdActivity,
                                                R.string.delete_failed
                                            ).show()
                                        }
                                    }
                                }
                                // The shared listener only cancels the dialog.
                                setNegativeButton(getString(R.string.cancel), CancelClickListener)
                                setIcon(R.drawable.ic_action_delete_dark)
                            }.show()
                        } else {
                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call itself, so no call permission is needed.
                            startActivity(
                                Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:${storeAd.phoneNumber}"))
                            )
                            val params = Bundle().apply {
                                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store_ad")
                            }
                            FirebaseAnalytics.getInstance(this).logEvent("call", params)
                        }
                    }
                } else {
                    // Indefinite and without a retry action, because fetching the same missing
                    // document again would give the same result.
                    Snackbar.make(
                        snack_root,
                        getString(R.string.ad_not_found),
                        Snackbar.LENGTH_INDEFINITE
                    ).show()
                }
            }.addOnFailureListener {
                // The retry resolves the id again the same way loadAd does and reruns the whole
                // fetch.
                Snackbar
                    .make(
                        snack_root,
                        getString(R.string.unknown_error),
                        Snackbar.LENGTH_INDEFINITE
                    )
                    .setAction(getString(R.string.try_again)) {
                        if (intent.hasExtra("storeAd")) loadStoreAd(intent.getStringExtra("storeAd")!!)
                        else FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                            .addOnSuccessListener {
                                it.link?.let { link -> loadStoreAd(link.getQueryParameter("id")!!) }
                            }
                    }.show()
            }
        else {
            // Shown without any request being made. The retry repeats the connectivity check
            // through loadStoreAd.
            Snackbar.make(
                snack_root,
                getString(R.string.connection_error),
                Snackbar.LENGTH_INDEFINITE
            ).setAction(getString(R.string.try_again)) {
                if (intent.hasExtra("storeAd")) loadStoreAd(intent.getStringExtra("storeAd")!!)
                else FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                    .addOnSuccessListener {
                        it.link?.let { link -> loadStoreAd(link.getQueryParameter("id")!!) }
                    }
            }.show()
        }
    }

    // Builds an https URI with the path store/ad and the id in the "id" query parameter, which is
    // the parameter loadAd reads back when the shared link is opened.
    private fun buildAdUri(id: String): Uri {
        return Uri.Builder().apply {
            scheme("https")
            authority("listings.example")
            appendPath("store")
            appendPath("ad")
            appendQueryParameter("id", id)
        }.build()
    }

    // Wraps the base context so the locale chosen through LocaleChanger applies to this activity's
    // resources.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(base))
    }

    // Copies the base context's configuration, which carries the LocaleChanger locale, into the
    // override and keeps only the override's own uiMode. Without the copy the override could
    // replace the locale set in attachBaseContext.
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        overrideConfiguration?.apply {
            val uiMode = uiMode
            setTo(baseContext.resources.configuration)
            this.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    // getApplicationInfo throws NameNotFoundException when the package is absent, and that
    // exception is the "not installed" signal.
    private fun isPackageInstalled(packageName: String): Boolean {
        var installed: Boolean
        try {
            packageManager.getApplicationInfo(packageName, 0)
            installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            installed = false
        }

        return installed
    }

    // The toggle direction comes from favouriteIds membership, not from the button. The sync path
    // sets the button and list first, then reads the remote list, edits it and writes it back,
    // restoring both on either failure. The local path edits the preference set and finishes at
    // once.
    private fun updateFavourite() {
        if (favouriteIds.contains(storeAd.id)) {
            if (FirebaseAuth.getInstance().currentUser != null && pref.getBoolean("sync_state", false)) {
                setFavoriteButtonState(false)
                favouriteIds.remove(storeAd.id)
                // Reads the current remote list first, because the write below replaces the whole
                // document. A missing list counts as empty.
                FirebaseHelper().favouriteAdsDocument.get().addOnSuccessListener { snapshot ->
                    val list = snapshot["list"] as List<String>? ?: listOf()
                    val newList = ArrayList(list)
                    newList.remove(storeAd.id)

                    // set overwrites the document with only the "list" field, so the remote list
                    // becomes exactly newList.
                    FirebaseHelper().favouriteAdsDocument.set(hashMapOf("list" to newList.toList()))
                        .addOnSuccessListener {
                            setFavoriteButtonState(false)
                            Snackbar.make(
                                snack_root,
                                getString(R.string.remove_fav_success),
                                Snackbar.LENGTH_SHORT
                            ).show()
                        }.addOnFailureListener {
                            favouriteIds.add(storeAd.id)
                            setFavoriteButtonState(true)
                            Snackbar.make(
                                snack_root,
                                getString(R.string.connection_error),
                                Snackbar.LENGTH_SHORT
                            )
                                .show()
                        }
                }.addOnFailureListener {
                    favouriteIds.add(storeAd.id)
                    setFavoriteButtonState(true)
                    Snackbar.make(
                        snack_root,
                        getString(R.string.connection_error),
                        Snackbar.LENGTH_SHORT
                    )
                        .show()
                }
            } else {
                setFavoriteButtonState(false)
                // Copied into a new list because the set returned by getStringSet must not be
                // modified. The edited copy is written back as a new set.
                val list: ArrayList<String> = ArrayList()
                if (pref.contains("favourite"))
                    list.addAll(pref.getStringSet("favourite", null)!!)
                list.remove(storeAd.id)
                pref.edit().putStringSet("favourite", list.toSet()).apply()
                favouriteIds.remove(storeAd.id)
                Snackbar.make(
                    snack_root,
                    getString(R.string.remove_fav_success),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        } else {
            if (FirebaseAuth.getInstance().currentUser != null && pref.getBoolean("sync_state", false)) {
                setFavoriteButtonState(true)
                favouriteIds.add(storeAd.id)
                FirebaseHelper().favouriteAdsDocument.get().addOnSuccessListener { snapshot ->
                    val list = ArrayList<String>()
                    // A missing remote list means this id becomes the only favourite.
                    if (snapshot["list"] != null) {
                        val storedList = snapshot["list"] as List<String>
                        list.addAll(storedList)
                    }
                    list.add(storeAd.id)

                    FirebaseHelper().favouriteAdsDocument.set(hashMapOf("list" to list.toList()))
                        .addOnSuccessListener {
                            setFavoriteButtonState(true)
                            Snackbar.make(
                                snack_root,
                                getString(R.string.add_fav_success),
                                Snackbar.LENGTH_SHORT
                            ).show()
                            val params = Bundle().apply {
                                putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store_ad")
                            }
                            FirebaseAnalytics.getInstance(this).logEvent("favourite", params)
                        }.addOnFailureListener {
                            favouriteIds.remove(storeAd.id)
                            setFavoriteButtonState(false)
                            Snackbar.make(
                                snack_root,
                                getString(R.string.connection_error),
                                Snackbar.LENGTH_SHORT
                            )
                                .show()
                        }
                }.addOnFailureListener {
                    favouriteIds.remove(storeAd.id)
                    setFavoriteButtonState(false)
                    Snackbar.make(
                        snack_root,
                        getString(R.string.connection_error),
                        Snackbar.LENGTH_SHORT
                    )
                        .show()
                }
            } else {
                // Local add mirrors the local remove. toSet collapses duplicates, so adding an id
                // already stored leaves the preference unchanged.
                setFavoriteButtonState(true)
                val list: ArrayList<String> = ArrayList()
                if (pref.contains("favourite")) list.addAll(pref.getStringSet("favourite", null)!!)
                list.add(storeAd.id)
                pref.edit().putStringSet("favourite", list.toSet()).apply()
                favouriteIds.add(storeAd.id)
                Snackbar.make(
                    snack_root,
                    getString(R.string.add_fav_success),
                    Snackbar.LENGTH_SHORT
                ).show()
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store_ad")
                }
                FirebaseAnalytics.getInstance(this).logEvent("favourite", params)
            }
        }
    }

    // Fills the pager, text and owner icon from the ad. The price joins amount and currency, so
    // 250 and "USD" show as "250 USD". The favourite state loads asynchronously in sync mode and
    // at once from preferences otherwise.
    private fun bindAd(ad: StoreAd) {
        pager.adapter = ImagePagerAdapter(this, ad.images)

        pageIndicatorView.setViewPager(pager)

        s_title.text = ad.title
        s_description.text = ad.description
        s_price.text = "${ad.price} ${ad.currency}"
        s_location.text = ad.city

        // The same condition as in updateFavourite, so reading and writing always use the same
        // favourites source.
        if (FirebaseAuth.getInstance().currentUser != null && pref.getBoolean("sync_state", false))
            FirebaseHelper().favouriteAdsDocument.get().addOnSuccessListener { document ->
                favouriteIds.clear()
                // Without a remote list, favouriteIds stays empty and the button keeps its default
                // state.
                if (document["list"] != null) {
                    favouriteIds.addAll(document["list"] as List<String>)
                    setFavoriteButtonState(favouriteIds.contains(ad.id))
                }
            }
        else {
            favouriteIds.clear()
            if (pref.contains("favourite")) {
                favouriteIds.addAll(pref.getStringSet("favourite", null)!!)
                // Set directly rather than through setFavoriteButtonState, because
                // ignoreFavoriteChange is still true here and the listener ignores the change.
                s_favourite.setFavorite(favouriteIds.contains(ad.id))
            }
        }

        // Only the icon changes here. The click handler repeats the same uid check to choose
        // between deleting and dialling.
        if (ad.userUid == FirebaseAuth.getInstance().currentUser?.uid) {
            fab_call.setImageResource(R.drawable.ic_action_delete_dark)
        }

        // From here on, taps reach updateFavourite. The asynchronous sync callback uses
        // setFavoriteButtonState, which guards itself.
        ignoreFavoriteChange = false
    }

    // Raises the flag around setFavorite so the change listener skips this update, then lowers it
    // again.
    private fun setFavoriteButtonState(state: Boolean) {
        ignoreFavoriteChange = true
        s_favourite.setFavorite(state)
        ignoreFavoriteChange = false
    }

    // Creates a short Dynamic Link around the given deep link, with the ad's title, description
    // and first image as social preview. On success it opens a share chooser with the short link
    // as plain text. Offline or on failure it shows a connection error.
    private fun shareDynamicLink(uri: Uri) {
        if (AppUtils.isNetworkConnected(this)) {
            FirebaseDynamicLinks.getInstance().createDynamicLink().apply {
                setLink(uri)
                setDomainUriPrefix("https://links.example")
                setAndroidParameters(DynamicLink.AndroidParameters.Builder().build())
                setSocialMetaTagParameters(DynamicLink.SocialMetaTagParameters.Builder().apply {
                    setTitle(storeAd.title)
                    setDescription(storeAd.description)
                    // The preview uses only the first image URL of the ad.
                    setImageUrl(Uri.parse(storeAd.images[0]))
                }.build())
            }.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnSuccessListener { result ->
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                    putExtra(Intent.EXTRA_TEXT, result.shortLink.toString())
                }.let {
                    startActivity(Intent.createChooser(it, getString(R.string.choose)))
                }
                val params = Bundle().apply {
                    putString(FirebaseAnalytics.Param.CONTENT_TYPE, "store_ad")
                }
                FirebaseAnalytics.getInstance(this).logEvent("share", params)
            }.addOnFailureListener {
                Snackbar.make(
                    snack_root,
                    getString(R.string.connection_error),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        } else Snackbar.make(
            snack_root,
            getString(R.string.connection_error),
            Snackbar.LENGTH_SHORT
        ).show()
    }

    // Shows one page per image URL. Each page inflates list_item_image and loads its URL with
    // Glide, centre-cropped, with the launcher icon as placeholder and full disk caching. The
    // inflated view is itself the page key, so isViewFromObject compares it with the key and
    // destroyItem removes it.
    class ImagePagerAdapter(private val context: Context, private val images: List<String>) :
        PagerAdapter() {
        private val inflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return images.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView = inflater.inflate(R.layout.list_item_image, container, false)

            val image = itemView.findViewById<ImageView>(R.id.image)

            val options = RequestOptions()
                .centerCrop()
                .placeholder(R.mipmap.ic_launcher)
                .diskCacheStrategy(DiskCacheStrategy.ALL)

            Glide.with(context)
                .load(images[position])
                .apply(options)
                .into(image)

            // The view is added to the container and also returned as the key the pager passes
            // back to isViewFromObject and destroyItem.
            container.addView(itemView, 0)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        /**
         * No state is saved, and restoreState ignores what it gets, so pages are rebuilt from the
         * URL list.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}
    }
}
