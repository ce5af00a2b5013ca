/*
 * Shows contact phone numbers taken from a Dashboard passed in the launching intent under
 * "product". Each of two groups, cn_tel and th_tel, is shown as one block of text, and tapping
 * that group's row opens a bottom sheet with one tappable entry per number. Tapping an entry opens
 * the phone dialer with that number. onCreate wires the toolbar and both row handlers, builds the
 * progress dialog, reads the intent extra, sets the group headings and then calls setupview to
 * fill the number blocks. The row handlers read item only when tapped, so they see the value
 * assigned later in onCreate.
 */
package com.welnovo.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.welnovo.android.config.Center
import com.welnovo.android.extensions.AppCompatActivityCustom
import com.welnovo.android.extensions.BottomSheetDialogCustom
import com.welnovo.android.models.Dashboard

import dmax.dialog.SpotsDialog

class ContactActivity : AppCompatActivityCustom() {


    private var allow_edit = false
    private var progressDialog: AlertDialog? = null
    private fun sendDataBackToPreviousActivity() {
        setResult(Activity.RESULT_OK, intent)
    }

    var page = 1
    var search: String = ""
    /**
     * Filled from the "product" extra in onCreate; if the extra is absent this stays null, so the
     * sheets get no number rows and the number blocks get null text.
     */
    var item : Dashboard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        val myToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(myToolbar);
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);


        // The navigation icon closes the activity directly instead of relying on the action bar's
        // up handling.
        myToolbar.setNavigationOnClickListener{
            finish()
        }

        val con1: LinearLayout = findViewById(R.id.con1)
        con1.setOnClickListener {
            // A new view and sheet are built on every tap, so rows from an earlier tap never carry
            // over; removeAllViews also drops any children the layout itself declares.
            val view = layoutInflater.inflate(R.layout.bottom_contact, null, false)
            val sheet = BottomSheetDialogCustom(this)

            view.findViewById<LinearLayout>(R.id.mLayoutContact).removeAllViews()
            // Adds one row per cn_tel entry, in list order; an empty or null list leaves the sheet
            // without number rows.
            item?.cn_tel?.forEach {
                val linearLayout = LinearLayout(applicationContext)

                val tv = TextView(applicationContext)
                view.findViewById<LinearLayout>(R.id.bcon3).setOnClickListener {
                    sheet.dismiss()
                }
                val textParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                // LayoutParams margins and setPadding take raw pixels, so these spacings are not
                // scaled by screen density.
                textParams.setMargins(0, 10, 0, 0)

                tv.layoutParams = textParams
                tv.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLink))
                tv.gravity = Gravity.CENTER
                tv.textSize = 20f

                linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                linearLayout.setPadding(8, 8, 8, 8)
                linearLayout.gravity = Gravity.CENTER
                linearLayout.addView(tv)

                tv.text = it
                linearLayout.setOnClickListener {

                    // ACTION_DIAL only opens the dialer with the number filled in; the call itself
                    // still needs the user, and the text is put after "tel:" as it stands.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tv.text))
                    startActivityForResult(intent, 99)
                    // The sheet is dismissed right after the dialer starts, so returning to this
                    // screen shows it closed.
                    sheet.dismiss()
                }

                view.findViewById<LinearLayout>(R.id.mLayoutContact).addView(linearLayout)
            }

            sheet.setContentView(view)
            sheet.show()

        }

        val con2: LinearLayout = findViewById(R.id.con2)
        // Same flow as the first row but for th_tel, with 12 px margins on each side and the
        // line_top background on every number row.
        con2.setOnClickListener {
            val view = layoutInflater.inflate(R.layout.bottom_contact, null, false)
            val sheet = BottomSheetDialogCustom(this)

            view.findViewById<LinearLayout>(R.id.mLayoutContact).removeAllViews()
            item?.th_tel?.forEach {
                val linearLayout = LinearLayout(applicationContext)

                val tv = TextView(applicationContext)
                view.findViewById<LinearLayout>(R.id.bcon3).setOnClickListener {
                    sheet.dismiss()
                }
                val textParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                textParams.setMargins(12, 12, 12, 12)

                tv.layoutParams = textParams
                tv.setTextColor(ContextCompat.getColor(applicationContext, R.color.colorLink))
                tv.gravity = Gravity.CENTER
                tv.textSize = 20f

                linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                linearLayout.setPadding(8, 8, 8, 8)
                linearLayout.gravity = Gravity.CENTER
                linearLayout.setBackgroundResource(R.drawable.line_top)
                linearLayout.addView(tv)

                tv.text = it
                linearLayout.setOnClickListener {

                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tv.text))
                    startActivityForResult(intent, 99)
                    sheet.dismiss()
                }

                view.findViewById<LinearLayout>(R.id.mLayoutContact).addView(linearLayout)
            }

            sheet.setContentView(view)
            sheet.show()

        }


        progressDialog = SpotsDialog.Builder()
            .setContext(this)
            .setTheme(R.style.DialogCustom)
            .build()


       // Read after the listeners are attached; this works because the listeners read item at tap
       // time, not at setup.
       item = intent.getParcelableExtra<Dashboard>("product")

        //main view

        val phonech: TextView =findViewById<TextView>(R.id.phonech)
        // Headings come from Center.getResource by key, separate from the numbers in item.
        phonech.setText(Center.getResource(applicationContext,"cn_tel"))
        val phoneth: TextView =findViewById<TextView>(R.id.phoneth)
        phoneth.setText(Center.getResource(applicationContext,"th_tel"))
        setupview()

    }

    fun setupview(){
        // Puts each number on its own line, for example a two-entry list gives "first\nsecond"; a
        // null item or list yields null.
        var cnNumbers = item?.cn_tel?.joinToString("\n");

        val num1: TextView =findViewById<TextView>(R.id.num1)
        num1.setText(cnNumbers)

        var thNumbers = item?.th_tel?.joinToString("\n");

        val num2: TextView =findViewById<TextView>(R.id.num2)
        num2.setText(thNumbers)

    }




}
