/*
 * Robolectric tests drive OSLCNOController with the real notification and image helpers and check
 * what reaches the NotificationManager shadow. Before each test a MockWebServer starts with a
 * small PNG queued for the notification picture, and it is shut down after. The parameters helper
 * builds notification 7 with a channel, a sound and two actions, one of which has a reply field.
 * trigger collects the success and error callbacks in the order they ran. The tests cover full
 * delivery, the empty-title error, fallbacks for a missing channel name, count and picture, a
 * single update after a reply, and clearing.
 */
package com.ixtazo.plugins.localnotifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.ixtazo.plugins.localnotifications.controller.OSLCNOController
import com.ixtazo.plugins.localnotifications.helper.OSLCNOImageHelper
import com.ixtazo.plugins.localnotifications.helper.OSLCNONotificationHelper
import com.ixtazo.plugins.localnotifications.model.OSLCNOAction
import com.ixtazo.plugins.localnotifications.model.OSLCNOError
import com.ixtazo.plugins.localnotifications.model.OSLCNONotificationParameters
import com.ixtazo.plugins.localnotifications.model.OSLCNOSound
import com.ixtazo.plugins.localnotifications.model.OSLCNOTextField
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class OSLCNOControllerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val controller = OSLCNOController(context, OSLCNONotificationHelper(), OSLCNOImageHelper())
    /**
     * One immutable PendingIntent serves as the content intent and every action's intent, so
     * assertions can compare against this one object.
     */
    private val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
    private val pictures = MockWebServer()

    @Before
    fun servePicture() {
        val png = ByteArrayOutputStream()
        // A real PNG, so the image helper has something it can decode. Only one response is
        // queued, so only the first picture request gets it.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        pictures.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        pictures.start()
    }

    @After
    fun stopServer() = pictures.shutdown()

    /**
     * The defaults give a complete notification, and each test overrides just the fields it
     * checks.
     */
    private fun parameters(
        id: Int = 7, title: String = "Title", image: String? = pictures.url("/picture.png").toString(),
        channelName: String? = "My Alerts", channelDescription: String? = "Alerts", number: Int? = 3
    ) = OSLCNONotificationParameters(
        id, number, title, "Text", image, "app", channelName, channelDescription,
        OSLCNOSound("ding", Uri.parse("content://sounds/ding")),
        mutableListOf(
            Pair(OSLCNOAction("Reply", OSLCNOTextField("Your answer")), intent),
            Pair(OSLCNOAction("Open", null), intent)
        )
    )

    private fun trigger(parameters: OSLCNONotificationParameters): MutableList<Any> {
        val outcomes = mutableListOf<Any>()
        // Success adds a string and failure adds the OSLCNOError itself, so the list shows which
        // path ran and how many times.
        controller.triggerNotification(parameters, intent, { outcomes.add("success") }, { outcomes.add(it) })
        return outcomes
    }

    @Test
    fun showsNotificationOnItsChannel() {
        assertEquals(listOf("success"), trigger(parameters()))

        // The channel ID joins the source, the channel name without its space, and the sound's
        // file name: "app" + "MyAlerts" + "ding".
        val channel = manager.getNotificationChannel("app.MyAlerts.ding")
        assertEquals("My Alerts", channel.name)
        assertEquals("Alerts", channel.description)
        assertEquals(Uri.parse("content://sounds/ding"), channel.sound)

        val notification = shadowOf(manager).getNotification(7)
        assertEquals("app.MyAlerts.ding", notification.channelId)
        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // The small icon is the launcher icon from the app's own package.
        assertEquals("ic_launcher", context.resources.getResourceEntryName(notification.smallIcon.resId))
        assertEquals("edu.velnetia.dks", context.resources.getResourcePackageName(notification.smallIcon.resId))
        assertNotNull(notification.extras.get(NotificationCompat.EXTRA_PICTURE))
        assertEquals(3, notification.number)
        assertEquals(intent, notification.contentIntent)
        assertEquals(listOf("Reply", "Open"), notification.actions.map { it.title })
        // Only the action built with a text field carries a remote input. It is keyed by
        // REPLY_CONTENT and labelled with the field's text.
        val reply = notification.actions[0].remoteInputs.single()
        assertEquals(OSLCNOController.REPLY_CONTENT, reply.resultKey)
        assertEquals("Your answer", reply.label)
        assertNull(notification.actions[1].remoteInputs)
    }

    @Test
    fun emptyTitleDeliversNothing() {
        // The error is reported instead of success, and no channel or notification exists
        // afterwards, so the title is checked before the channel is made.
        assertEquals(listOf<Any>(OSLCNOError.EMPTY_TITLE_ERROR), trigger(parameters(title = "")))
        assertTrue(manager.notificationChannels.isEmpty())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }

    @Test
    fun fallsBackWhenChannelNumberOrPictureAreMissing() {
        // A dispatcher that answers 404 to every request takes over from the queued picture, so
        // the image load fails.
        pictures.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest) = MockResponse().setResponseCode(404)
        }
        // A null channel name and an empty description both fall back to defaults, and a count of
        // -1 is shown as 0.
        trigger(parameters(channelName = null, channelDescription = "", number = -1))

        // The fallback name "Default" takes the channel name's place in the channel ID.
        val channel = manager.getNotificationChannel("app.Default.ding")
        assertEquals("Default", channel.name)
        assertEquals("Default channel", channel.description)
        val notification = shadowOf(manager).getNotification(7)
        assertEquals(0, notification.number)
        // A failed picture load still delivers the notification, just without a big picture.
        assertFalse(notification.extras.containsKey(NotificationCompat.EXTRA_PICTURE))
    }

    @Test
    fun updatesOnceAfterReply() {
        trigger(parameters())
        // The first update after a trigger keeps the original channel, replaces the text and sets
        // a timeout of 3000 ms.
        controller.updateNotification(7, "Thanks")

        val updated = shadowOf(manager).getNotification(7)
        assertEquals("app.MyAlerts.ding", updated.channelId)
        assertEquals("Thanks", updated.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(3000, updated.timeoutAfter)

        controller.updateNotification(7, "Again")
        // A second update posts with no channel ID, so the remembered channel serves one update
        // only.
        assertNull(shadowOf(manager).getNotification(7).channelId)
    }

    @Test
    fun clearsNotification() {
        trigger(parameters())
        controller.clearNotification(7)
        // Clearing by ID removes the notification from the manager.
        assertNull(shadowOf(manager).getNotification(7))
    }
}
