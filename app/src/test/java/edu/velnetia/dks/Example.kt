/*
 * Drives the notification and logging plugins under Robolectric and prints what they produce
 * instead of asserting. The notification part takes one controller through trigger, update and
 * clear, printing the NotificationManager's active notifications after each step. The logging part
 * feeds three JSON logs to a logger engine aimed at a local HTTPS AppServer through that server's
 * own trusting client. It then polls the server's recorded requests until both endpoints have
 * received something or a minute passes.
 */
package edu.velnetia.dks

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import com.google.gson.JsonObject
import com.ixtazo.plugins.localnotifications.controller.OSLCNOController
import com.ixtazo.plugins.localnotifications.helper.OSLCNOImageHelper
import com.ixtazo.plugins.localnotifications.helper.OSLCNONotificationHelper
import com.ixtazo.plugins.localnotifications.model.OSLCNOAction
import com.ixtazo.plugins.localnotifications.model.OSLCNONotificationParameters
import com.ixtazo.plugins.localnotifications.model.OSLCNOTextField
import com.ixtazo.plugins.oslogger.engines.puree.OSPureeLoggerEngine
import com.ixtazo.plugins.oslogger.enums.OSLogType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.AppServer

/**
 * The example (not a test: it asserts nothing). Run it with
 * mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Robolectric's application is the Context for the controller, the PendingIntent and the
     * logger engine.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        notifications()
        logs()
    }

    private fun notifications() {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        val controller = OSLCNOController(context, OSLCNONotificationHelper(), OSLCNOImageHelper())
        // The same intent is paired with the reply action in the parameters and passed again to
        // triggerNotification.
        val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        val parameters = OSLCNONotificationParameters(
            1, 2, "Order shipped", "Reply to ask about it", null, "dks", "Orders", "Order updates", null,
            mutableListOf(Pair(OSLCNOAction("Reply", OSLCNOTextField("Your question")), intent))
        )
        // Both callbacks only print, so the example goes on whichever one fires.
        controller.triggerNotification(parameters, intent, { println("Shown") }, { println("Error: $it") })
        show(manager)
        controller.updateNotification(1, "Thanks, we got your question")
        show(manager)
        controller.clearNotification(1)
        show(manager)
    }

    private fun show(manager: NotificationManager) {
        println("The notification manager holds ${manager.activeNotifications.size} notification(s)")
        for (status in manager.activeNotifications) {
            val extras = status.notification.extras
            // actions is null on a notification without actions, so the safe call prints null
            // rather than throwing.
            println("  #${status.id} on channel ${status.notification.channelId}: " +
                "title '${extras.getCharSequence(Notification.EXTRA_TITLE)}', text '${extras.getCharSequence(Notification.EXTRA_TEXT)}', " +
                "number ${status.notification.number}, actions ${status.notification.actions?.map { it.title }}")
        }
    }

    /**
     * logType carries the enum's ordinal, its position in the declaration, not its name, and
     * "stack" is added only when given, so only the ERROR log below has it.
     */
    private fun log(type: OSLogType, message: String, stack: String? = null) = JsonObject().apply {
        addProperty("logType", type.ordinal)
        addProperty("message", message)
        addProperty("source", "Orders")
        stack?.let { addProperty("stack", it) }
    }

    private fun logs() {
        // The server answers under the /App prefix, hands out tag-1 as LoggingTagID and rejects
        // OTLP posts without that tag-id header; use shuts it down when the block ends, even on an
        // exception.
        AppServer("App", "tag-1").use { server ->
            val engine = OSPureeLoggerEngine(context, server.client(), server.hostname(), "App",
                "appKey", "envKey", "tenantKey", "dks-example", 30)
            engine.log(log(OSLogType.INFO, "Order list opened"))
            engine.log(log(OSLogType.ERROR, "Order could not be saved", "at Orders.save(Orders.kt:12)"))
            engine.log(log(OSLogType.DEBUG, "Cache hit"))
            engine.setIsDeviceReady(true)
            println("Waiting for the next flush (every 15 s)...")
            val end = System.currentTimeMillis() + 60000
            // The loop ends only when both lists hold something or 60000 ms have passed; if just a
            // module batch has arrived, it keeps polling every 200 ms.
            while ((server.moduleLogBatches.isEmpty() || server.otlpPayloads.isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(200)
            }
            // After a timeout one or both printed lists can still be empty.
            println("Module log service received: ${server.moduleLogBatches}")
            println("OTLP endpoint received: ${server.otlpPayloads}")
        }
    }
}
