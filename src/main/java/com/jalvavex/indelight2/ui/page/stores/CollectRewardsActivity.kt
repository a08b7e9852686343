/*
 * Lists reward actions through CollectRewardsAdapter and reacts to its clicks. Action 2 stamps the
 * time and opens the feedback page in a custom tab. Action 3 shares the account's share code as
 * plain text. When the user comes back to this activity more than ten seconds after the stamp,
 * onResume sends requestFillQuestion. A 200 reply then refetches the account, stores it on the
 * application, and pushes the new discount into the adapter.
 */
package com.jalvavex.indelight2.ui.page.stores

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.data.auth.UserRepository
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.utils.AppLog
import com.jalvavex.indelight2.utils.openInCustomTab
import kotlinx.android.synthetic.main.activity_collect_rewards.*

class CollectRewardsActivity : AppCompatActivity(), ItemClickListener<Int?> {

  private val rewardRepository = UserRepository()
  // Zero means no feedback visit is pending. onItemClick sets it, and any successful reply clears
  // it.
  private var lastFeedbackTime: Long = 0
  private var account: MyAccount? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_collect_rewards)
    account = (application as InDelightApplication).account

    setSupportActionBar(toolbarCollectRewards)
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeButtonEnabled(true)

    recyclerCollectRewards.apply {
      adapter = CollectRewardsAdapter(account?.discount ?: 0, this@CollectRewardsActivity)
      layoutManager = LinearLayoutManager(context)
    }
  }

  override fun onResume() {
    super.onResume()
    // Coming back from the feedback page opened more than 10 seconds ago
    if (System.currentTimeMillis() - lastFeedbackTime > 10000 && lastFeedbackTime > 0) {
      // For example, opened at 1,000 ms and resumed at 12,000 ms gives 11,000 > 10,000, so the
      // request is sent. Resuming at 8,000 ms keeps the stamp, so a later resume can still send
      // it. A null account skips the request.
      account?.also { myAccount ->
        rewardRepository
            .requestFillQuestion(myAccount)
            .doOnSuccess { response ->
              AppLog.debug("UserApi", "${response.body()}")
              // answered: later resumes send nothing until the page is opened again
              lastFeedbackTime = 0

              // lastFeedbackTime is already cleared for every success code. Only 200 shows the
              // toast and reloads the account.
              if (response.code() == 200) {
                Toast.makeText(
                    this@CollectRewardsActivity, "Complete.",
                    Toast.LENGTH_LONG
                ).show()
                reloadAccount()
              }
            }
            .subscribe({}, {
              // Errors skip doOnSuccess, so lastFeedbackTime stays set and the next qualifying
              // resume retries.
              Toast.makeText(this@CollectRewardsActivity, "Something is wrong.", Toast.LENGTH_LONG).show()
            })
      }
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

  // Action codes come from CollectRewardsAdapter, and values other than 2 and 3 are ignored.
  override fun onItemClick(action: Int?) {
    if (action == 2) {
      lastFeedbackTime = System.currentTimeMillis()
      openInCustomTab(this, "https://www.sample-studio.example/feedback")
    } else if (action == 3) {
      val sendIntent: Intent = Intent().apply {
        this.action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_TEXT, "${account?.shareCode}")
        type = "text/plain"
      }
      startActivity(sendIntent)
    }
  }

  // Must only run when account is non-null. It writes the fetched account to the application and
  // updates the adapter's discount in place before redrawing the list.
  fun reloadAccount() {
    rewardRepository.fetchSelfData(account!!, object : AccountCallback {
      override fun onAccountReceived(myAccount: MyAccount) {
        (application as InDelightApplication).account = myAccount
        recyclerCollectRewards.adapter.let { adapter ->
          adapter as CollectRewardsAdapter
          adapter.discount = myAccount.discount
          recyclerCollectRewards.adapter?.notifyDataSetChanged()
        }
      }

      // Token callbacks are not used by this screen.
      override fun onTokenReceived(token: String) {

      }
    })
  }
}
