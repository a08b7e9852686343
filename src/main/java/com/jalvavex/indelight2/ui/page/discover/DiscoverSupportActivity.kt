/*
 * A help screen with a toolbar back button and a support list. The list adapter reports the chosen
 * entry to onItemClick as a number. Number 1 opens IabActivity, 2 to 7 each open a fixed web page
 * in a custom tab, and any other value, null included, does nothing.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.ui.page.IabActivity
import com.jalvavex.indelight2.utils.openInCustomTab

class DiscoverSupportActivity : AppCompatActivity(), ItemClickListener<Int> {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover_support)
        setSupportActionBar(findViewById(R.id.toolbarDiscoverSupport))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Tints the toolbar's up arrow with the control colour; SRC_ATOP keeps the icon's shape
        // and replaces its colour.
        findViewById<Toolbar>(R.id.toolbarDiscoverSupport).navigationIcon?.setColorFilter(
            ContextCompat.getColor(this, R.color.colorControlNormal),
            PorterDuff.Mode.SRC_ATOP
        )
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerDiscoverSupport)
        // The activity is the click listener, so the adapter's chosen numbers come back to
        // onItemClick.
        recyclerView.adapter = DiscoverSupportAdapter(this)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            if (item.itemId == android.R.id.home) {
                // The home item acts like the back button, then the call still goes on to super.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onItemClick(selected: Int?) {
        when (selected) {
            1 -> {
                startActivity(Intent(this, IabActivity::class.java))
            }
            2 -> {
                openInCustomTab(this, "https://www.app-site.example/company")
            }
            3 -> {
                openInCustomTab(this, "https://www.app-site.example/brand")
            }
            4 -> {
                openInCustomTab(this, "https://www.app-site.example/tips")
            }
            5 -> {
                openInCustomTab(this, "https://www.app-site.example/feedback")
            }
            6 -> {
                openInCustomTab(this, "https://www.app-site.example/partner")
            }
            7 -> {
                openInCustomTab(this, "https://www.app-site.example/contact")
            }
        }
    }
}
