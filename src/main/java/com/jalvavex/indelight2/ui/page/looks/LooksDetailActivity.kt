/*
 * Shows one picked dress-up as a swipeable pager of images and lets the user like it, hide it,
 * save the current image to the public DCIM folder, or request a theme merge for the current page.
 * The PickPhoto from the launching intent feeds LooksDetailsPagerAdapter. onResume, applyTheme and
 * scheduleReload call loadPhotos, whose answer arrives in onPhotosLoaded; there the matching entry
 * replaces pickPhoto and the pager may be rebuilt. Each page string doubles as a status: an empty
 * string shows the submit button, and "_under_processing" shows a hint and re-checks every 3000
 * ms. Dialogs are built once in onCreate and dismissed in onDestroy, which also cancels the
 * pending re-check.
 */
package com.jalvavex.indelight2.ui.page.looks

import io.reactivex.Single
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.interfaces.OkHttpResponseAndStringRequestListener
import com.balysv.materialripple.MaterialRippleLayout
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.bumptech.glide.Glide
import com.jalvavex.indelight2.data.ApiConfig
import com.jalvavex.indelight2.data.auth.PickedDressRepository
import com.jalvavex.indelight2.data.auth.callback.PickPhotoListCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.entities.PickPhoto
import com.jalvavex.indelight2.ui.page.PickActivity
import com.jalvavex.indelight2.ui.page.dress.DressDetailsActivity
import com.jalvavex.indelight2.utils.AppLog
import com.jalvavex.indelight2.utils.scanMediaFile
import com.jalvavex.indelight2.utils.writeBitmap
import com.androidnetworking.error.ANError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.Response
import me.relex.circleindicator.CircleIndicator
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The activity is its own PickPhotoListCallback, so repository results come back to onPhotosLoaded
 * and onFinished; onItemClick does nothing.
 */
class LooksDetailActivity : AppCompatActivity(), ItemClickListener<PickPhoto>, PickPhotoListCallback {

    val photoRepository = PickedDressRepository()
    /**
     * Filled from the "pickPhoto" extra in onCreate before any handler reads it, and swapped in
     * onPhotosLoaded for the fresh entry with the same id, so later clicks use the latest URLs.
     */
    lateinit var pickPhoto: PickPhoto
    var myAccount: MyAccount? = null
    var deleteDialog: MaterialDialog? = null
    var savingDialog: MaterialDialog? = null
    private var tryThemeDialog: MaterialDialog? = null
    var uploadingDialog: MaterialDialog? = null
    /**
     * Holds at most one pending re-check, because scheduleReload cancels the old Timer before
     * storing a new one.
     */
    private var reloadTimer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_looks_detail)

        pickPhoto = intent.getParcelableExtra<PickPhoto>("pickPhoto")

        // Confirming here calls deletePhoto; the dialog is dismissed only after the request has
        // been started.
        this.deleteDialog =
            MaterialDialog.Builder(this).content("Are you sure you want to delete this dress-up?")
                .positiveText("Yes").onPositive {
                        dialog, which ->
                    deletePhoto()
                    dialog.dismiss()
                }.negativeText("Cancel").build()

        this.savingDialog = MaterialDialog.Builder(this).content("Saving...")
            .progress(true, 0).cancelable(false)
            .autoDismiss(false).build()

        this.tryThemeDialog = MaterialDialog.Builder(this).content("Are you sure you want to try this theme?")
            .positiveText("Yes").onPositive {
                    dialog, which ->
                applyTheme()
                dialog.dismiss()
            }.negativeText("Cancel").build()
        this.uploadingDialog = MaterialDialog.Builder(this).content("Uploading...")
            .progress(true, 0).cancelable(false)
            .autoDismiss(false).build()

        // The account may be null, so every later use goes through ?. and falls back to a
        // placeholder token.
        this.myAccount = (application as InDelightApplication).account

        val viewpagerLooksDetail = findViewById<ViewPager>(R.id.viewPagerLooksDetail).apply {
            adapter = LooksDetailsPagerAdapter(pickPhoto)
        }
        // The indicator is bound after the adapter is set, so it gets the page count from that
        // adapter.
        findViewById<CircleIndicator>(R.id.indicatorLooksDetail).setViewPager(viewpagerLooksDetail)

        findViewById<ViewPager>(R.id.viewPagerLooksDetail).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Looks up the selected page's string by index; for example, with imageUrls ["a", "",
            // "_under_processing"], page 1 shows submit and hides the hint, and page 2 shows share
            // and the hint and queues a re-check. A plain URL only swaps the buttons and leaves
            // the hint as it was.
            override fun onPageSelected(position: Int) {

                val pickPhotoList = pickPhoto.imageUrls
                val select = pickPhotoList[findViewById<ViewPager>(R.id.viewPagerLooksDetail).currentItem]

                if (select == "") {
                    showSubmitButton();
                    hideProcessingHint();
                } else {
                    showShareButton();
                    if (select == "_under_processing") {
                        showProcessingHint();
                        scheduleReload()
                    }
                }

            }
        })

        findViewById<Button>(R.id.LooksDetailsButtonSubmit)
            .setOnClickListener {

                // Submitting asks for confirmation first, and applyTheme runs only on "Yes".
                showTryThemeDialog()

        }

        findViewById<AppCompatImageView>(R.id.imageLooksDetailsLike).apply {
            // The first icon comes from the parcelled liked flag, and later icons come from the
            // server reply to switchLike.
            setImageResource(if (pickPhoto.liked) R.drawable.ic_favorite_black else R.drawable.ic_favorite_border_black)
        }

        findViewById<AppCompatImageView>(R.id.imageLooksBack)
            .setOnClickListener { onBackPressed() }

        findViewById<AppCompatImageView>(R.id.imageLooksHelp)
            .setOnClickListener {
                // Passes the dress of the photo held by the current adapter, which is the one set
                // at the last rebuild.
                val intent = Intent(this, DressDetailsActivity::class.java)
                intent.putExtra(
                    "dress",
                    (findViewById<ViewPager>(R.id.viewPagerLooksDetail).adapter as LooksDetailsPagerAdapter).pickPhoto.dress
                )
                startActivity(intent)
            }

        findViewById<MaterialRippleLayout>(R.id.rippleLooksDetailsLike)
            .setOnClickListener {
                // pickPhoto.id must parse as an Int, or toInt throws NumberFormatException. A
                // reply body of "like" shows the filled heart, and any other body shows the
                // border. Errors reach the empty error handler and leave the icon unchanged.
                this.photoRepository.switchLike(pickPhoto.id.toInt(), this.myAccount?.accessToken ?: ".")
                    .doOnSuccess { response ->
                        val like = response.body()
                        AppLog.debug("Switch", like.toString())
                        findViewById<AppCompatImageView>(R.id.imageLooksDetailsLike).apply {
                            setImageResource(if (like == "like") R.drawable.ic_favorite_black else R.drawable.ic_favorite_border_black)
                        }
                    }
                    .subscribe({ }, { })
            }

        findViewById<MaterialRippleLayout>(R.id.rippleLooksDetailsHide).setOnClickListener {
            deleteDialog?.show()
        }

        findViewById<MaterialRippleLayout>(R.id.rippleLooksDetailsShare).setOnClickListener {
            // The saving dialog stays up until saveToGallery finishes or Glide reports a failure,
            // because it is not cancelable and does not dismiss itself.
            savingDialog?.show()
            Glide.with(it)
                .asBitmap()
                .load((pickPhoto.imageUrls)[findViewById<ViewPager>(R.id.viewPagerLooksDetail).currentItem])
                .into(object : SimpleTarget<Bitmap>() {

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        saveToGallery(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        savingDialog?.dismiss()
                        Toast.makeText(this@LooksDetailActivity, "Something is wrong.", Toast.LENGTH_LONG).show()
                    }
                })
        }

    }


    fun scheduleReload() {
        // Runs loadPhotos once, 3000 ms later, on the Timer's own thread. Each call starts a new
        // Timer in place of (cancelling) the pending one, and none once the screen is destroyed.
        if (isDestroyed) return
        reloadTimer?.cancel()
        reloadTimer = Timer("SettingUp", false)
        reloadTimer?.schedule(
            object : TimerTask() {
                override fun run() {
                    // The Timer fires only once, so polling goes on only while onPhotosLoaded
                    // keeps calling scheduleReload.
                    loadPhotos()
                }
            }, 3000 )
    }

    fun applyTheme() {

        // The theme number is the page index plus one: page 0 sends "1" and page 2 sends "3".
        val themeId: Int =
            findViewById<ViewPager>(R.id.viewPagerLooksDetail).currentItem + 1
        val pickedDressId: String = pickPhoto.id

        Log.i("Fetch image", "viewPagerLooksDetail:" + themeId)

        uploadingDialog?.show()

        // This upload gets its own single-thread executor, and both callbacks shut it down so its
        // thread can end.
        val uploadExecutor = Executors.newSingleThreadExecutor()
        AndroidNetworking.upload(ApiConfig.baseUrl + "api/picked_dress/merge_new_theme")
            .setExecutor(uploadExecutor)
            .addMultipartParameter("theme", themeId.toString())
            .addMultipartParameter("picked_dress_id", pickedDressId)
            .addMultipartParameter("authorization", this.myAccount?.accessToken)
            .build()
            .getAsOkHttpResponseAndString(object : OkHttpResponseAndStringRequestListener {
                override fun onResponse(okHttpResponse: Response?, response: String?) {
                    uploadExecutor.shutdown()
                    uploadingDialog?.dismiss()
                    AppLog.debug(PickActivity.getTag(), response.toString())
                    runOnUiThread {
                        uploadingDialog?.dismiss()
                        Toast.makeText(
                            this@LooksDetailActivity,
                            "Your photos will be ready soon.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Reloading after success lets onPhotosLoaded pick up the server's new status;
                    // a page that now reads "_under_processing" then shows the hint and starts
                    // polling.
                    loadPhotos()
                }

                override fun onError(anError: ANError) {
                    // handle error
                    uploadExecutor.shutdown()
                    uploadingDialog?.dismiss()
                    AppLog.debug(PickActivity.getTag(), anError.errorBody)
                    runOnUiThread {
                        Toast.makeText(
                            this@LooksDetailActivity,
                            "Something is wrong.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            })
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen comes back to the front, so changes made elsewhere show up.
        loadPhotos()
    }

    fun loadPhotos(){
        // Only the first page of 5 entries is requested. If this photo is not among them,
        // onPhotosLoaded finds no match and nothing is updated.
        photoRepository.fetchMyPickedDresses(myAccount?.accessToken ?: "", 1, 5, this)
    }

    override fun onItemClick(photo: PickPhoto?) {
    }

    /**
     * Only the entry whose id equals the shown photo's id is used; all other entries are ignored.
     */
    override fun onPhotosLoaded(list: List<PickPhoto>) {
        for (photo in list){
            if(photo.id == pickPhoto.id ){
                // pickPhoto.id ;reload it
                // if finish loading : hide "_under_processing" hint

                val currentIndex =
                    findViewById<ViewPager>(R.id.viewPagerLooksDetail).currentItem

                val oldCurrentImageUrl =
                    pickPhoto.imageUrls[findViewById<ViewPager>(R.id.viewPagerLooksDetail).currentItem]

                // The fresh imageUrls must have an entry at the current index for the lookup on
                // the next line to succeed.
                pickPhoto =  photo
                val currentImageUrl =
                    pickPhoto.imageUrls[findViewById<ViewPager>(R.id.viewPagerLooksDetail).currentItem]

                // While the current page is still "_under_processing" after a non-empty URL, only
                // another check is queued. Otherwise the pager is rebuilt so the new URLs show, and a
                // page that has just turned "_under_processing" shows the hint and queues a check.
                if(currentImageUrl == "_under_processing" && oldCurrentImageUrl != ""){
                    scheduleReload();

                    Log.i("_under_processing", "****** ReCheck ImageUrl:" + currentImageUrl + " ** OldCurrentImageUrl" + oldCurrentImageUrl)

                } else {
                    val viewpagerLooksDetail = findViewById<ViewPager>(R.id.viewPagerLooksDetail).apply {
                        adapter = LooksDetailsPagerAdapter(pickPhoto)
                    }
                    findViewById<CircleIndicator>(R.id.indicatorLooksDetail).setViewPager(viewpagerLooksDetail)
                    // Puts the user back on the page they were viewing; for example, if they were
                    // on page 2, the rebuilt pager is set to page 2 again.
                    findViewById<ViewPager>(R.id.viewPagerLooksDetail).currentItem = currentIndex
                    if(currentImageUrl != "_under_processing"){
                        hideProcessingHint()
                    } else {
                        showProcessingHint()
                        scheduleReload()
                    }
                }
                Log.i("PickPhoto", "AsynPickPhoto update pickPhoto.id：" + pickPhoto.id)
            }
        }

    }

    /**
     * The repository's finish signal is only logged; no dialog or view depends on it.
     */
    override fun onFinished() {
        AppLog.debug("L", "onFailed")
    }



    fun hideProcessingHint(){
        findViewById<TextView>(R.id.Looks_detail_Processing_Textview).apply {
            // INVISIBLE keeps the hint's space in the layout, so showing it again does not shift
            // other views.
            visibility = View.INVISIBLE
        }
    }
    fun showProcessingHint(){
        findViewById<TextView>(R.id.Looks_detail_Processing_Textview).apply {
            visibility = View.VISIBLE
        }
    }

    fun showTryThemeDialog(){
        this.tryThemeDialog?.show()
    }

    /**
     * The share control and the submit button are shown one at a time: one is VISIBLE and the
     * other GONE.
     */
    fun showShareButton(){
        findViewById<MaterialRippleLayout>(R.id.rippleLooksDetailsShare).apply {
            visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.LooksDetailsButtonSubmit).apply {
            visibility = View.GONE
        }
    }

    fun showSubmitButton(){
        findViewById<Button>(R.id.LooksDetailsButtonSubmit).apply {
            visibility = View.VISIBLE
        }
        findViewById<MaterialRippleLayout>(R.id.rippleLooksDetailsShare).apply {
            visibility = View.GONE
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a queued loadPhotos from firing after the screen is gone;
        // scheduleReload also refuses to start once isDestroyed is true.
        reloadTimer?.cancel()
        // Every dialog is dismissed so that none stays attached to the destroyed window.
        deleteDialog?.dismiss()
        savingDialog?.dismiss()
        tryThemeDialog?.dismiss()
        uploadingDialog?.dismiss()
    }

    /**
     * Hides this dress-up on the server. Only a 200 reply returns result code 12 with the account
     * extra and closes the screen; other codes and errors leave it open.
     */
    fun deletePhoto() {
        this.photoRepository.switchHide(pickPhoto.id.toInt(), this.myAccount?.accessToken ?: ".")
            .doOnSuccess { response ->
                val result = response.body()
                AppLog.debug("Switch", result.toString())
                if (response.code() == 200) {
                    setResult(12, Intent().apply { putExtra("myAccount", myAccount) })
                    finish()
                }
            }
            .subscribe({ }, { })
    }

    fun saveToGallery(bitmap: Bitmap) {
        // saveImage runs through the Callable; the saving dialog is dismissed on success and on failure.
        Single.fromCallable(Callable<Unit> { saveImage(bitmap) })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({
                this.savingDialog?.dismiss()
                Toast.makeText(this@LooksDetailActivity, "Saved.", Toast.LENGTH_LONG).show()
            }, {
                this.savingDialog?.dismiss()
                Toast.makeText(this@LooksDetailActivity, "Something is wrong.", Toast.LENGTH_LONG).show()
            }
            )

    }

    private fun saveImage(bitmap: Bitmap) {
        // Writes into the shared DCIM directory; mkdirs creates it if it is missing and does
        // nothing if it already exists.
        val imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).path
        val dir = File(imagePath);
        dir.mkdirs();
        // The current time in milliseconds gives each save its own .png name, so repeated saves do
        // not overwrite each other.
        val imageFile = File(dir, System.currentTimeMillis().toString() + ".png");
        imageFile.writeBitmap(bitmap);
        // scanMediaFile is called only after the bitmap has been written, so the finished file is
        // what gets passed on.
        this@LooksDetailActivity.scanMediaFile(imageFile);
    }
}
