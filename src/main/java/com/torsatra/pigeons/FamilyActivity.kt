/*
 * Shows a pigeon's family over two generations: its father and mother, and each of their parents.
 * onCreate loads the pigeon named by the "pigeonID" extra from the local database. bindParents
 * then fills the two parent slots and records the ids of parents found in the database.
 * bindFatherParents and bindMotherParents use those ids to fill the four grandparent slots. A slot
 * shows the ring id (or colour) and photo of a stored pigeon, the raw parent text, or the
 * not-found string. Tapping a slot whose pigeon was found reopens this same screen for that
 * pigeon.
 */
package com.torsatra.pigeons

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import com.franmontiel.localechanger.LocaleChanger

import java.io.File

class FamilyActivity : AppCompatActivity() {

    private lateinit var pigeonsDao: PigeonDao
    /**
     * Each id field below holds the database id of the pigeon shown in one slot. It stays null
     * unless an "id=" lookup for that slot finds a stored pigeon. The click listeners read these
     * fields when a tap happens, not when they are set up.
     */
    private var fatherFatherId: String? = null
    private var fatherMotherId: String? = null
    private var fatherId : String? = null
    private var motherFatherId: String? = null
    private var motherMotherId: String? = null
    private var pigeonId : String? = null
    private var motherId : String? = null

    /**
     * Copies the base context's configuration over the override but keeps the override's uiMode.
     * The locale applied in attachBaseContext is kept while the day/night mode stays as AppCompat
     * requested.
     */
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        if (overrideConfiguration != null) {
            val uiMode = overrideConfiguration.uiMode
            overrideConfiguration.setTo(baseContext.resources.configuration)
            overrideConfiguration.uiMode = uiMode
        }
        super.applyOverrideConfiguration(overrideConfiguration)
    }

    /**
     * Wraps the base context with the locale chosen through LocaleChanger, so resources such as
     * the not-found string resolve in that language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleChanger.configureBaseContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)

        // Ads are requested only for users who are not pro. The consent bundle is passed to the
        // AdMob adapter as network extras.
        if (!AppUtils.isProUser(this)) {
            val adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, AppUtils.getConsentBundle(this))
                .build()
            val adView = findViewById<AdView>(ViewIds.adView)
            adView.loadAd(adRequest)
        }

        pigeonsDao = MyLoftDatabase.getInstance(this).pigeonDao()
        pigeonId = intent.getStringExtra("pigeonID")

        // The activity must be started with a "pigeonID" extra that names a stored pigeon. If the
        // extra is missing, or no pigeon has that id, the non-null assertions throw.
        val pigeon = pigeonsDao.findPigeonById(pigeonId!!)
        // bindParents must run before the two grandparent binds, because they read fatherId and
        // motherId, which only it sets. A parent that is not linked to a stored pigeon leaves its
        // id null, so that side's grandparent slots stay at their layout defaults.
        bindParents(pigeon!!)
        fatherId?.let {pid -> bindFatherParents(pigeonsDao.findPigeonById(pid))}
        motherId?.let {pid -> bindMotherParents(pigeonsDao.findPigeonById(pid))}

        setupRootClickListeners()

    }

    /**
     * Fills the father's-side grandparent slots from the father's own father and mother fields.
     * The rules are the same as in bindParents. A null pigeon leaves both slots untouched.
     */
    private fun bindFatherParents(pigeon: Pigeon?) {
        pigeon?.let {
            if (it.father != null) {
                if (it.father!!.contains("id=")) {
                    // The first three characters are dropped to form the lookup key. For example,
                    // "id=42" looks up "42".
                    val father = pigeonsDao.findPigeonById(it.father!!.substring(3))
                    if (father != null) {
                        // Recorded only after a successful lookup, so the f_f_root click opens a
                        // screen for a pigeon known to exist.
                        fatherFatherId = father.id.toString()
                        val f_f_ring = findViewById<TextView>(ViewIds.f_f_ring)
                        f_f_ring.text = father.ringId ?: father.pigeonColor
                        // The file's last-modified time is the Glide cache signature. After the
                        // image file is rewritten, the new picture is loaded instead of the cached
                        // one. The launcher icon shows while it loads.
                        father.image?.let { image->
                            Glide.with(this).load(image)
                                .apply(
                                    RequestOptions()
                                        .placeholder(R.mipmap.ic_launcher)
                                        .signature(ObjectKey(File(image).lastModified()))
                                ).into(findViewById<ImageView>(ViewIds.f_f_image))
                        }
                    } else findViewById<TextView>(ViewIds.f_f_ring).text = it.father!!.substring(3)
                } else findViewById<TextView>(ViewIds.f_f_ring).text = it.father
            } else findViewById<TextView>(ViewIds.f_f_ring).text = getString(R.string.not_found)
            // The mother branch mirrors the father branch above, writing fatherMotherId and the
            // f_m views.
            if (it.mother != null) {
                if (it.mother!!.contains("id=")) {
                    val mother = pigeonsDao.findPigeonById(it.mother!!.substring(3))
                    if (mother != null) {
                        fatherMotherId = mother.id.toString()
                        val f_m_ring = findViewById<TextView>(ViewIds.f_m_ring)
                        f_m_ring.text = mother.ringId ?: mother.pigeonColor
                        mother.image?.let { image->
                            Glide.with(this).load(image)
                                .apply(
                                    RequestOptions()
                                        .placeholder(R.mipmap.ic_launcher)
                                        .signature(ObjectKey(File(image).lastModified()))
                                ).into(findViewById<ImageView>(ViewIds.f_m_image))
                        }
                    } else findViewById<TextView>(ViewIds.f_m_ring).text = it.mother!!.substring(3)
                } else findViewById<TextView>(ViewIds.f_m_ring).text = it.mother
            } else findViewById<TextView>(ViewIds.f_m_ring).text = getString(R.string.not_found)
        }
    }

    /**
     * Same logic as bindFatherParents, applied to the mother's parents. It fills the m_f and m_m
     * slots and sets motherFatherId and motherMotherId.
     */
    private fun bindMotherParents(pigeon: Pigeon?) {
        pigeon?.let {
            if (it.father != null) {
                if (it.father!!.contains("id=")) {
                    val father = pigeonsDao.findPigeonById(it.father!!.substring(3))
                    if (father != null) {
                        motherFatherId = father.id.toString()
                        val m_f_ring = findViewById<TextView>(ViewIds.m_f_ring)
                        m_f_ring.text = father.ringId ?: father.pigeonColor
                        father.image?.let { image->
                            Glide.with(this).load(image)
                                .apply(
                                    RequestOptions()
                                        .placeholder(R.mipmap.ic_launcher)
                                        .signature(ObjectKey(File(image).lastModified()))
                                ).into(findViewById<ImageView>(ViewIds.m_f_image))
                        }
                    } else findViewById<TextView>(ViewIds.m_f_ring).text = it.father!!.substring(3)
                } else findViewById<TextView>(ViewIds.m_f_ring).text = it.father
            } else findViewById<TextView>(ViewIds.m_f_ring).text = getString(R.string.not_found)
            // Mirrors the father branch just above for the mother's mother.
            if (it.mother != null) {
                if (it.mother!!.contains("id=")) {
                    val mother = pigeonsDao.findPigeonById(it.mother!!.substring(3))
                    if (mother != null) {
                        motherMotherId = mother.id.toString()
                        val m_m_ring = findViewById<TextView>(ViewIds.m_m_ring)
                        m_m_ring.text = mother.ringId ?: mother.pigeonColor
                        mother.image?.let { image->
                            Glide.with(this).load(image)
                                .apply(
                                    RequestOptions()
                                        .placeholder(R.mipmap.ic_launcher)
                                        .signature(ObjectKey(File(image).lastModified()))
                                ).into(findViewById<ImageView>(ViewIds.m_m_image))
                        }
                    } else findViewById<TextView>(ViewIds.m_m_ring).text = it.mother!!.substring(3)
                } else findViewById<TextView>(ViewIds.m_m_ring).text = it.mother
            } else findViewById<TextView>(ViewIds.m_m_ring).text = getString(R.string.not_found)
        }
    }

    /**
     * Fills the father and mother slots of the subject pigeon. Each parent field takes one of
     * three cases. Null shows the not-found string. Text holding "id=" is looked up after dropping
     * three characters; a hit shows that pigeon's ring id (or colour when the ring id is null) and
     * photo, and a miss shows the leftover text. Any other text, such as a plain ring number, is
     * shown as it is.
     */
    private fun bindParents(pigeon: Pigeon) {
        // A parent written as "id=<id>" refers to a pigeon stored in the database
        if (pigeon.father!= null) {
            if(pigeon.father?.contains("id=")==true) {
                val father = pigeonsDao.findPigeonById(pigeon.father!!.substring(3))
                if (father != null) {
                    // Stored as a string because it is passed back through the "pigeonID" extra
                    // when the slot is tapped.
                    fatherId = father.id.toString()
                    val ringTextView = findViewById<TextView>(ViewIds.f_ring)
                    // A stored parent without a ring id is labelled by its colour instead.
                    ringTextView.text = father.ringId ?: father.pigeonColor
                    father.image?.let {image->
                        Glide.with(this).load(image)
                            .apply(
                                RequestOptions()
                                    .placeholder(R.mipmap.ic_launcher)
                                    .signature(ObjectKey(File(image).lastModified()))
                            )
                            .into(findViewById<ImageView>(ViewIds.f_image))
                    }
                } else findViewById<TextView>(ViewIds.f_ring).text = pigeon.father!!.substring(3)
            } else findViewById<TextView>(ViewIds.f_ring).text = pigeon.father!!
        }else findViewById<TextView>(ViewIds.f_ring).text = getString(R.string.not_found)
        // Same three cases for the mother. A found mother sets motherId, which bindMotherParents
        // and the m_root click depend on.
        if (pigeon.mother!= null) {
            if(pigeon.mother?.contains("id=")==true) {
                val mother = pigeonsDao.findPigeonById(pigeon.mother!!.substring(3))
                if (mother != null) {
                    motherId = mother.id.toString()
                    val ringTextView = findViewById<TextView>(ViewIds.m_ring)
                    ringTextView.text = mother.ringId ?: mother.pigeonColor
                    mother.image?.let { image->
                        Glide.with(this).load(image)
                            .apply(
                                RequestOptions()
                                .placeholder(R.mipmap.ic_launcher)
                                .signature(ObjectKey(File(image).lastModified()))
                            ).into(findViewById<ImageView>(ViewIds.m_image))
                    }
                } else findViewById<TextView>(ViewIds.m_ring).text = pigeon.mother!!.substring(3)
            } else findViewById<TextView>(ViewIds.m_ring).text = pigeon.mother!!
        }else findViewById<TextView>(ViewIds.m_ring).text = getString(R.string.not_found)
    }

    /**
     * Gives each of the six slot containers a click listener that starts a new FamilyActivity.
     * Each new screen goes on the back stack, so pressing back returns down the generations.
     */
    private fun setupRootClickListeners(){
        findViewById<ConstraintLayout>(ViewIds.f_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A null id means the slot held no stored pigeon, so the tap does nothing.
                fatherId?.let {
                    val intent = Intent(this@FamilyActivity, FamilyActivity::class.java)
                    intent.putExtra("pigeonID", it)
                    startActivity(intent)
                }
            }
        })

        // Opens the mother's own family screen when she was found in the database.
        findViewById<ConstraintLayout>(ViewIds.m_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                motherId?.let {
                    val intent = Intent(this@FamilyActivity, FamilyActivity::class.java)
                    intent.putExtra("pigeonID", it)
                    startActivity(intent)
                }
            }
        })

        // The four grandparent listeners follow the same pattern, each reading the id field filled
        // for its slot by the grandparent binds.
        findViewById<ConstraintLayout>(ViewIds.f_f_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                fatherFatherId?.let {
                    val intent = Intent(this@FamilyActivity, FamilyActivity::class.java)
                    intent.putExtra("pigeonID", it)
                    startActivity(intent)
                }
            }
        })

        findViewById<ConstraintLayout>(ViewIds.f_m_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                fatherMotherId?.let {
                    val intent = Intent(this@FamilyActivity, FamilyActivity::class.java)
                    intent.putExtra("pigeonID", it)
                    startActivity(intent)
                }
            }
        })

        findViewById<ConstraintLayout>(ViewIds.m_f_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                motherFatherId?.let {
                    val intent = Intent(this@FamilyActivity, FamilyActivity::class.java)
                    intent.putExtra("pigeonID", it)
                    startActivity(intent)
                }
            }
        })

        findViewById<ConstraintLayout>(ViewIds.m_m_root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The mother's mother is the last slot. Its id is set only when bindMotherParents
                // finds her in the database.
                motherMotherId?.let {
                    val intent = Intent(this@FamilyActivity, FamilyActivity::class.java)
                    intent.putExtra("pigeonID", it)
                    startActivity(intent)
                }
            }
        })
    }
}
