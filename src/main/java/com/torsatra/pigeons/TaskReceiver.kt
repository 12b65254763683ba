/*
 * Handles a task's alarm broadcast: it makes sure the "tasks" notification channel exists, loads
 * the task by the "id" extra, posts its title and notes as a notification, then either marks a
 * one-shot task inactive or moves a repeating task's alarmDate forward and schedules the next
 * exact alarm. In both cases the task's version is incremented and the row is saved. The pending
 * intent uses the same request code, intent and context as RestartAlarmReceiver, so an alarm set
 * here replaces, and is found by, the one set after boot.
 */
package com.torsatra.pigeons

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Calendar

class TaskReceiver : BroadcastReceiver(){
    /**
     * the notification channel to create for android oreo and higher devices
     */
    private fun createChannel(context: Context) {
        // Channels exist only from Android O; re-creating an existing channel id leaves its
        // importance and the user's settings unchanged, so calling this on every broadcast is
        // fine.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(
            "tasks",
            context.getString(R.string.tasks_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.description = context.getString(R.string.tasks_channel_description)
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.GREEN
        notificationChannel.enableVibration(true)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        notificationManager.createNotificationChannel(notificationChannel)
    }

    override fun onReceive(context: Context, intent: Intent) {
        createChannel(context)
        val db = MyLoftDatabase.getInstance(context)
        val taskDao = db.taskDao()
        // The DAO takes the id as a string, and a missing "id" extra is looked up as "0".
        val task = taskDao.getTaskById(intent.getIntExtra("id", 0).toString())
        if (task != null) {
                val builder = NotificationCompat.Builder(context.applicationContext, "tasks")
                builder.setSmallIcon(R.drawable.ic_notification)
                builder.setContentTitle(task.title)
                builder.setContentText(task.notes)
                builder.priority = NotificationCompat.PRIORITY_HIGH
                builder.setAutoCancel(true)
                builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Using task.id as the notification id means a new alert for the same task
                // replaces the previous one.
                notificationManager.notify(task.id, builder.build())
                if(task.repeat==null) task.active = false
                else{
                    val calToSet = Calendar.getInstance()
                    calToSet.timeInMillis = task.alarmDate
                    //dismiss all the alarms were skipped
                    do{
                        calToSet.add(when(task.repeat){
                            0-> Calendar.HOUR
                            1-> Calendar.DAY_OF_MONTH
                            2-> Calendar.WEEK_OF_MONTH
                            3-> Calendar.MONTH
                            else -> Calendar.DAY_OF_MONTH
                        }
                            , task.repeatValue)
                    }while (System.currentTimeMillis()>calToSet.timeInMillis)
                    task.alarmDate = calToSet.timeInMillis
                    val alarmIntent = Intent(context, TaskReceiver::class.java)
                    val taskId = task.id
                    alarmIntent.putExtra("id", taskId)
                    val alarm =
                        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // FLAG_CANCEL_CURRENT drops any matching pending intent first, so the alarm
                    // set below uses the new one.
                    val operation = PendingIntent.getBroadcast(
                        context.applicationContext,
                        taskId,
                        alarmIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarm.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            task.alarmDate,
                            operation
                        )
                    } else {
                        alarm.setExact(
                            AlarmManager.RTC_WAKEUP,
                            task.alarmDate,
                            operation
                        )
                    }
                }
                task.version += 1
                taskDao.update(task)
            }
    }
}
