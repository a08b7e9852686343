/*
 * Shows the current application account's redeem code and discount on a gift-card screen. The code
 * is hidden when an account exists but is not logged in. A link opens the gift-card page in a
 * custom tab.
 */
package com.jalvavex.indelight2.ui.page.stores

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.utils.openInCustomTab
import kotlinx.android.synthetic.main.activity_redeem_code.*

class RedeemCodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_code)
        setSupportActionBar(toolbarRedeemCode)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // An empty title keeps the toolbar from showing the activity label.
        title = ""

        val account = (application as InDelightApplication).account
        textGiftCardRedeemCode.text = "${account?.redeemCode}"
        textGiftCardDiscount.text = "${account?.discount}"

        // A null account leaves the code view visible, and the template prints "null" there.
        if (account != null && !account.isLogin) {
            textGiftCardRedeemCode.visibility = View.GONE
        }

        textGiftCardUrl.setOnClickListener {
            openInCustomTab(this, "http://sample-studio.example/giftcard")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
