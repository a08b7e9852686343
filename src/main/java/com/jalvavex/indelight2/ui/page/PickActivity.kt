/*
 * Lets the user choose a photo, body type, hair color and skin tone, each on its own ViewPager,
 * then saves the choice and may hand it back to the calling screen. onCreate wires the four pagers
 * and the submit and close buttons, and creates PhotoSelectionStore, which the photo and body page
 * listeners update as pages change. Each onResume reloads up to five newest photos from the photo
 * folder and moves every pager to its stored position. The first window focus change adds a circle
 * behind the photo, hair and skin pagers, sized from their laid-out height. Submitting saves the
 * file and all four positions, and when started with fromDress it also returns the chosen number
 * types and file as a result.
 */
package com.jalvavex.indelight2.ui.page

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.entities.MediaSource
import com.jalvavex.indelight2.ui.page.hint.PickHintActivity
import com.jalvavex.indelight2.utils.AppLog
import com.jalvavex.indelight2.utils.getPhotoDirectory
import com.jalvavex.indelight2.utils.listFiles
import com.jalvavex.indelight2.utils.toLocalMedia

class PickActivity : BaseAccountActivity(), HintCallback {
    companion object {
        /**
         * The class's simple name, used as the log tag through getTag.
         */
        private val TAG = PickActivity::class.java.simpleName
        fun getTag(): String = this.TAG
    }

    private var circlesAdded = false

    // ミラーの背景に使用する円オブジェクトのレイアウトサイズ変更
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // This runs here rather than in onCreate because the pagers are not laid out until the
        // window has focus. Before that their width and height read as 0. The circles are added
        // on the first focus change only.
        if (!circlesAdded) setupCircleShapes()
        circlesAdded = true
    }

    /**
     * Builds the same centered circle for each of the three pagers, so it relies on their final
     * width and height already being measured.
     */
    fun setupCircleShapes() {
        //--------写真部分
        val shapeFaceLayout = ImageView(this)
        shapeFaceLayout.background = getDrawable(R.drawable.shape_circle)
        // The view is added before its layoutParams are read, because an ImageView built in code
        // has no layout params until addView gives it defaults; setting height first would
        // dereference null.
        findViewById<ConstraintLayout>(R.id.LayoutFace).addView(shapeFaceLayout)

        //円の高さ・幅をviewpagerの高さに指定する。
        val face = findViewById<ViewPager>(R.id.viewPagerPickerPhoto)
        shapeFaceLayout.layoutParams.height = face.height
        shapeFaceLayout.layoutParams.width = face.height
        //円の横方向のスタート位置をviewpagerの横幅の半分−viewpagerの高さの半分にする。
        shapeFaceLayout.x = ((face.width / 2) - (face.height / 2)).toFloat()
        //円の縦方向のスタート位置をviewpagerのスタート位置と同じにする。
        shapeFaceLayout.y = face.y

        // -----髪色部分
        val shapeHairLayout = ImageView(this)
        shapeHairLayout.background = getDrawable(R.drawable.shape_circle)
        findViewById<ConstraintLayout>(R.id.LayoutHair).addView(shapeHairLayout)
        //円の高さ・幅をviewpagerの高さに指定する。
        val hair = findViewById<ViewPager>(R.id.viewPagerPickerHair)
        shapeHairLayout.layoutParams.height = hair.height
        shapeHairLayout.layoutParams.width = hair.height
        //円の横方向のスタート位置をviewpagerの横幅の半分−viewpagerの高さの半分にする。
        shapeHairLayout.x = ((hair.width / 2) - (hair.height / 2)).toFloat()
        //円の縦方向のスタート位置をviewpagerのスタート位置と同じにする。
        shapeHairLayout.y = hair.y

        // -----肌の色部分
        val shapeSkinLayout = ImageView(this)
        shapeSkinLayout.background = getDrawable(R.drawable.shape_circle)
        findViewById<ConstraintLayout>(R.id.LayoutSkin).addView(shapeSkinLayout)
        //円の高さ・幅をviewpagerの高さに指定する。
        val skin = findViewById<ViewPager>(R.id.viewPagerPickerSkin)
        shapeSkinLayout.layoutParams.height = skin.height
        shapeSkinLayout.layoutParams.width = skin.height
        //円の横方向のスタート位置をviewpagerの横幅の半分−viewpagerの高さの半分にする。
        shapeSkinLayout.x = ((skin.width / 2) - (skin.height / 2)).toFloat()
        //円の縦方向のスタート位置をviewpagerのスタート位置と同じにする。
        shapeSkinLayout.y = skin.y
    }

    /**
     * Default shared preferences, assigned in onCreate and used to persist the hint flag.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Read from the "fromDress" intent extra; when false the submit label becomes "SAVE", and when
     * true submit also returns a result with the chosen values.
     */
    var fromDress = false
    private var hintShownFirstTime = false
    /**
     * Created in onCreate before any pager listener is attached, since those listeners and
     * onResume read and write it.
     */
    lateinit var photoSelectionStore : PhotoSelectionStore

    // 前の画面から受け取ったuserPhotoList
    private val photoList = mutableListOf<MediaSource>()
    // files in the photo folder at the last resume
    private var photoFileCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick)

        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The stored flag defaults to false when it was never written.
        hintShownFirstTime = prefs?.getBoolean("preference_hint_first_time", hintShownFirstTime) ?: false

        // 前画面から遷移したか確認
        val startIntent = intent
        if (null != startIntent) {
            fromDress = startIntent.getBooleanExtra("fromDress", fromDress)
        }

        // 前画面がDressActivityではない場合実施
        if (!fromDress) {
            findViewById<AppCompatTextView>(R.id.textPickerSubmit).text = "SAVE"
        }

        // 前回設定時のポジション設定
        photoSelectionStore = PhotoSelectionStore(this)

        // PICKERの写真のviewpager設定
        val viewPagerPickerPhoto = findViewById<ViewPager>(R.id.viewPagerPickerPhoto)
        // The adapter starts with an empty list; onResume replaces its photos every time the
        // activity resumes. A click that carries no index moves the photo pager to the body
        // pager's current page.
        viewPagerPickerPhoto.adapter = UserPhotoPagerAdapter(mutableListOf(), this, object: ItemClickListener<Int> {
            override fun onItemClick(t: Int?) {
                viewPagerPickerPhoto.currentItem = t ?: findViewById<ViewPager>(R.id.viewPagerPickerBody).currentItem
            }
        })

        viewPagerPickerPhoto.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) { photoSelectionStore.photoPosition = position }
        })
        // getDimension returns pixels, which are divided by the screen density and negated. For
        // example, 60 px at density 3.0 gives a margin of −20, letting neighbouring pages overlap
        // the current one.
        viewPagerPickerPhoto.pageMargin = -(this.resources.getDimension(R.dimen.dimens_picker_photo_padding) / this.resources.displayMetrics.density).toInt()

        // PICKERの肌のviewpager設定
        val viewPagerPickerSkin = findViewById<ViewPager>(R.id.viewPagerPickerSkin)
        viewPagerPickerSkin.adapter = SkinTonePagerAdapter(object : ItemClickListener<Int>{
            override fun onItemClick(t: Int?) {
                // A click with a null index leaves the pager where it is.
                viewPagerPickerSkin.currentItem = t ?: viewPagerPickerSkin.currentItem
            }
        })

        // PICKERの髪色のviewpager設定
        val viewPagerPickerHair = findViewById<ViewPager>(R.id.viewPagerPickerHair)
        viewPagerPickerHair.adapter = HairColorPagerAdapter(object : ItemClickListener<Int>{
            override fun onItemClick(t: Int?) {
                viewPagerPickerHair.currentItem = t ?: viewPagerPickerHair.currentItem
            }
        })

        // PICKERのbodyのviewpager設定
        val viewPagerPickerBody = findViewById<ViewPager>(R.id.viewPagerPickerBody)
        viewPagerPickerBody.adapter = PickerPagerAdapter(object: ItemClickListener<Int>{
            override fun onItemClick(t: Int?) {
                viewPagerPickerBody.currentItem = t ?: viewPagerPickerBody.currentItem
            }
        })
        viewPagerPickerBody.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) { photoSelectionStore.bodyPosition = position }
        })
        viewPagerPickerBody.pageMargin = -(this.resources.getDimension(R.dimen.dimens_picker_body_padding) / this.resources.displayMetrics.density).toInt()

        // decide関数
        findViewById<AppCompatTextView>(R.id.textPickerSubmit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // 写真が未設定の場合の処理
                if (viewPagerPickerPhoto.currentItem < 1) {
                    // Page 0 holds no photo, so submitting there only shows this message and
                    // leaves the screen open.
                    Toast.makeText(view!!.context, "Please take a photo.", Toast.LENGTH_LONG).show()
                    return
                }

                // userのphotoをMediaSourceクラスで作成
                val photo: MediaSource = photoList[viewPagerPickerPhoto.currentItem - 1]

                // userのbodyのnumberType
                val selectedBody = (viewPagerPickerBody.adapter as PickerPagerAdapter).picker.bodyTypes[viewPagerPickerBody.currentItem]
                // userの髪の色のnumberType
                val userHairColor = (viewPagerPickerHair.adapter as HairColorPagerAdapter).picker.items[viewPagerPickerHair.currentItem]
                // userの肌の色のnumberType
                val userSkinTone = (viewPagerPickerSkin.adapter as SkinTonePagerAdapter).picker.items[viewPagerPickerSkin.currentItem]

                AppLog.debug(
                    PickActivity.getTag(),
                    "photo: $photo body: $selectedBody userHair: $userHairColor userSkin: $userSkinTone 強制設定 theme 0"
                )

                //ここでユーザーの写真を保存する
                val pickedFile = photo.file
                if (null != pickedFile) {
                    // Saves the photo file together with all four pager positions. The hair and
                    // skin positions are stored only here, since their pagers have no page
                    // listener.
                    photoSelectionStore.savePhotoSelection(pickedFile, viewPagerPickerPhoto.currentItem, viewPagerPickerBody.currentItem, viewPagerPickerHair.currentItem, viewPagerPickerSkin.currentItem)
                    if (fromDress) {
                        val result = Intent()
                        result.putExtra("bodyNumberType", selectedBody.numberType)
                        result.putExtra("hairNumberType", userHairColor.numberType)
                        result.putExtra("skinNumberType", userSkinTone.numberType)
                        result.putExtra("theme", 1) //テーマ
                        result.putExtra("file", pickedFile)

                        // The chosen values are returned under result code 111, and only when
                        // fromDress is set and the photo has a file.
                        setResult(111, result)
                    }
                }
                // The activity closes whether or not a file was present; with no file, nothing is
                // saved and no result is set.
                finish()
            }
        })

        // 戻るボタンが押された場合の処理
        findViewById<AppCompatImageView>(R.id.imagePickerClose).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Closing goes through the normal back handling, so no result is set here.
                onBackPressed()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // アクティビティに戻った時の処理
        //カスタムフォルダーのファイルを取得
        val photoFolder = getPhotoDirectory(this)
        // oldest first, so the loop below takes the newest from the end
        val files = listFiles(photoFolder).sortedBy { it.lastModified() }
        // The folder's file count at the last resume. It is used to tell whether a new photo
        // appeared since then.
        val beforeListCount = photoFileCount
        // Written before the list is rebuilt, so the next resume compares against this count.
        photoFileCount = files.size
        photoList.clear()
        // 写真は最大5枚まで、新しい順に追加する
        var n = files.size-1
        var i = 1
        while (n >= 0) {
            if (i > 5) break
            photoList.add(files[n].toLocalMedia())
            n--
            i++
        }
        val userPhotoPagerAdapter = this.findViewById<ViewPager>(R.id.viewPagerPickerPhoto).adapter as UserPhotoPagerAdapter
        // The adapter gets the activity's own list, which is cleared and refilled on each resume;
        // notifyDataSetChanged is then needed so the pager redraws its pages.
        userPhotoPagerAdapter.userPhotos = photoList
        this.findViewById<ViewPager>(R.id.viewPagerPickerPhoto).adapter?.notifyDataSetChanged()

        // 最後に保存したファイルの場所にポジションを動かす
        Log.i("pick", "onResume: OlduserPhotoListCount " + beforeListCount + "files.count() " + files.size)
        // When files outnumber those of the last resume, the pager jumps to page 1, which is
        // photoList[0]. On the first resume the count was 0, so the stored position is restored
        // instead.
        if (files.size > beforeListCount && beforeListCount != 0){
            // For example, three files at the last resume and four now moves the pager to page 1,
            // the newest photo.
            this.findViewById<ViewPager>(R.id.viewPagerPickerPhoto).currentItem = 1
        }else{
            // Restores the stored photo position, such as on the first resume or when no photo was
            // added.
            this.findViewById<ViewPager>(R.id.viewPagerPickerPhoto).currentItem = photoSelectionStore.photoPosition
        }
        // The body, hair and skin pagers always return to their stored positions, whatever
        // happened to the photo list.
        this.findViewById<ViewPager>(R.id.viewPagerPickerBody).currentItem = photoSelectionStore.bodyPosition
        this.findViewById<ViewPager>(R.id.viewPagerPickerHair).currentItem = photoSelectionStore.hairPosition
        this.findViewById<ViewPager>(R.id.viewPagerPickerSkin).currentItem = photoSelectionStore.skinPosition
    }

    override fun onHintRequested() {
        // The flag is set as soon as the hint is requested, before the hint screen opens.
        hintShownFirstTime = true
        // commit writes the flag to storage synchronously on the calling thread, and its success
        // result is ignored.
        prefs?.edit()?.putBoolean("preference_hint_first_time", hintShownFirstTime)?.commit()
        // PickHintActivity opens on top of this screen, so its state and the pager positions stay
        // in place.
        startActivity(Intent(this, PickHintActivity::class.java))
    }
}
