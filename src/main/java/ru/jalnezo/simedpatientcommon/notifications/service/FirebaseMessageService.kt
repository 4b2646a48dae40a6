/*
 * Receives Firebase Cloud Messaging pushes and decides how each one is handled. A message with a
 * visible body first triggers a repository fetch, then has its "objectType" parsed and is routed
 * to a local notification or to an activity opened at once. Silent messages with type 101 and
 * data-only messages instead start or wake the background ActionsService. Refreshed tokens are
 * written to private shared preferences, and the companion's getFirebaseToken reads them back for
 * other code.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper
import ru.jalnezo.simedpatientcommon.core.repository.NotificationsRepository

@Suppress("unused")
class FirebaseMessageService : FirebaseMessagingService() {
    // Made on first use: a service has no context yet while it is being constructed.
    private val _repository: NotificationsRepository by lazy { NotificationsRepository(this, true) }

    /**
     * A notification with a body is shown. A notification without a body acts only when
     * "objectType" is exactly "101". A message with no notification payload at all always triggers
     * the action.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.notification != null) {
            if (remoteMessage.notification!!.body != null) {
                sendNotification(remoteMessage)
            } else {
                // Silent message with object type 101 triggers a background sync
                val sObjectType = remoteMessage.data["objectType"]
                if (sObjectType != null) {
                    if (sObjectType == "101") {
                        action()
                    }
                }
            }
        } else {
            action()
        }
    }

    /**
     * ActionsService must be initialized with this context before getInstance is called, so init
     * runs first when needed. A running service is woken, and an idle one runs a single pass.
     */
    private fun action() {

        if (!ActionsService.isInitialized()) {
            ActionsService.init(this)
        }

        if (ActionsService.getInstance().isRunning) {
            ActionsService.getInstance().wakeUp()
        } else {
            ActionsService.getInstance().runOnce()
        }
    }

    /**
     * Storing the token lets getFirebaseToken return it later, outside this service.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
        saveTokenBD(token)
    }

    /**
     * The preferences file and the key use the same string value. apply() writes asynchronously,
     * so a read made right away in this process still sees the new value through the same
     * SharedPreferences.
     */
    private fun saveTokenBD(token: String) {
        val context: Context = this
        val sharedPref = context.getSharedPreferences(
            SHARED_PREFERENCES_FIREBASE, Context.MODE_PRIVATE
        )
        val editor = sharedPref.edit()
        editor.putString(FIREBASE_TOKEN, token)
        editor.apply()
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        // The fetch runs before "objectType" is parsed, so a message whose type is invalid still
        // triggers the fetch.
        loadNotificationInBD(remoteMessage)

        try {

            // A missing or non-numeric "objectType" is caught and logged.
            val objectType = remoteMessage.data["objectType"].orEmpty().toInt()
            val dataRemote = remoteMessage.data
            actionProcessing(objectType, dataRemote, remoteMessage.notification)

        } catch (e: NumberFormatException) {
            Log.e(TAG, "Received invalid linkedObjectType")
            e.printStackTrace()
        }
    }

    private fun actionProcessing(
        objectType: Int, data: Map<String, String>,
        notification: RemoteMessage.Notification?
    ) {
        // data["objectId"] replaces this default even when the key is absent, which leaves null.
        // Map lookup does not throw, so the catch blocks here never fire.
        var rawLinkedObjectId: String? = "-1"
        try {
            rawLinkedObjectId = data["objectId"]
        } catch (ignored: Exception) {
        }

        var rawUserBarcode: String? = null
        try {
            rawUserBarcode = data["clientCard"]
        } catch (ignored: Exception) {
        }

        // Stays 0 when "notificationId" is missing (the !! throws and is caught) or is not
        // numeric.
        var idNotification = 0
        try {
            idNotification = data["notificationId"]!!.toInt()
        } catch (ignored: Exception) {
        }

        // Types without a branch, or unknown types, are dropped silently. Two branches open the
        // main activity directly instead of posting a notification.
        when (ApplicationNotificationType.getValue(objectType)) {
            ApplicationNotificationType.reception_record -> {
                showNotification(
                    notification,
                    NotificationType.ReceptionRecord,
                    idNotification,
                    objectType,
                    rawLinkedObjectId,
                    rawUserBarcode
                )
            }
            ApplicationNotificationType.SiMedMobileProblem -> {
                showNotification(
                    notification,
                    NotificationType.SiMedMobileProblem,
                    idNotification,
                    objectType,
                    rawLinkedObjectId,
                    rawUserBarcode
                )
            }
            ApplicationNotificationType.notification -> {
                showNotification(
                    notification,
                    NotificationType.Notification,
                    idNotification,
                    objectType,
                    rawLinkedObjectId,
                    rawUserBarcode
                )
            }
            ApplicationNotificationType.DocumentForReview -> {
                val context: Context = this
                val cls = (application as SimedApplication).mainActivityClass
                val intentRecord = Intent(context, cls)
                // Required because startActivity is called from a service context, which has no
                // task of its own.
                intentRecord.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intentRecord.putExtra("target_type", objectType)
                intentRecord.putExtra("clientCard", rawUserBarcode)
                intentRecord.putExtra("DOC_ID", rawLinkedObjectId)
                startActivity(intentRecord)
            }
            ApplicationNotificationType.ReceptionRecordReminder -> {
                val context: Context = this
                val cls = (application as SimedApplication).mainActivityClass
                val intentRecord = Intent(context, cls)
                intentRecord.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intentRecord.putExtra("target_type", objectType)
                // ReceptionRecordReminder sends the clinic id and the object id under "target_id",
                // unlike DocumentForReview, which uses "DOC_ID" and "clientCard".
                intentRecord.putExtra("clinic_id", DataPathDefault.clinicIdLoadFromXml(context))
                intentRecord.putExtra("target_id", rawLinkedObjectId)
                startActivity(intentRecord)
            }
            ApplicationNotificationType.DocumentForReviewAdvanced -> {
                // The notification id takes the place of the linked object id here, so the
                // generated local id is derived from "notificationId" instead of "objectId".
                showNotification(
                    notification,
                    NotificationType.DocumentForReviewAdvanced,
                    idNotification,
                    objectType,
                    data["notificationId"],
                    rawUserBarcode
                )
            }
            else -> {
            }
        }
    }

    /**
     * Example: objectType 3 with linkedObjectId "42" gives 30042. A null or non-numeric id counts
     * as 0 and gives 30000, and "-1" gives 29999.
     */
    private fun getGenerateIdNotification(objectType: Int, linkedObjectId: String?): Int {
        var intLinkedObjectId = 0

        try {
            intLinkedObjectId = linkedObjectId.orEmpty().toInt()
        } catch (e: NumberFormatException) {
        }

        return objectType * 10000 + intLinkedObjectId
    }

    private fun showNotification(
        notification: RemoteMessage.Notification?,
        notificationType: NotificationType,
        remoteId: Int,
        objectType: Int,
        linkedObjectId: String?,
        userBarcode: String?
    ) {
        val idNotification = getGenerateIdNotification(objectType, linkedObjectId)
        // The !! holds because this is reached only from sendNotification, which runs only after
        // onMessageReceived has checked that notification is non-null.
        val textMessage = notification!!.body
        val title = notification.title
        val dateTimeNotificationStr = DateTimeHelper().setDateTimeNow().toString()
        val context: Context = this
        val clinicId = DataPathDefault.clinicIdLoadFromXml(context)

        // An empty or null body ends here, so nothing is posted and no broadcast is sent.
        if (textMessage == null || textMessage == "") {
            return
        }

        val notificationApp = NotificationApp(
            clinicId,
            idNotification,
            title,
            textMessage,
            dateTimeNotificationStr,
            null,
            false,
            false,
            notificationType,
            "",
            remoteId,
            objectType,
            linkedObjectId,
            false,
            0,
            0
        )
        notificationApp.userBarcode = userBarcode

        PushNotificationHelper.sendPushNotification(context, notificationApp)

        // Only reception-record notifications tell the rest of the app to refresh, through a
        // package-scoped broadcast.
        if (notificationType == NotificationType.ReceptionRecord) {
            sendBroadcast("ru.jalnezo.reception_record")
        }
    }

    /**
     * With no "clientCard" the fetch covers everything. Otherwise it is limited to that card's
     * user.
     */
    private fun loadNotificationInBD(remoteMessage: RemoteMessage) {
        var userBarcode = ""

        try {
            val rawUserBarcode = remoteMessage.data.get("clientCard")
            if (rawUserBarcode != null) {
                userBarcode = rawUserBarcode
            }
        } catch (ignored: Exception) {
        }

        if (userBarcode.isEmpty()) {
            _repository.fetch(true)
        } else {
            _repository.fetchForUser(userBarcode, true)
        }

    }

    private fun sendBroadcast(action: String) {
        val intent = Intent(action)
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"

        @JvmField
        val SHARED_PREFERENCES_FIREBASE = "FIREBASE_NOTIFICATION_TOKEN"
        @JvmField
        val FIREBASE_TOKEN = "FIREBASE_NOTIFICATION_TOKEN"

        /**
         * Throws when onNewToken has never stored a token. Reading the default "-1" is how the
         * code detects that case, so a stored literal "-1" would be treated as missing too.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun getFirebaseToken(context: Context): String {

            val sharedPref = context.getSharedPreferences(
                SHARED_PREFERENCES_FIREBASE, Context.MODE_PRIVATE
            )

            val firebaseToken = sharedPref.getString(FIREBASE_TOKEN, "-1")

            if (firebaseToken == "-1")
                throw Exception("not token")

            return firebaseToken!!
        }
    }

}
