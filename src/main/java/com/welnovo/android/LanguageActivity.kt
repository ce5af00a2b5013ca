/*
 * Lets the user pick one of two languages, save the choice and reload the app's texts for it.
 * onCreate builds the progress dialog, then setupview labels the screen and ticks the row that
 * matches Center.lang, and setupEvents wires the two rows and the save button. Tapping a row only
 * changes the local lang field and moves the tick between the two images; nothing is stored until
 * save. Save writes lang through Center.saveLang and into Center.lang, then shows the dialog while
 * Center.loadResource runs; its callback re-enables the button, dismisses the dialog and sets
 * RESULT_OK.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.welnovo.android.config.Center
import com.welnovo.android.config.LANGUAGE
import com.welnovo.android.extensions.AppCompatActivityCustom
import dmax.dialog.SpotsDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class LanguageActivity : AppCompatActivityCustom() {
    private var progressDialog: AlertDialog? = null
    /**
     * Pending choice, starting from the current language, so saving without tapping a row stores
     * the same value again.
     */
    var lang: LANGUAGE = Center.lang

    private fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, intent)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_language);

        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.DialogCustom).build()

        setupview()
        setupEvents()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupEvents() {
        // Each row sets lang and clears the other row's image with resource 0, so exactly one tick
        // stays visible.
        findViewById<RelativeLayout>(R.id.mRow1).setOnClickListener {
            lang = LANGUAGE.th
            findViewById<ImageView>(R.id.chkImage1).setImageResource(R.drawable.check_mark_black_outline)
            findViewById<ImageView>(R.id.chkImage2).setImageResource(0)
        }

        findViewById<RelativeLayout>(R.id.mRow2).setOnClickListener {
            lang = LANGUAGE.cn
            findViewById<ImageView>(R.id.chkImage2).setImageResource(R.drawable.check_mark_black_outline)
            findViewById<ImageView>(R.id.chkImage1).setImageResource(0)
        }
        findViewById<Button>(R.id.mSave).setOnClickListener {
            // The button stays disabled until the loadResource callback runs, so repeated taps
            // cannot start overlapping saves and reloads.
            findViewById<Button>(R.id.mSave).isEnabled = false
            Center.saveLang(applicationContext, lang)
            Center.lang = lang
            doAsync {
                uiThread { it.progressDialog?.show() }
                // Reload the texts for the newly chosen language
                Center.loadResource(applicationContext) {
                    findViewById<Button>(R.id.mSave).isEnabled = true
                    doAsync {
                        uiThread { progressDialog?.dismiss() }
                    }
                    // RESULT_OK lets the caller learn that the language changed.
                    setResult(Activity.RESULT_OK)
                }
            }
        }
    }

    fun setupview() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = Center.getResource(applicationContext, "change_language")
        // The two names are fixed literals rather than lookups through Center.getResource, so they
        // do not change with the selected language.
        findViewById<TextView>(R.id.mTitle1).text = "ภาษาไทย"
        findViewById<TextView>(R.id.mTitle2).text = "中国"
        findViewById<Button>(R.id.mSave).text = Center.getResource(applicationContext, "save")
        // Any language other than th ticks the second row.
        if (Center.lang == LANGUAGE.th) {
            findViewById<ImageView>(R.id.chkImage1).setImageResource(R.drawable.check_mark_black_outline)
            findViewById<ImageView>(R.id.chkImage2).setImageResource(0)
        } else {
            findViewById<ImageView>(R.id.chkImage2).setImageResource(R.drawable.check_mark_black_outline)
            findViewById<ImageView>(R.id.chkImage1).setImageResource(0)
        }
    }

}
