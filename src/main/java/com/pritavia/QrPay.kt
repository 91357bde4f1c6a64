/*
 * Shows the details for a UPI deposit. On creation it posts the stored mobile number to the wallet
 * endpoint, then shows the returned UPI id and QR image and caches the UPI id, name and deposit
 * limits in the "myApp" preferences. The copy button and the chat link read preferences rather
 * than the views, so the copy button copies the last cached UPI id, which is empty until a fetch
 * has succeeded. The chat link opens a WhatsApp conversation with the stored admin number, and
 * only when that app's package is found.
 */
package com.pritavia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.squareup.picasso.Picasso

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class QrPay : AppCompatActivity() {
    private lateinit var ivQr: ImageView
    private lateinit var tvUpi: TextView
    private lateinit var llWhatsapp: LinearLayout
    lateinit var upiCopy: TextView
    private lateinit var sharedPreferences: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_qr_pay)
        sharedPreferences = getSharedPreferences("myApp", Context.MODE_PRIVATE)
        ivQr = findViewById(R.id.ivQr)
        tvUpi = findViewById(R.id.tvUpi)
        upiCopy = findViewById(R.id.upiCopy)
        llWhatsapp = findViewById(R.id.llWhatsapp)
        getWallet()
        upiCopy.setOnClickListener {
            val myClipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

            // The default is non-null, so the !! holds even when the key has never been written.
            val text = sharedPreferences.getString("upi_payment_id", "")!!
            val myClip = ClipData.newPlainText("text", text)
            myClipboard.setPrimaryClip(myClip)

            Toast.makeText(
                applicationContext, "Text Copied",
                Toast.LENGTH_SHORT
            ).show()
        }
        llWhatsapp.setOnClickListener {
            // The stored number is prefixed with the +91 country code and a space before it goes
            // into the link.
            val phone = "+91 ${sharedPreferences.getString("admin_whatsapp", "")}"
            val url = "https://api.whatsapp.com/send?phone=$phone"
            try {
                // Throws NameNotFoundException when WhatsApp isn't installed
                val pm: PackageManager = packageManager
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(
                    this,
                    "Whatsapp app not installed in your phone",
                    Toast.LENGTH_SHORT
                ).show()
                e.printStackTrace()
            }
        }
    }

    private fun getWallet() {
        val url = Config.WALLET_API
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            {
                try {
                    val jsonObject = JSONObject(it)

                    // A reply without a "data" object throws here, so nothing is cached or shown.
                    val data = jsonObject.getJSONObject("data")
                    val editor = sharedPreferences.edit()
                    editor.putString("upi_payment_id", "${data.optString("upi_payment_id")}")
                    editor.putString("upi_name", "${data.optString("upi_name")}")
                    // The server's keys min_deposite and max_deposite are stored as min_deposit
                    // and max_deposit, so readers of the preferences must use the latter names.
                    editor.putString("min_deposit", "${data.optString("min_deposite")}")
                    editor.putString("max_deposit", "${data.optString("max_deposite")}")
                    tvUpi.text = "${data.optString("upi_payment_id")}"
                    editor.apply()

                    // The "qr" field is a path appended to Config.IMAGE_URL; Picasso loads the
                    // image into ivQr after this callback returns.
                    val image = "${Config.IMAGE_URL}${
                        data.optString(
                            "qr"
                        )
                    }"
                    Picasso.get().load(image).into(ivQr)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },
            {
                Toast.makeText(
                    applicationContext,
                    "Register error" + it,
                    Toast.LENGTH_LONG
                ).show()
            }) {
            override fun getParams(): MutableMap<String, String> {
                val MyData: MutableMap<String, String> = HashMap()
                // The mobile number saved in preferences picks the wallet; when it is missing,
                // phone_number is sent empty.
                MyData["phone_number"] = "${sharedPreferences.getString("mobile", "")}"
                return MyData
            }

        }
        // This queue serves a single request and is stopped as soon as that request finishes.
        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(stringRequest)
    }

}
