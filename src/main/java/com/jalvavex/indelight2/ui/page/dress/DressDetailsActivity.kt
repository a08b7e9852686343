/*
 * Shows one dress's attributes in a vertical list under a toolbar with an up arrow. onCreate reads
 * the Dress passed in the intent extra named "dress", tints the navigation icon and hands the
 * dress to DressDetailsAdapter; tapping up goes back.
 */
package com.jalvavex.indelight2.ui.page.dress

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.model.Dress
import kotlinx.android.synthetic.main.activity_dress_details.*

class DressDetailsActivity : AppCompatActivity() {

    private var dress: Dress? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dress_details)

        setSupportActionBar(toolbarDressDetails)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // The extra must be present, because dress!! below throws a NullPointerException when it
        // is missing.
        dress = intent.getParcelableExtra("dress")

        // SRC_ATOP recolors the icon's visible pixels with colorControlNormal, and the ?. call
        // skips tinting when there is no icon.
        toolbarDressDetails.navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.colorControlNormal), PorterDuff.Mode.SRC_ATOP
        )
        recyclerDressDetails.apply {
            adapter =
                DressDetailsAdapter(dress!!)

            layoutManager = LinearLayoutManager(context)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when (item?.itemId) {
            // The toolbar's up arrow reports android.R.id.home and acts like the back button;
            // super still runs afterward.
            android.R.id.home -> {
                onBackPressed()
            }
        }


        return super.onOptionsItemSelected(item)
    }
}
