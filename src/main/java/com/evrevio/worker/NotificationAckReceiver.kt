/*
 * Hands the id from the tapped notification action to WorkerNotifications.enqueueAcknowledgement;
 * an intent without that extra passes 0.
 */
package com.evrevio.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the "Potwierdzam" action of an urgent notification.
 */
class NotificationAckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WorkerNotifications.enqueueAcknowledgement(context, intent.getLongExtra(WorkerNotifications.EXTRA_NOTIFICATION_ID, 0L))
    }
}
