/*
 * Lets the user change their profile name. The name and mobile fields start from the "myApp"
 * preferences, the update button checks the name, and update() posts both fields to the profile
 * endpoint. When the reply parses, the server's message is shown and the trimmed name is saved
 * back, so the screen shows it next time; the mobile value is sent but never stored here.
 */
package com.pritavia

import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class Profile : AppCompatActivity() {
    lateinit var sharedPreferences: SharedPreferences
    lateinit var ivBack: ImageView
    private lateinit var etName: EditText
    private lateinit var etMobile: EditText
    private lateinit var btnUpdate: AppCompatButton
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // This is the same preferences file the wallet screen reads; a missing name or mobile key
        // leaves that field empty.
        sharedPreferences = getSharedPreferences("myApp", MODE_PRIVATE)
        ivBack = findViewById(R.id.ivBack)
        ivBack.setOnClickListener {
            finish()
        }
        etName = findViewById(R.id.etName)
        etMobile = findViewById(R.id.etMobile)
        btnUpdate = findViewById(R.id.btnUpdate)
        etName.setText("${sharedPreferences.getString("name","")}")
        etMobile.setText("${sharedPreferences.getString("mobile","")}")
        btnUpdate.setOnClickListener {
            // The name is checked after trimming: " A " becomes "A", length 1, and is rejected, so
            // at least two non-space characters are needed.
            if (TextUtils.isEmpty(etName.text.toString().trim()) || etName.text.toString().trim().length < 2) {
                etName.error = "Required Field"
            } else {
                update()
            }
        }

    }

    private fun update() {
        val url = Config.PROFILE_API
        val stringRequest: StringRequest = object : StringRequest(
            Method.POST, url,
            {
                try {
                    val jsonObject = JSONObject(it)
                    // getString throws JSONException when "msg" is absent, so both the toast and
                    // the name save below are skipped in that case.
                    Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show()
                    sharedPreferences.edit().putString("name",etName.text.toString().trim()).apply()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            },

            {
                Toast.makeText(
                    this,
                    it.toString(),
                    Toast.LENGTH_LONG
                ).show()
            }) {
            // Volley calls this when it builds the form-encoded POST body, so the field values are
            // read at send time.
            public override fun getParams(): MutableMap<String, String> {
                val MyData: MutableMap<String, String> = HashMap()
                MyData["mobile"] = etMobile.text.toString().trim()
                MyData["name"] = etName.text.toString().trim()
                return MyData
            }

        }
        // A fresh queue is made for each update and stopped once this request finishes, whether it
        // succeeded or failed.
        val requestQueue: RequestQueue = Volley.newRequestQueue(this)
        requestQueue.addRequestFinishedListener<String> { requestQueue.stop() }
        requestQueue.add(stringRequest)
    }

}
