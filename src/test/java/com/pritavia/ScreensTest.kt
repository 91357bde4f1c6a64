/*
 * Robolectric tests drive the Profile and QrPay screens against a small HTTP server that serve
 * starts on localhost:8080. The server records each request's path and body in the shared requests
 * queue and answers with one fixed reply. Each test seeds shared preferences before building an
 * activity, because the screens read them during setup. It then clicks views and checks the
 * requests sent, the toasts, the preferences, the clipboard and any started intents. dispatchers
 * lets a test check that the screen's network threads go away after a reply.
 */
package com.pritavia

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Shared by every server started here; each entry is "path body", such as "/profile
 * mobile=98765&name=Asha&".
 */
val requests = LinkedBlockingQueue<String>()

/**
 * Binds the fixed port from Config, and binding fails while another server still holds it, so each
 * test must stop its server.
 */
fun serve(reply: String): HttpServer = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
    createContext("/") {
        // Image GETs have an empty body, so their entry ends in a bare space, as in "/img/q.png ".
        requests.add(it.requestURI.path + " " + it.requestBody.readBytes().decodeToString())
        // A length of 0 makes the response chunked, so a reply of any length can be written.
        it.sendResponseHeaders(200, 0)
        it.responseBody.use { out -> out.write(reply.toByteArray()) }
    }
    start()
}

// Volley replies on the main looper.
fun <T> await(value: () -> T?): T? {
    // At most 200 rounds of 50 ms each, so the wait gives up with null after about 10 seconds.
    repeat(200) {
        ShadowLooper.idleMainLooper()
        // The looper is idled first, so queued reply callbacks run before the value is checked.
        value()?.let { return it }
        Thread.sleep(50)
    }
    return null
}

/**
 * Counts NetworkDispatcher threads across the whole JVM, so threads left by earlier tests are
 * included.
 */
val dispatchers get() = Thread.getAllStackTraces().count { it.key is NetworkDispatcher }

/**
 * Null until a toast has been shown, so await { toast } waits for the first one.
 */
val toast get() = ShadowToast.getTextOfLatestToast()

/**
 * Mode 0 is private; the screens read this same file, as the tests show.
 */
val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("myApp", 0)

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    // Each test gets a new instance, so each test starts its own server, which stopApi shuts down.
    private val api = serve("{\"msg\":\"Saved\"}")
    // Lazy, so the preferences are written before the activity is built and its setup reads them.
    private val profile by lazy {
        prefs.edit().putString("name", "Ravi").putString("mobile", "98765").commit()
        Robolectric.buildActivity(Profile::class.java).setup().get()
    }
    private val etName get() = profile.findViewById<TextView>(R.id.etName)

    private fun update(name: String) {
        etName.text = name
        profile.findViewById<View>(R.id.btnUpdate).performClick()
    }

    @After
    fun stopApi() = api.stop(0)

    @Test
    fun showsSavedProfile() {
        assertEquals("Ravi", etName.text.toString())
        assertEquals("98765", profile.findViewById<TextView>(R.id.etMobile).text.toString())
    }

    @Test
    fun backClosesScreen() {
        profile.ivBack.performClick()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun updatePostsNameAndSavesIt() {
        val running = dispatchers
        // The surrounding spaces are trimmed before the name is posted and saved, as the expected
        // body and preference show.
        update(" Asha ")
        assertEquals("/profile mobile=98765&name=Asha&", requests.poll(10, SECONDS))
        assertEquals("Saved", await { toast })
        // Gives back running only once the count has dropped to at most that value; otherwise it
        // gives null after about 10 s, and the assertion fails.
        assertEquals(running, await { running.takeIf { dispatchers <= it } })
        assertEquals("Asha", prefs.getString("name", ""))
    }

    @Test
    fun shortNameIsRequiredAndNotSent() {
        // " A " trims to a single character, which the screen rejects.
        update(" A ")
        assertEquals("Required Field", etName.error)
        // An empty queue after 1 s means no request reached the server.
        assertEquals(null, requests.poll(1, SECONDS))
    }

    @Test
    fun networkErrorIsToasted() {
        // With the port closed, the post's connection is refused, and that exception's name
        // appears in the toast.
        api.stop(0)
        update("Asha")
        assertTrue(await { toast }!!.contains("ConnectException"))
    }
}

@RunWith(RobolectricTestRunner::class)
class QrPayTest {
    private fun open(): QrPay {
        // Picasso.get() takes its context from this provider, so it is registered before the
        // screen is built.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        prefs.edit().putString("mobile", "98765").putString("admin_whatsapp", "90001")
            .putString("upi_payment_id", "a@upi").commit()
        return Robolectric.buildActivity(QrPay::class.java).setup().get()
    }

    @Test
    fun loadsPaymentDetails() {
        // The reply spells its keys min_deposite and max_deposite, while the saved preferences use
        // min_deposit and max_deposit.
        val api = serve("""{"data":{"upi_payment_id":"b@upi","upi_name":"B","min_deposite":"1","max_deposite":"9","qr":"q.png"}}""")
        try {
            val running = dispatchers
            val pay = open()
            // The stored mobile is sent as phone_number.
            assertEquals("/wallet phone_number=98765&", requests.poll(10, SECONDS))
            assertEquals("b@upi", await { pay.findViewById<TextView>(R.id.tvUpi).text.toString().ifEmpty { null } })
            assertEquals(listOf("b@upi", "B", "1", "9"),
                listOf("upi_payment_id", "upi_name", "min_deposit", "max_deposit").map { prefs.getString(it, "") })
            // After the details load, the qr name from the reply is fetched under the image path.
            assertEquals("/img/q.png ", requests.poll(10, SECONDS))
            assertEquals(running, await { running.takeIf { dispatchers <= it } })
        } finally {
            api.stop(0)
        }
    }

    @Test
    fun networkErrorIsToasted() {
        // No server is started here, so the wallet request fails.
        open()
        assertTrue(await { toast }!!.startsWith("Register error"))
    }

    @Test
    fun copiesUpiId() {
        val pay = open()
        pay.upiCopy.performClick()
        // No server runs in this test, so the copied id comes from the seeded preferences.
        assertEquals("a@upi", pay.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Text Copied", toast)
    }

    @Test
    fun opensWhatsappWhenInstalled() {
        val pay = open()
        // The shadow package manager reports WhatsApp as installed only after this call.
        shadowOf(pay.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        pay.findViewById<View>(R.id.llWhatsapp).performClick()
        val intent = shadowOf(pay).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The admin_whatsapp number from the preferences is prefixed with "+91 ".
        assertEquals("https://api.whatsapp.com/send?phone=+91 90001", intent.dataString)
    }

    @Test
    fun toastsWhenWhatsappMissing() {
        open().findViewById<View>(R.id.llWhatsapp).performClick()
        assertEquals("Whatsapp app not installed in your phone", toast)
    }
}
