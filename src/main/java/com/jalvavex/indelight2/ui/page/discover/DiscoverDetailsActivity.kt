/*
 * Shows a dress's image gallery and lets a logged-in user try the dress on with their own photo.
 * The dress-up button checks storage permission and points, opens a picker, then uploads the
 * picked photo with the chosen body, hair, skin and theme values as one multipart request. The
 * account is re-read from the application object on every resume. A repository callback sets
 * freeTrialAvailable, which checkPointsAndDressUp reads later. Login, picker and purchase results
 * return through onActivityResult under codes 13, 111 and 231, and permission code 123 resumes the
 * dress-up path; shared preferences hold flags for the point-balance dialog and the no-point
 * banner.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener
import com.balysv.materialripple.MaterialRippleLayout
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.ApiConfig
import com.jalvavex.indelight2.data.auth.PickedDressRepository
import com.jalvavex.indelight2.data.auth.UserRepository
import com.jalvavex.indelight2.data.auth.callback.AccountCallback
import com.jalvavex.indelight2.data.auth.callback.ActionCallback
import com.jalvavex.indelight2.data.model.Dress
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.ui.page.BaseAccountActivity
import com.jalvavex.indelight2.ui.page.IabActivity
import com.jalvavex.indelight2.ui.page.LoginActivity
import com.jalvavex.indelight2.ui.page.PickActivity
import com.jalvavex.indelight2.ui.page.dress.DressDetailsActivity
import com.jalvavex.indelight2.utils.AppLog

import java.io.File
import java.util.concurrent.Executors

import me.relex.circleindicator.CircleIndicator

import okhttp3.Response

/**
 * Implements ActionCallback so that fetchDressIfTried can report back to this screen: onError
 * marks a free trial as available and onComplete only reveals the dress button.
 */
class DiscoverDetailsActivity : BaseAccountActivity(), ActionCallback {

    /**
     * Assigned in onCreate, so it is null until then and code reaching it uses safe calls.
     */
    var preferences: SharedPreferences? = null
    /**
     * Reads as true until the first onDestroy writes false. After that, updateNoPointMessage stops
     * changing the banner's visibility.
     */
    private val noPointMsgKey = "preference_no_point_msg_once"
    /**
     * Must be assigned from the intent in onCreate before the pager, help button or repository
     * call use it.
     */
    lateinit var dress: Dress

    private var noPointDialog: MaterialDialog? = null
    private var pointBalanceDialog: MaterialDialog? = null
    /**
     * Indeterminate, non-cancelable and not auto-dismissed, so only the upload callbacks close it.
     */
    var uploadDialog: MaterialDialog? = null
    /**
     * A single thread means queued uploads run one after another, never in parallel.
     */
    private val uploadExecutor = Executors.newSingleThreadExecutor()

    /**
     * Only onError sets this to true, and no shown code resets it, so once granted it holds for
     * the life of this instance.
     */
    private var freeTrialAvailable: Boolean = false

    private var pickedDressRepository = PickedDressRepository()
    private val accountUpdater = UserRepository()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover_detail)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        intent?.apply {
            // The parcelable is passed on unchanged to DressDetailsActivity and supplies the
            // images and dressId used below.
            dress = getParcelableExtra("dress")
        }


        noPointDialog = MaterialDialog.Builder(this)
                .content("Your point balance is zero. Would you like to purchase more points?")
                .positiveText("Yes")
                .onPositive(object: MaterialDialog.SingleButtonCallback{
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        openPurchase()
                        dialog.dismiss()
                    }
                })
                .negativeText("Cancel")
                .build()

        // The text is fixed when onCreate runs, using whatever account the base class holds then,
        // before onResume refreshes it; a null account shows 2.
        pointBalanceDialog = MaterialDialog.Builder(this)
                .title("Congratulation! ")
                .content("Your current InDelight Point Balance is ${account?.point ?: 2} points. Please use the points to create stunning dress-up pictures with your selfie.")
                .positiveText("Sweet")
                .onPositive(object: MaterialDialog.SingleButtonCallback{
                    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                        val editor = preferences?.edit()
                        // Clearing the flag keeps the check below false on later visits, so the
                        // dialog is shown until it is acknowledged once.
                        editor?.putBoolean("preference_need_show_point_balance",false)
                       editor?.commit()
                    }
                })
                .build()

        uploadDialog = MaterialDialog.Builder(this)
                .content("Uploading...")
                .progress(true,0)
                .cancelable(false)
                .autoDismiss(false)
                .build()

        // Defaults to false, so the dialog appears only when the flag was explicitly stored as
        // true.
        if (preferences?.getBoolean("preference_need_show_point_balance",false) == true) {
            pointBalanceDialog?.show()
        }

        findViewById<AppCompatImageView>(R.id.imageDiscoverBack).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                onBackPressed()
            }
        })
        findViewById<ViewPager>(R.id.viewPagerDiscoverDetail).apply {
            adapter = DiscoverDetailsPagerAdapter(dress.imageList)
        }
        // Binds the indicator to the same pager whose adapter was set just above, so it has the
        // page count.
        findViewById<CircleIndicator>(R.id.indicatorDiscoverDetail).setViewPager(findViewById<ViewPager>(R.id.viewPagerDiscoverDetail))

        findViewById<AppCompatImageView>(R.id.imageDiscoverHelp).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(this@DiscoverDetailsActivity, DressDetailsActivity::class.java)
                intent.putExtra("dress",dress)
                startActivity(intent)
            }
        })

        findViewById<MaterialRippleLayout>(R.id.rippleDiscoverDetailDressButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // A logged-in user first needs the storage permission. If it must be asked for,
                // onRequestPermissionsResult continues the flow under code 123.
                if (account?.isLogin == true) {
                    if (requestStoragePermission()) {
                        checkPointsAndDressUp()
                    }
                } else {
                    val intent = Intent(this@DiscoverDetailsActivity, LoginActivity::class.java)
                    // Request code 13 routes the login result back to onActivityResult.
                    startActivityForResult(intent,13)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Running on every resume makes the button reflect a login or purchase completed in
        // another screen.
        refreshDressUpButton()
    }

    override fun onDestroy() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Clears the no-point banner flag once, on the first destroy only.
        if (preferences.getBoolean(noPointMsgKey,true)) {
            val editor = preferences.edit()
            editor.putBoolean(noPointMsgKey,false)
            editor.commit()
        }
        // Uploads already queued still run, but none can be submitted after this.
        uploadExecutor.shutdown()

        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            13 -> {
                // Null when the login screen returns no data. onResume runs after this and
                // overwrites the field from the application account anyway.
                account = data?.getParcelableExtra("myAccount")
                refreshDressUpButton()
            }
            111 -> {
                // If no file comes back, nothing is uploaded. Missing integer extras fall back to
                // 0.
                val file: File? = data?.getSerializableExtra("file") as File?
                val bodyNumberType = data?.getIntExtra("bodyNumberType",0) ?: 0
                val hairNumberType = data?.getIntExtra("hairNumberType",0) ?: 0
                val skinNumberType = data?.getIntExtra("skinNumberType",0) ?: 0
                val theme = data?.getIntExtra("theme",0) ?: 0

                if (file != null) uploadDress(file,bodyNumberType,hairNumberType,skinNumberType,theme)
            }
            // After a purchase only the field is replaced; the button text is updated by the
            // following onResume.
            231 -> account = data?.getParcelableExtra("myAccount")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only one permission is requested under 123, so checking the first grant result is
            // enough.
            123 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPointsAndDressUp()
            }
        }
    }

    fun refreshDressUpButton() {
        // The application object is the shared source of the account; refreshAccount writes to it.
        account = (application as InDelightApplication).account
        Log.i("login check", "myAccount?.isLogin ${account?.isLogin}")
        if (account?.isLogin == true) {
            findViewById<AppCompatImageView>(R.id.imageDiscoverDressUpButtonIcon).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.textDiscoverDressUpButton).text = "DRESS UP"
            findViewById<AppCompatTextView>(R.id.textDiscoverFreeTrials).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.textDiscoverFreeTrials).text = getString(R.string.discover_free_trails)
            updateNoPointMessage()
            // Passing this as the callback means onError or onComplete will later show the button,
            // and may turn on the free trial.
            pickedDressRepository.fetchDressIfTried(dress.dressId.toInt(), account?.accessToken ?: "", this)
        } else {
            findViewById<AppCompatTextView>(R.id.textDiscoverFreeTrials).visibility = View.GONE
            findViewById<AppCompatImageView>(R.id.imageDiscoverDressUpButtonIcon).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.textDiscoverDressUpButton).text = "FREE DRESS UP"
        }
    }

    fun checkPointsAndDressUp() {
        // A null account counts as 0 points. For example, 0 points and no free trial show the
        // purchase dialog, 0 points with a free trial open the picker, and 1 point opens the
        // picker.
        if ((account?.point ?: 0) < 1  && !freeTrialAvailable) {
            noPointDialog?.show()
        } else {
            openPicker()
        }
    }

    fun openPurchase() {
        val intent = Intent(this@DiscoverDetailsActivity, IabActivity::class.java)
        startActivityForResult(intent, 231)
    }

    fun openPicker() {
        val intent = Intent(this@DiscoverDetailsActivity, PickActivity::class.java)
        // Request code 111 brings back the file and the body, hair, skin and theme values.
        intent.putExtra("fromDress", true)
        startActivityForResult(intent, 111)
    }

    override fun onError() {
        findViewById<CardView>(R.id.cardDiscoverDetailDressButton).visibility = View.VISIBLE
        // Overrides the free-trial text set in refreshDressUpButton.
        findViewById<AppCompatTextView>(R.id.textDiscoverFreeTrials).text = "For Free"
        freeTrialAvailable = true
    }

    override fun onComplete() {
        findViewById<CardView>(R.id.cardDiscoverDetailDressButton).visibility = View.VISIBLE
    }

    fun requestStoragePermission(): Boolean {
        // Returns the current grant state without waiting. When it is false the system dialog is
        // requested, and the caller skips dress-up until the result arrives.
        val result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (!result) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 123)
        return result
    }

    fun updateNoPointMessage() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (preferences.getBoolean(noPointMsgKey,true)) {
            // Only a point value of exactly 0 shows the banner; a null account hides it.
            findViewById<ConstraintLayout>(R.id.constraintDiscoverDetailNoPointMsg).visibility = if (account?.point == 0) View.VISIBLE else View.GONE
        }
    }

    fun refreshAccount() {
        val myAccount = (application as InDelightApplication).account
        if (myAccount?.isLogin == true) {
            // Runs asynchronously and updates only the application's account. This screen's field
            // changes on the next refreshDressUpButton.
            accountUpdater.fetchSelfData(myAccount, object: AccountCallback{
                override fun onAccountReceived(myAccount: MyAccount) {
                    (application as InDelightApplication).account = myAccount
                }

                override fun onTokenReceived(token: String) {
                    //Nothing needs to be done
                }
            })
        }
    }

    fun uploadDress(file: File, bodyShape: Int, hairColor: Int, skinColor: Int, theme: Int) {
        AppLog.debug(PickActivity.getTag(),"bodyShape: $bodyShape haircolor: $hairColor skincolor: $skinColor")
        // The dialog blocks interaction until one of the two callbacks dismisses it.
        uploadDialog?.show()
        // Uploads share the screen's single-thread executor, shut down in onDestroy.
        AndroidNetworking.upload(ApiConfig.baseUrl + "api/picked_dress")
                .setExecutor(uploadExecutor)
                .addMultipartFile("user_image", file)
                .addMultipartParameter("dress_id", dress.dressId)
                .addMultipartParameter("body_shape", bodyShape.toString())
                .addMultipartParameter("hair_color", hairColor.toString())
                .addMultipartParameter("skin_color", skinColor.toString())
                .addMultipartParameter("theme", theme.toString())
                .addMultipartParameter("authorization", account?.accessToken)
                .build()
                .getAsOkHttpResponseAndString(object : OkHttpResponseAndStringRequestListener {
                    // The body is only logged, not parsed. The UI work is posted to the main
                    // thread, while finish() is called directly on the callback thread, so the
                    // screen closes after any response.
                    override fun onResponse(okHttpResponse: Response?, response: String?) {
                        AppLog.debug(PickActivity.getTag(),response.toString())
                        runOnUiThread(object: Runnable{
                            override fun run() {
                                uploadDialog?.dismiss()
                                refreshAccount()
                                Toast.makeText(this@DiscoverDetailsActivity,"Your photos will be ready soon.",Toast.LENGTH_LONG).show()
                            }
                        })
                        finish()
                    }

                    // The screen stays open after an error, so the user can start the dress-up
                    // again.
                    override fun onError(anError: ANError) {
                        AppLog.debug(PickActivity.getTag(),anError.errorBody)
                        runOnUiThread(object: Runnable{
                            override fun run() {
                                uploadDialog?.dismiss()
                                Toast.makeText(this@DiscoverDetailsActivity,"Something is wrong.",Toast.LENGTH_LONG).show()
                            }
                        })

                    }
                })
    }
}
