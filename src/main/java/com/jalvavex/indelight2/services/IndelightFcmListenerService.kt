package com.jalvavex.indelight2.services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.data.auth.UserRepository
import com.jalvavex.indelight2.utils.AppLog

/**
 * Handles Firebase Cloud Messaging callbacks. A new token is sent to the backend only when the
 * application's account is logged in. Incoming messages and sent message ids are only logged.
 */
class IndelightFcmListenerService : FirebaseMessagingService() {

    companion object {
        private val TAG = IndelightFcmListenerService::class.java.simpleName
    }

    /**
     * If no account is logged in, the new token is not sent anywhere. A null access token is sent
     * as an empty string.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val userRepository = UserRepository()
        val account = (application as InDelightApplication).account
        if (account != null && account.isLogin) {
            userRepository.registerDevice(token, account.accessToken ?: "")
            Log.i(TAG, "device token sent")
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        AppLog.verbose(TAG, "onMessageReceived")
        // The data payload is logged only when it has entries.
        if (!message.data.isNullOrEmpty()) {
            AppLog.verbose(TAG, message.data.toString())
        }
        // When the message carries no notification, the body prints as "null".
        AppLog.verbose(TAG, "Remote Notification: ${message.notification?.body}")

    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onMessageSent(msgId: String) {
        super.onMessageSent(msgId)
        AppLog.verbose(TAG, msgId)
    }

    override fun onSendError(msgId: String, exception: Exception) {
        super.onSendError(msgId, exception)
    }
}
