/*
 * After the device boots, re-creates alarms that do not survive a reboot: one daily repeating
 * broadcast to DailyWorker at the hour and minute stored in preferences, and one exact alarm per
 * active Task aimed at TaskReceiver. Each alarm is created only when PendingIntent.getBroadcast
 * with FLAG_NO_CREATE finds no matching pending intent, so alarms already registered are left
 * untouched. Task alarms use the application context, the task id as request code and a
 * TaskReceiver intent, which is the same identity TaskReceiver uses when it reschedules, so each
 * side finds the other's alarms.
 */
package com.torsatra.pigeons

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.preference.PreferenceManager
import java.util.Calendar

class RestartAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        /** Setup the Repeating Alarm that keeps our notifications working**/
        /**
         * If the Broadcast that launches this Receiver is the BOOT_COMPLETED one, setup the repeating alarm,
         * else, do nothing.
         */
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            //set alarms again, there's 2 of them.
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val calendar: Calendar = Calendar.getInstance()
            // Only hour and minute are set, so seconds and milliseconds keep the current time's
            // values and the first trigger carries them over.
            calendar.set(Calendar.HOUR_OF_DAY, pref.getInt("hour", 14))
            calendar.set(Calendar.MINUTE, pref.getInt("minute", 0))
            val now: Calendar = Calendar.getInstance()

            /**If the set time is still ahead today we use it, otherwise we move the Calendar object
             * to the following day so that it is after now **/
            val firstAlarmTime =  if (calendar.timeInMillis- now.timeInMillis > 0) calendar.timeInMillis else {
                calendar.add(Calendar.DATE, 1)
                calendar.timeInMillis
            }
            val dailyIntent = Intent(context, DailyWorker::class.java)
            val alarmManager =
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            //setting up daily pair work at the chosen time (2 pm by default).
            if (PendingIntent.getBroadcast(
                    context,
                    1,
                    dailyIntent,
                    PendingIntent.FLAG_NO_CREATE
                ) == null
            ) {
                val pendingIntent =
                    PendingIntent.getBroadcast(
                        context,
                        1,
                        dailyIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    firstAlarmTime,
                    AlarmManager.INTERVAL_DAY,
                    pendingIntent
                )
            }

            val db = MyLoftDatabase.getInstance(context)
            val taskDao = db.taskDao()
            val activeTasks = taskDao.getActiveTasks()
            for (task in activeTasks) {
                // active is nullable, so this comparison skips tasks whose flag is null as well as
                // false.
                if (task.active == true) {
                    val taskIntent = Intent(context, TaskReceiver::class.java)
                    taskIntent.putExtra("id", task.id)
                    if (PendingIntent.getBroadcast(
                            context.applicationContext,
                            task.id,
                            taskIntent,
                            PendingIntent.FLAG_NO_CREATE
                        ) == null
                    ) {
                        val operation = PendingIntent.getBroadcast(
                            context.applicationContext,
                            task.id,
                            taskIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT
                        )
                        // setExactAndAllowWhileIdle lets the alarm fire during Doze from API 23,
                        // and older releases fall back to setExact; an alarmDate already in the
                        // past makes the alarm fire right away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            alarmManager.setExactAndAllowWhileIdle(
                                AlarmManager.RTC_WAKEUP,
                                task.alarmDate,
                                operation
                            )
                        } else {
                            alarmManager.setExact(
                                AlarmManager.RTC_WAKEUP,
                                task.alarmDate,
                                operation
                            )
                        }
                    }
                }
            }
        }
    }

}
