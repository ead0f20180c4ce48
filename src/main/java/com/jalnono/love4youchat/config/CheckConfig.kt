package com.jalnono.love4youchat.config

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.jalnono.love4youchat.R

// The launcher: stores the link setting where Weber and WebActivity read it, then opens Weber.
class CheckConfig : AppCompatActivity() {

    companion object {
        const val KEY = "LINK"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Written before Weber starts because Weber reads the link from these preferences; apply()
        // updates the in-memory values at once.
        this.getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
            .edit().putString(KEY, getString(R.string.link)).apply()
        startActivity(Intent(this, Weber::class.java))
        // Finished so that Back from Weber leaves the app instead of returning here.
        finish()
    }
}
