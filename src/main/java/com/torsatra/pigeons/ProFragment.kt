/*
 * Shows a screen where a signed-in user buys a monthly subscription through Google Play Billing,
 * and stores each purchase in a Firestore document keyed by the user's uid. onViewCreated builds
 * the billing client, labels the buy button and starts the connection. When setup succeeds, the
 * state listener fetches the subscription's details, which fill the button label and are kept for
 * the purchase flow. If someone is signed in, it also fetches purchase history to upload.
 * Purchases from the flow arrive in onPurchasesUpdated, which writes them and schedules a delayed
 * sync, and most failures show an indefinite snackbar whose retry action restarts the connection.
 */
package com.torsatra.pigeons

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import es.dmoral.toasty.Toasty
import java.util.concurrent.TimeUnit

/**
 * Implements PurchasesUpdatedListener because the billing client is built with setListener(this),
 * so results of the purchase flow are delivered to onPurchasesUpdated.
 */
class ProFragment : Fragment(), PurchasesUpdatedListener {

    /**
     * Assigned in onViewCreated by casting the host activity; every callback uses it for mAuth,
     * fireStore and as a context, so none of them may run before onViewCreated.
     */
    lateinit var parent: MainActivity
    /**
     * Holds only the most recently stored snackbar; each new error replaces the reference, so
     * onStop dismisses just that one.
     */
    private var snackbar: Snackbar? = null
    /**
     * Built in onViewCreated before startBillingConnection touches it; reading it earlier throws
     * because it is lateinit.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays null until the details query returns OK, and the click handler launches no flow while
     * it is null.
     */
    private var skuDetails: SkuDetails? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pro, container, false)
    }

    override fun onStop() {
        super.onStop()
        try {
            // Any exception from dismissing is swallowed so that stopping the fragment always
            // continues.
            if (snackbar != null) snackbar!!.dismiss()
        } catch (e: Exception) {
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        parent = activity as MainActivity

        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).setTitle(getString(R.string.pro))
        parent.findViewById<MaterialToolbar>(R.id.mainToolbar).menu.clear()

        val navigationView = parent.findViewById<NavigationView>(R.id.nav_view)
        // Picks the drawer entry by position, so reordering the menu would check a different item.
        val proItem = navigationView.menu.getItem(11)
        proItem.isChecked = true

        //initialize the billing client
        val builder = BillingClient.newBuilder(context!!)
        // The billing library requires pending purchases to be enabled before build().
        builder.enablePendingPurchases()
        builder.setListener(this)
        billingClient = builder.build()

        // The first label comes from the locally known pro status; the details callback later
        // rewrites it with the price.
        if (AppUtils.isProUser(parent)) {
            requireView().findViewById<Button>(R.id.buy).text = getString(R.string.purchased)
        } else {
            requireView().findViewById<Button>(R.id.buy).text = getString(R.string.buy)
        }

        // Must come after the client is built, because the connection uses billingClient.
        startBillingConnection()

        FirebaseAnalytics.getInstance(parent).setCurrentScreen(
            parent,
            ProFragment::class.java.simpleName,
            ProFragment::class.java.simpleName
        )

        // The click guards compare the button text with string resources, so the label doubles as
        // the purchase state.
        requireView().findViewById<Button>(R.id.buy).setOnClickListener {
            //in case the user clicks before skuDetails is set
            if (requireView().findViewById<Button>(R.id.buy).text == getString(R.string.loading)) return@setOnClickListener
            //if user is pro already, so that you don't buy again
            if (requireView().findViewById<Button>(R.id.buy).text == getString(R.string.purchased)) return@setOnClickListener

            //make sure the user is authenticated to make the purchase
            if (parent.mAuth.currentUser != null) {
                val flowParams = BillingFlowParams.newBuilder().apply {
                    // Tags the purchase with the Firebase uid, which matches the document id that
                    // purchases are stored under.
                    setObfuscatedAccountId(parent.mAuth.currentUser!!.uid)
                    // Before the SKU details arrive (or when billing is unavailable) there is
                    // nothing to buy, so the tap does nothing.
                    setSkuDetails(skuDetails ?: return@setOnClickListener)
                }.build()
                // Opens the Play purchase UI; the outcome arrives later in onPurchasesUpdated, not
                // here.
                billingClient.launchBillingFlow(requireActivity(), flowParams)
            } else {
                // Only opens the email sign-in screen; nothing resumes the purchase afterwards, so
                // the user must tap buy again.
                parent.startActivity(
                    AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(
                            listOf(
                                AuthUI.IdpConfig.EmailBuilder().build()
                            )
                        )
                        //specify the style for the sign in activity
                        .setTheme(R.style.LoginTheme)
                        //deactivate smart lock
                        .setIsSmartLockEnabled(false, false)
                        .build()
                )
            }

        }
    }

    /**
     * Checks connectivity before connecting; the offline snackbar's action calls this method
     * again, so the user can retry until a network is present. Each connected call passes a new
     * BillingStateListener.
     */
    private fun startBillingConnection() {
        if (AppUtils.isNetworkConnected(parent)) {
            billingClient.startConnection(BillingStateListener())
        } else {
            val snack = Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.snack_root), getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE)
            snack.setAction(getString(R.string.try_again)) {
                startBillingConnection()
            }
            snackbar = snack
            snack.show()
        }
    }

    /**
     * Declared inner, as are its nested callbacks, so they can reach the fragment's skuDetails,
     * parent, snackbar and views.
     */
    inner class BillingStateListener : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // On OK it asks only for the subscription id "pro_monthly". History is queried only
            // when signed in, because uploads need the uid.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                val skuList = ArrayList<String>()
                skuList.add("pro_monthly")
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList)
                params.setType(BillingClient.SkuType.SUBS)
                billingClient.querySkuDetailsAsync(params.build(), SkuDetailsCallback())
                if (parent.mAuth.currentUser != null) {
                    // Runs alongside the details query, so the two results may arrive in either
                    // order.
                    billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, PurchaseHistoryCallback())
                }
            } else {
                // Setup failed; this retry action goes back through the network check.
                val snack = Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.snack_root), getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE)
                snack.setAction(getString(R.string.try_again), DisconnectRetryListener())
                snackbar = snack
                snackbar!!.show()
            }
        }

        inner class DisconnectRetryListener : View.OnClickListener {
            override fun onClick(v: View?) {
                startBillingConnection()
            }
        }

        /**
         * Called when the service connection drops after setup; it offers the same reconnect
         * through a snackbar.
         */
        override fun onBillingServiceDisconnected() {
            val snack = Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.snack_root), getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE)
            snack.setAction(getString(R.string.try_again), StateRetryListener())
            snackbar = snack
            snackbar!!.show()
        }

        inner class StateRetryListener : View.OnClickListener {
            override fun onClick(v: View?) {
                startBillingConnection()
            }
        }

        inner class SkuDetailsCallback : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Only one id was requested, so the first entry is taken; an empty list makes
                    // first() throw, and a null list throws at the !! check.
                    skuDetails = skuDetailsList!!.first()
                    // The response can arrive after the view is gone; then the label is skipped,
                    // but skuDetails is still kept.
                    if (view?.findViewById<Button>(R.id.buy) != null) {
                        // For example, with buy "Buy", price "$2.99" and month "month", a non-pro
                        // user sees "Buy $2.99 /month".
                        if (AppUtils.isProUser(parent)) {
                            requireView().findViewById<Button>(R.id.buy).text = getString(R.string.purchased)
                        } else {
                            // Builds a label from the buy string, a space, the SKU's price, " /"
                            // and the month string.
                            requireView().findViewById<Button>(R.id.buy).text = getString(R.string.buy) + " " + skuDetails!!.price + " /" + getString(R.string.month)
                        }
                    }
                } else {
                    // A failed details query leaves skuDetails null, so buy taps do nothing until
                    // a retry succeeds.
                    val snack = Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.snack_root), getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE)
                    snack.setAction(getString(R.string.try_again), SkuDetailsRetryListener())
                    snackbar = snack
                    snackbar!!.show()
                }
            }

            inner class SkuDetailsRetryListener : View.OnClickListener {
                override fun onClick(v: View?) {
                    startBillingConnection()
                }
            }
        }

        inner class PurchaseHistoryCallback : PurchaseHistoryResponseListener {
            override fun onPurchaseHistoryResponse(billingResult: BillingResult, purchasesList: MutableList<PurchaseHistoryRecord>?) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The sku id is hard-coded to "pro_monthly" rather than read from the record.
                    // Every record targets the same uid document, so with several records the
                    // stored token is whichever write finishes last.
                    for (purchase in purchasesList!!) {
                        val map = HashMap<String, Any>()
                        map["sku_id"] = "pro_monthly"
                        map["purchase_token"] = purchase.purchaseToken
                        map["package_name"] = parent.packageName
                        // Reads the user's document first so that the success listener can choose
                        // between update and set.
                        parent.fireStore
                            .collection("purchases")
                            .document(parent.mAuth.currentUser!!.uid)
                            .get()
                            .addOnSuccessListener(PurchaseDocumentListener(map))
                            .addOnFailureListener(PurchaseUploadFailureListener())
                    }
                } else {
                    val snack = Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.snack_root), getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE)
                    snack.setAction(getString(R.string.try_again), PurchasesRetryListener())
                    snackbar = snack
                    snackbar!!.show()
                }
            }

            inner class PurchasesRetryListener : View.OnClickListener {
                override fun onClick(v: View?) {
                    startBillingConnection()
                }
            }

            /**
             * Attached to the document read; its retry restarts the whole connection, which
             * queries both details and history again.
             */
            inner class PurchaseUploadFailureListener : OnFailureListener {
                override fun onFailure(it: Exception) {
                    val snack =
                        Snackbar.make(
                            requireView().findViewById<ConstraintLayout>(R.id.snack_root),
                            getString(R.string.connection_error),
                            Snackbar.LENGTH_INDEFINITE
                        )
                    snack.setAction(getString(R.string.try_again), UploadRetryListener())
                    snackbar = snack
                    snackbar!!.show()
                }

                inner class UploadRetryListener : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startBillingConnection()
                    }
                }
            }

            /**
             * Each history record gets its own listener, which carries that record's map.
             */
            inner class PurchaseDocumentListener(private val map: HashMap<String, Any>) :
                OnSuccessListener<DocumentSnapshot> {
                override fun onSuccess(it: DocumentSnapshot) {
                    // update() on a missing document fails in Firestore, so existence decides the
                    // call; only the first-time set shows the success toast.
                    if (it.exists()) {
                        //the purchase was already uploaded, just update it
                        parent.fireStore.collection("purchases").document(parent.mAuth.currentUser!!.uid).update(map)
                    } else {
                        //this purchase was new so we set it
                        parent.fireStore.collection("purchases").document(parent.mAuth.currentUser!!.uid)
                            .set(map)
                            .addOnSuccessListener(object : OnSuccessListener<Void> {
                                override fun onSuccess(p0: Void?) {
                                    Toasty.success(
                                        parent,
                                        getString(R.string.purchase_success),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            })
                    }
                }
            }
        }
    }

    /**
     * Handles results of launchBillingFlow. OK with a list uploads every purchase, a user cancel
     * is ignored silently, and any other code offers a reconnect.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // a response to purchases being updated, each purchase is uploaded
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                val map = HashMap<String, Any>()
                // Takes the first product id of the purchase; this flow only ever sells one
                // subscription.
                map["sku_id"] = purchase.skus[0]
                map["purchase_token"] = purchase.purchaseToken
                map["package_name"] = purchase.packageName
                // set() replaces the whole document, unlike the history path's update(). The uid
                // !! relies on the flow being launched only while signed in.
                parent.fireStore.collection("purchases").document(parent.mAuth.currentUser!!.uid)
                    .set(map)
                    .addOnSuccessListener(object : OnSuccessListener<Void> {
                        override fun onSuccess(p0: Void?) {
                            Toasty.success(
                                parent,
                                getString(R.string.purchase_success)
                            ).show()

                            //trigger a sync because the user is pro
                            if (parent.mAuth.currentUser != null) {
                                // Unique work named "sync" with REPLACE drops any pending request
                                // and restarts the five-minute delay, so several purchases in a
                                // row lead to one run, and only once a network is connected.
                                OneTimeWorkRequestBuilder<SyncWorker>()
                                    .setConstraints(Constraints.Builder().setRequiredNetworkType(
                                        NetworkType.CONNECTED).build())
                                    .setInitialDelay(5, TimeUnit.MINUTES)
                                    .build().apply {
                                        WorkManager.getInstance(parent)
                                            .enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE, this)
                                    }
                            }

                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(it: Exception) {
                            // Unlike the other errors, this snackbar has no retry action and is
                            // not stored in snackbar.
                            Snackbar.make(
                                requireView().findViewById<ConstraintLayout>(R.id.snack_root),
                                getString(R.string.pro_upload_failed),
                                Snackbar.LENGTH_INDEFINITE
                            ).show()
                        }
                    })
            }
        } else if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
            // Covers codes other than OK and USER_CANCELED, and also OK with a null list; the
            // retry re-runs the connection and queries, not the purchase.
            val snack = Snackbar.make(requireView().findViewById<ConstraintLayout>(R.id.snack_root), getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE)
            snack.setAction(getString(R.string.try_again)) {
                startBillingConnection()
            }
            snackbar = snack
            snack.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
