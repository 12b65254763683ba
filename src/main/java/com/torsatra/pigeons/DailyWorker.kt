/*
 * Handles a broadcast by walking the loft's nest pairs through three notification steps: egg
 * examination, hatching and ring wearing. Each step asks the pair DAO for the pairs waiting at
 * that step. It posts a notification for each pair whose added date lies at least the configured
 * number of days back, then writes the pair back with a step flag set and its version raised.
 * After that it deletes or marks expired pairs and deletes pair stats older than six months. When
 * a Firebase user is signed in with sync on, it queues a SyncWorker job. Default SharedPreferences
 * supply every switch, day offset and the sync flag stored into updated pairs.
 */
package com.torsatra.pigeons

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.preference.PreferenceManager
import android.provider.MediaStore
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.util.Calendar

/**
 * All work happens synchronously inside onReceive, which runs on the app's main thread by default
 * and does not call goAsync. All database reads and writes, bitmap decoding and file deletion
 * therefore finish before onReceive returns.
 */
class DailyWorker : BroadcastReceiver() {

    /**
     * The non-null assertion on context throws NullPointerException if the system passes null. The
     * intent is never read, so its action and extras do not change what runs.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        // Channels are created before any notify call, because on API 26 and later a notification
        // whose channel id does not exist is not shown.
        createNotificationChannels(context!!)
        // The three DAOs are fetched once and reused by every step below, including the deletion
        // and stats cleanup.
        val dbPairDao = MyLoftDatabase.getInstance(context).pairDao()
        val dbPigeonDao = MyLoftDatabase.getInstance(context).pigeonDao()
        val dbPairStatsDao = MyLoftDatabase.getInstance(context).pairStatsDao()

//        1- get user preferences of notification
        val userNotificationPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Defaults to true, so the examination step runs when the user has never saved this
        // switch.
        val alarm = userNotificationPrefs.getBoolean("active_alarm_state", true)

//        2- get today's pairs
        // if alarm enabled and reached the preferred target date
        if(alarm) {
            // Which pairs count as waiting is decided by the DAO query; the loop only adds the
            // day-count check.
            val nestPairs: List<Pair> = dbPairDao.getPairsAwaitingActivatedEggs()

            for (pair in nestPairs) {
                // Both calendars start at the current time in the default time zone. Only their
                // year and day-of-year fields are compared, so the time of day never affects the
                // result.
                val todayDate = Calendar.getInstance()
                val nestDate = Calendar.getInstance()
                // Read inside the loop, but the value is the same for every pair. With the default
                // 4, a pair added on day 120 of a year is notified from day 124 on.
                val targetExaminationNotification = userNotificationPrefs.getInt(
                    "notify_activated_after",
                    4
                ) // default is 4 days
                // Moving today back by N days gives the same test as moving the added date
                // forward. Shifted today is on or after the added day exactly when today is at
                // least N days after it.
                todayDate.add(Calendar.DAY_OF_MONTH, -targetExaminationNotification)
                nestDate.timeInMillis = pair.addedDate

                // The check compares whole days (year, then day of the year), so the shifted date
                // must be the added day or later. For example, shifted day 2 of month 3 passes
                // against added day 28 of month 2. Once it passes, it keeps firing on every run,
                // since nothing here excludes pairs that were already notified.
                if (todayDate.get(Calendar.YEAR) * 1000 + todayDate.get(Calendar.DAY_OF_YEAR)
                    >= nestDate.get(Calendar.YEAR) * 1000 + nestDate.get(Calendar.DAY_OF_YEAR)
                ) {
                    // The extras tell PairActivity which pair to open and where to focus. Focus is
                    // 1 here, 2 in the hatching step and absent in the ring step.
                    // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
                    // activity.
                    val intent = Intent(context, PairActivity::class.java)
                    intent.putExtra("state", 2)
                    intent.putExtra("pairID", pair.id.toString())
                    intent.putExtra("focus", 1)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // The request code is the pair id with a step digit appended: id 42 gives 421
                    // here, 422 for hatching and 423 for rings. Distinct codes keep one pair's
                    // three pending intents apart, and FLAG_CANCEL_CURRENT replaces an earlier one
                    // with the same code so the new extras apply.
                    val checkPendingIntent = PendingIntent.getActivity(
                        context,
                        (pair.id.toString() + "1").toInt(),
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                    val notificationBigTextStyle = NotificationCompat.BigTextStyle()
                    notificationBigTextStyle.setBigContentTitle(
                        context.getString(
                            R.string.pair_eggs_examination_date,
                            pair.nestNo.toString()
                        )
                    )
                    // When the referenced pigeon exists, findPigeonById runs twice: once for the
                    // null check and once to read the colour.
                    val fatherName =
                        if (pair.father?.contains("id=") == true)
                            // A parent stored with an "id=" prefix is a reference. substring(3)
                            // drops those three characters, which matches only when the prefix
                            // leads the string. If the pigeon id is found, its pigeonColor is
                            // shown; otherwise the raw pigeon id is shown. Without the prefix the
                            // stored text is shown as it is.
                            if (dbPigeonDao.findPigeonById(pair.father.substring(3)) != null)
                                dbPigeonDao.findPigeonById(pair.father.substring(3))!!.pigeonColor
                            else pair.father.substring(3)
                        else pair.father

                    val motherName =
                        if (pair.mother?.contains("id=") == true)
                            if (dbPigeonDao.findPigeonById(pair.mother.substring(3)) != null)
                                dbPigeonDao.findPigeonById(pair.mother.substring(3))!!.pigeonColor
                            else pair.mother.substring(3)
                        else pair.mother

                    // The expanded text has four lines: pair type with both parent names, the
                    // added date from formatDate, the notes, and the prompt to add results.
                    notificationBigTextStyle.bigText(
                        pair.pairType + " " + fatherName + " & " + motherName + "\n" + context.getString(
                            R.string.btn_date_of_added
                        ) + " " + formatDate(pair.addedDate) + "\n" + pair.notes + "\n" + context.getString(
                            R.string.click_to_add_results
                        )
                    )
                    notificationBigTextStyle.setSummaryText(context.getString(R.string.click_to_add_results))

                    // The channel id must match one registered in createNotificationChannels. From
                    // API 26 that channel, not the builder, sets importance, lights and vibration.
                    val notificationBuilder = NotificationCompat.Builder(
                        context.applicationContext,
                        "activated_eggs"
                    )

                    notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                    notificationBuilder.setContentTitle(
                        context.getString(
                            R.string.pair_eggs_examination_date,
                            pair.nestNo.toString()
                        )
                    )
                    // The collapsed text leaves out the date and notes, which appear only in the
                    // expanded style.
                    notificationBuilder.setContentText(
                        pair.pairType + " " + fatherName + " & " + motherName + "\n" + context.getString(
                            R.string.click_to_add_results
                        )
                    )
                    // The priority takes effect only below API 26; from API 26 the channel
                    // importance applies instead.
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    notificationBuilder.setContentIntent(checkPendingIntent)
                    // Auto-cancel removes the notification from the tray when the user taps it and
                    // the content intent fires.
                    notificationBuilder.setAutoCancel(true)
                    // Public visibility matches the channel's lockscreen setting, so the full
                    // text shows on the lock screen.
                    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    notificationBuilder.setStyle(notificationBigTextStyle)
                    // The image path is turned into a content URI and decoded in full on this
                    // thread. If loadBitmap throws, the exception leaves onReceive, and later
                    // pairs and steps in this run are not reached.
                    if (pair.image != null) {
                        notificationBuilder.setLargeIcon(loadBitmap(context, pair.image!!))
                    }
                    // Sends the notification
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The notification id is the bare pair id in all three steps. If one pair
                    // qualifies for two steps in the same run, the later step's notification
                    // replaces this one in the tray.
                    notificationManager.notify(pair.id.toString().toInt(), notificationBuilder.build())
                    // Version is raised on the loaded pair before it is copied, so newPair carries
                    // the new value.
                    pair.version = pair.version + 1
                    // The rebuilt pair sets its third field to true and copies the rest, with two
                    // exceptions. The sync value becomes 1 when sync_state is on and 0 otherwise,
                    // and the version is the raised one.
                    val newPair = Pair(
                        pair.id,
                        pair.image,
                        true,
                        pair.hatchedAlarm,
                        pair.wearingRingAlarm,
                        pair.incubationState,
                        pair.incubationData,
                        pair.nestNo,
                        pair.pairType,
                        pair.father,
                        pair.mother,
                        pair.loftName,
                        pair.addedDate,
                        pair.activeEggs,
                        pair.hatchedEggs,
                        pair.notes,
                        if (userNotificationPrefs.getBoolean("sync_state", false)) 1 else 0,
                        pair.version
                    )
                    // Written once per notified pair, after the notification has been posted; a
                    // failing update does not withdraw the notification.
                    dbPairDao.updatePair(newPair)
                }
            }
        }

//        3- get nests pairs
        // if alarm enabled and reached the preferred target date
        val alarmNotifyHatchedEggs = userNotificationPrefs.getBoolean("hatched_alarm_state", true)
        // Read independently of the other switches and defaults to true, so turning one step off
        // leaves the others running.
        if(alarmNotifyHatchedEggs) {
            // Pairs with activated eggs whose hatched eggs are not yet recorded.
            val nestPairs: List<Pair> = dbPairDao.getPairsAwaitingHatchedEggs()

            for (pair in nestPairs) {
                val todayDate = Calendar.getInstance()
                val nestDate = Calendar.getInstance()
                // With the default 16, a pair added on day 50 is notified from day 66 on.
                val targetHatchNotification = userNotificationPrefs.getInt(
                    "notify_hatched_after",
                    16
                ) // default is 16 days
                todayDate.add(Calendar.DAY_OF_MONTH, -targetHatchNotification)
                nestDate.timeInMillis = pair.addedDate
                // Multiplying the year by 1000 keeps any later year ahead, since day of year never
                // exceeds 366. Take a pair added on 31 December 2023, key 2023365. On 16 January
                // 2024, shifted today is that same day, key 2023365, so the check passes. On 15
                // January the key is 2023364, so it fails.
                if (todayDate.get(Calendar.YEAR) * 1000 + todayDate.get(Calendar.DAY_OF_YEAR)
                    >= nestDate.get(Calendar.YEAR) * 1000 + nestDate.get(Calendar.DAY_OF_YEAR)
                ) {
                    // Same target as the examination intent, except that focus is 2.
                    val intent = Intent(context, PairActivity::class.java)
                    intent.putExtra("state", 2)
                    intent.putExtra("pairID", pair.id.toString())
                    intent.putExtra("focus", 2)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Suffix 2 keeps this pending intent separate from the other two steps for the
                    // same pair.
                    val checkPendingIntent = PendingIntent.getActivity(
                        context,
                        (pair.id.toString() + "2").toInt(),
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                    val notificationBigTextStyle = NotificationCompat.BigTextStyle()
                    notificationBigTextStyle.setBigContentTitle(
                        context.getString(
                            R.string.pair_eggs_hatching_date,
                            pair.nestNo.toString()
                        )
                    )
                    // Parent names resolve exactly as in the examination step.
                    val fatherName =
                        if (pair.father?.contains("id=") == true)
                            if (dbPigeonDao.findPigeonById(pair.father.substring(3)) != null)
                                dbPigeonDao.findPigeonById(pair.father.substring(3))!!.pigeonColor
                            else pair.father.substring(3)
                        else pair.father

                    val motherName =
                        if (pair.mother?.contains("id=") == true)
                            if (dbPigeonDao.findPigeonById(pair.mother.substring(3)) != null)
                                dbPigeonDao.findPigeonById(pair.mother.substring(3))!!.pigeonColor
                            else pair.mother.substring(3)
                        else pair.mother

                    notificationBigTextStyle.bigText(
                        pair.pairType + " " + fatherName + " & " + motherName + "\n" + context.getString(
                            R.string.btn_date_of_added
                        ) + " " + formatDate(pair.addedDate) + "\n" + pair.notes + "\n" + context.getString(
                            R.string.click_to_add_results
                        )
                    )
                    notificationBigTextStyle.setSummaryText(context.getString(R.string.click_to_add_results))

                    // Posted on the hatched_eggs channel.
                    val notificationBuilder = NotificationCompat.Builder(
                        context.applicationContext,
                        "hatched_eggs"
                    )

                    notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                    notificationBuilder.setContentTitle(
                        context.getString(
                            R.string.pair_eggs_hatching_date,
                            pair.nestNo.toString()
                        )
                    )
                    notificationBuilder.setContentText(
                        pair.pairType + " " + fatherName + " & " + motherName + "\n" + context.getString(
                            R.string.click_to_add_results
                        )
                    )
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    notificationBuilder.setContentIntent(checkPendingIntent)
                    notificationBuilder.setAutoCancel(true)
                    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    notificationBuilder.setStyle(notificationBigTextStyle)
                    if (pair.image != null) {
                        notificationBuilder.setLargeIcon(loadBitmap(context, pair.image!!))
                    }                    // Sends the notification
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Same pair-id notification id as the other steps.
                    notificationManager.notify(pair.id.toString().toInt(), notificationBuilder.build())
                    pair.version = pair.version + 1
                    // Besides the third field, the position the examination step filled from
                    // pair.hatchedAlarm is now set to true.
                    val newPair = Pair(
                        pair.id,
                        pair.image,
                        true,
                        true,
                        pair.wearingRingAlarm,
                        pair.incubationState,
                        pair.incubationData,
                        pair.nestNo,
                        pair.pairType,
                        pair.father,
                        pair.mother,
                        pair.loftName,
                        pair.addedDate,
                        pair.activeEggs,
                        pair.hatchedEggs,
                        pair.notes,
                        if (userNotificationPrefs.getBoolean("sync_state", false)) 1 else 0,
                        pair.version
                    )
                    // The hatching flag is persisted together with the raised version and the
                    // current sync value.
                    dbPairDao.updatePair(newPair)
                }
            }
        }

//        4- get nests pairs for wearing rings
        // if alarm enabled and reached the preferred target date
        val alarmNotifyWearingRings = userNotificationPrefs.getBoolean("wearing_ring_alarm_state", true)
        // Defaults to true, read separately from the two switches above.
        if(alarmNotifyWearingRings) {
            val nestPairs: List<Pair> = dbPairDao.getPairsAwaitingRings()

            for (pair in nestPairs) {
                val todayDate = Calendar.getInstance()
                val nestDate = Calendar.getInstance()
                // With the default 26, a pair added on day 10 is notified from day 36 on.
                val targetWearRingNotification = userNotificationPrefs.getInt(
                    "notify_wear_ring_after",
                    26
                ) // default is 26 days
                todayDate.add(Calendar.DAY_OF_MONTH, -targetWearRingNotification)
                nestDate.timeInMillis = pair.addedDate
                // Like the two checks above, this one compares whole days, so a run that misses the
                // target day still shows it on a later day. The pair is marked below and no longer
                // listed, so it is shown once.
                if (todayDate.get(Calendar.YEAR) * 1000 + todayDate.get(Calendar.DAY_OF_YEAR)
                    >= nestDate.get(Calendar.YEAR) * 1000 + nestDate.get(Calendar.DAY_OF_YEAR)
                ) {
                    // No focus extra is added here, unlike the two steps above.
                    val intent = Intent(context, PairActivity::class.java)
                    intent.putExtra("state", 2)
                    intent.putExtra("pairID", pair.id.toString())
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Suffix 3 gives this step its own request code: id 42 yields 423.
                    val checkPendingIntent = PendingIntent.getActivity(
                        context,
                        (pair.id.toString() + "3").toInt(),
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                    val notificationBigTextStyle = NotificationCompat.BigTextStyle()
                    notificationBigTextStyle.setBigContentTitle(
                        context.getString(
                            R.string.pair_eggs_wear_ring_date,
                            pair.nestNo.toString()
                        )
                    )
                    val fatherName =
                        if (pair.father?.contains("id=") == true)
                            if (dbPigeonDao.findPigeonById(pair.father.substring(3)) != null)
                                dbPigeonDao.findPigeonById(pair.father.substring(3))!!.pigeonColor
                            else pair.father.substring(3)
                        else pair.father

                    val motherName =
                        if (pair.mother?.contains("id=") == true)
                            if (dbPigeonDao.findPigeonById(pair.mother.substring(3)) != null)
                                dbPigeonDao.findPigeonById(pair.mother.substring(3))!!.pigeonColor
                            else pair.mother.substring(3)
                        else pair.mother

                    // Unlike the other steps, the expanded text ends after the notes with no
                    // results prompt, and no summary text is set. The collapsed text below still
                    // includes the prompt.
                    notificationBigTextStyle.bigText(
                        pair.pairType + " " + fatherName + " & " + motherName + "\n" + context.getString(
                            R.string.btn_date_of_added
                        ) + " " + formatDate(pair.addedDate) + "\n" + pair.notes + "\n"
                    )

                    // Posted on the wearing_rings channel.
                    val notificationBuilder = NotificationCompat.Builder(
                        context.applicationContext,
                        "wearing_rings"
                    )

                    notificationBuilder.setSmallIcon(R.drawable.ic_notification)
                    notificationBuilder.setContentTitle(
                        context.getString(
                            R.string.pair_eggs_wear_ring_date,
                            pair.nestNo.toString()
                        )
                    )
                    notificationBuilder.setContentText(
                        pair.pairType + " " + fatherName + " & " + motherName + "\n" + context.getString(
                            R.string.click_to_add_results
                        )
                    )
                    notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    notificationBuilder.setContentIntent(checkPendingIntent)
                    notificationBuilder.setAutoCancel(true)
                    notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    notificationBuilder.setStyle(notificationBigTextStyle)
                    if (pair.image != null) {
                        notificationBuilder.setLargeIcon(loadBitmap(context, pair.image!!))
                    }                    // Sends the notification
                    val notificationManager =
                        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Same pair-id notification id as the two steps above.
                    notificationManager.notify(pair.id.toString().toInt(), notificationBuilder.build())
                    pair.version = pair.version + 1
                    // The third, fourth and fifth positions are all set to true. The fifth is the
                    // one the earlier steps copied from pair.wearingRingAlarm.
                    val newPair = Pair(
                        pair.id,
                        pair.image,
                        true,
                        true,
                        true,
                        pair.incubationState,
                        pair.incubationData,
                        pair.nestNo,
                        pair.pairType,
                        pair.father,
                        pair.mother,
                        pair.loftName,
                        pair.addedDate,
                        pair.activeEggs,
                        pair.hatchedEggs,
                        pair.notes,
                        if (userNotificationPrefs.getBoolean("sync_state", false)) 1 else 0,
                        pair.version
                    )
                    // Persists the ring flag with the raised version.
                    dbPairDao.updatePair(newPair)
                }
            }
        }

//        5- Remove all nests older than the configured number of days
        val oldNestDate = Calendar.getInstance()
        // With the default of 30 days, the cutoff is a moment thirty days before now.
        val targetDeleteDate =
            userNotificationPrefs.getInt("delete_days_for_expired_pairs", 30) // default is 30 days
        // Unlike the notification checks, this cutoff keeps the current time of day, so it is a
        // precise instant, not the start of a day. How pairs compare against it is set by the DAO
        // query.
        oldNestDate.add(Calendar.DAY_OF_MONTH, -targetDeleteDate)
        val toBeDeletedList =
            dbPairDao.getPairsByAddedDate(oldNestDate.timeInMillis)
        // Each returned pair is either removed or marked, one database call per pair.
        for (pair in toBeDeletedList) {

            // The signed-in user and sync_state are read again for every pair, so both conditions
            // are checked per pair.
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser

            // Rows are removed outright only when no Firebase user is signed in and sync is off.
            // In every other case the pair stays in the table with state 3.
            if (user == null && !userNotificationPrefs.getBoolean("sync_state", false)) {
                // delete image in the storage
                if (pair.image != null) {
                    // File.delete returns false when the file is missing or cannot be removed.
                    // That result is ignored and the row is deleted anyway.
                    val fdelete = File(pair.image)
                    fdelete.delete()
                }
                dbPairDao.deletePair(pair)
            } else {
                // Marking keeps both the row and its image file. The version is written back
                // unchanged, unlike the notification updates.
                pair.state = 3
                dbPairDao.updatePair(pair)
            }
        }

//        6- Go through all stats older than 6 months
        val oldStatsDate = Calendar.getInstance()
        // The six-month retention for stats is fixed here, not read from preferences.
        val targetDeleteStatsDate =
            6
        // Calendar clamps the day when the target month is shorter: six months back from 31 August
        // lands on the last day of February.
        oldStatsDate.add(Calendar.MONTH, -targetDeleteStatsDate)
        // Which stats fall on the old side of the cutoff is decided by the DAO query.
        val toBeDeletedStatsList =
            dbPairStatsDao.getStatsByDate(oldStatsDate.timeInMillis)
        // Stats are deleted one row at a time.
        for (stats in toBeDeletedStatsList) {
            dbPairStatsDao.deleteStats(stats)
        }

//        Start Sync now
        val auth = FirebaseAuth.getInstance()
        // Checked once more for the sync decision.
        val user = auth.currentUser
        // Both conditions are needed here. A signed-in user with sync off, or sync on with no
        // user, gets neither the hard delete above nor a sync job.
        if(user != null && userNotificationPrefs.getBoolean("sync_state", false)) {
            val workManager = WorkManager.getInstance(context)
            // REPLACE cancels any pending or running work named "sync" and queues this request, so
            // repeated broadcasts leave at most one such job. The CONNECTED constraint holds it
            // until a network is available.
            workManager.enqueueUniqueWork("sync", ExistingWorkPolicy.REPLACE, OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build())
        }
    }
    /**
     * Builds day/month/year without zero padding in the default time zone; Calendar.MONTH is
     * zero-based, hence the +1. For example, 5 March 2024 becomes "5/3/2024".
     */
    private fun formatDate(date: Long): String {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = date
        return calendar.get(Calendar.DAY_OF_MONTH).toString() + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(
            Calendar.YEAR
        )
    }

    /**
     * Maps the stored path to a content URI under the authority packageName plus ".fileprovider".
     * That authority must match a declared FileProvider whose paths cover the file's directory.
     * The whole image is then decoded through the content resolver. getUriForFile throws
     * IllegalArgumentException for a path outside those roots, and decoding a missing or
     * unreadable file throws as well. Neither is caught here or by the caller.
     */
    private fun loadBitmap(context: Context, photoPath: String): Bitmap {
        val photoFile = File(photoPath)
        val photoURI = FileProvider.getUriForFile(
            context, context.packageName + ".fileprovider",
            photoFile
        )
        return MediaStore.Images.Media.getBitmap(context.contentResolver, photoURI)
    }

    /**
     * Registers the three channels whose ids the builders in onReceive use. It runs on every
     * broadcast. Creating a channel whose id already exists does not reset the user's settings for
     * it; only its name and description can change.
     */
    private fun createNotificationChannels(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // use the NotificationManager to creating the channels
            val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // Notification channel for the eggs examination
            var channelName = context.getString(R.string.egg_examination_channel_name)
            var channelDescription =
                context.getString(R.string.egg_examination_channel_description)
            // One importance value is shared by all three channels, and high importance allows
            // heads-up display.
            var importance = NotificationManager.IMPORTANCE_HIGH

            var channel = NotificationChannel(
                "activated_eggs",
                channelName,
                importance
            )
            channel.description = channelDescription
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.enableVibration(true)
            // Public lockscreen visibility lets the full content show on a secure lock screen,
            // subject to the user's own settings.
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)
            // Notification channel for the hatched eggs
            channelName = context.getString(R.string.hatched_eggs_channel_name)
            channelDescription =
                context.getString(R.string.hatched_eggs_channel_description)

            // The hatching channel gets the same lights, colour, vibration and visibility as the
            // examination channel.
            channel = NotificationChannel(
                "hatched_eggs",
                channelName,
                importance
            )
            channel.description = channelDescription
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.enableVibration(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)

            // Notification channel for wearing rings
            channelName = context.getString(R.string.wear_ring_channel_name)
            channelDescription =
                context.getString(R.string.wear_ring_channel_description)

            // The ring channel repeats the same settings under the wearing_rings id.
            channel = NotificationChannel(
                "wearing_rings",
                channelName,
                importance
            )
            channel.description = channelDescription
            channel.enableLights(true)
            channel.lightColor = Color.GREEN
            channel.enableVibration(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(channel)

        }
    }
}
