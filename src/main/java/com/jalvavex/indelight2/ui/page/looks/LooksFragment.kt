/*
 * Shows the logged-in account's picked-dress photos with an optional liked-only filter, a
 * dismissible tips banner and a one-time tap hint, and saves both dismissals in default
 * SharedPreferences. On each resume, loadPhotos posts a message that shows a wait text, then calls
 * fetchMyPickedDresses with the access token and the numbers 1 and 1000, passing this fragment as
 * the callback. onPhotosLoaded stores the full list, and updateList filters it into the
 * LooksAdapter and switches between the list and the empty layout. While any photo is still
 * "init", updateList starts a chain in which the handler arms a 5000 ms Timer that calls
 * loadPhotos again; onDestroyView cancels the pending timer.
 */
package com.jalvavex.indelight2.ui.page.looks

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.balysv.materialripple.MaterialRippleLayout
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.data.auth.PickedDressRepository
import com.jalvavex.indelight2.data.auth.callback.PickPhotoListCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.entities.PickPhoto
import com.jalvavex.indelight2.ui.page.LoginActivity
import com.jalvavex.indelight2.ui.views.ItemSpacingDecoration
import com.jalvavex.indelight2.utils.AppLog
import com.jalvavex.indelight2.utils.DimenUtils
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * 搭配页
 */
class LooksFragment : Fragment(), ItemClickListener<PickPhoto>, PickPhotoListCallback  {

    /**
     * Taken from the application in onCreate and replaced by the account returned in
     * onActivityResult. loadPhotos does nothing unless isLogin is true.
     */
    private var account: MyAccount? = null
    /**
     * When true, updateList keeps only photos whose liked flag is set; the heart button toggles
     * it.
     */
    var filterLiked: Boolean = false
    var showTips: Boolean = true
    /**
     * Starts true and is then overwritten from preferences. Once dismissTapOnceTips clears it, the
     * stored false keeps it off on later launches.
     */
    private var tapOnceTips: Boolean = true
    var preferences: SharedPreferences? = null
        private set
    /**
     * Holds only the most recent short-lived thread that posts to handler; each new one replaces
     * the previous reference.
     */
    private var loadingThread: Thread? = null
    /**
     * At most one reload is pending: the handler cancels the old timer before arming a new one,
     * and onDestroyView cancels it.
     */
    private var reloadTimer: Timer? = null

    private val photoRepository = PickedDressRepository()
    private var photos: List<PickPhoto> = ArrayList()

    companion object {
        var tipsPreferenceKey: String = "preference_looks_tips"
        var tapOnceTipsPreferenceKey: String = "preference_looks_tap_once_tips"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        account = (activity?.application as InDelightApplication).account
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_looks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A stored value wins. The field's current value is the default when the key is missing,
        // and true is used if preferences is null.
        showTips = preferences?.getBoolean(tipsPreferenceKey, showTips) ?: true
        tapOnceTips = preferences?.getBoolean(tapOnceTipsPreferenceKey, tapOnceTips) ?: true

        // init recycler
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerLooks)
        // Starts empty; rows arrive only through updateList after onPhotosLoaded.
        val adapter = LooksAdapter(tapOnceTips, ArrayList<PickPhoto>(), this)
        recycler.adapter = adapter
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.addItemDecoration(ItemSpacingDecoration(DimenUtils.dpToPx(19)))

        // Hides the login link and the second empty-state message, so a logged-in user sees only
        // the plain empty state.
        if (account?.isLogin == true) {
            hideLoginPrompt()
        }

        view.findViewById<MaterialRippleLayout>(R.id.rippleLooksTips).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showTips = false
                val prefEdit = preferences?.edit()
                prefEdit?.putBoolean(tipsPreferenceKey, showTips)
                // commit writes synchronously on the calling thread, which here is the click
                // handler.
                prefEdit?.commit()
                view.findViewById<View>(R.id.layoutLooksTips).visibility = View.GONE
            }
        })

        view.findViewById<MaterialRippleLayout>(R.id.rippleLooksLike).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                filterLiked = !filterLiked
                view.findViewById<AppCompatImageView>(R.id.imageLooksLike).setImageResource(if (filterLiked) R.drawable.ic_favorite_black else  R.drawable.ic_favorite_border_black)
                // Refilters the list already loaded, with no new fetch.
                updateList()
            }
        })

        view.findViewById<AppCompatTextView>(R.id.textLooksEmptyLogin).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, LoginActivity::class.java)
                // Request code 12 is also used for the detail screen. onActivityResult reacts to
                // result code 12 carrying a "myAccount" extra.
                startActivityForResult(intent, 12)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Fetches again on every resume, so returning from login or from the detail screen reloads
        // the list.
        loadPhotos()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the reload chain so that no armed timer calls loadPhotos after the view is gone.
        reloadTimer?.cancel()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 12) {
            // A missing extra sets account to null, after which loadPhotos does nothing.
            account = data?.getParcelableExtra<MyAccount>("myAccount")
            if (account?.isLogin == true) {
                hideLoginPrompt()
            }

        }
    }

    override fun onItemClick(photo: PickPhoto?) {
        val intent = Intent(context, LooksDetailActivity::class.java)
        intent.putExtra("pickPhoto", photo)
        startActivityForResult(intent, 12)
        // The first tap on any finished photo turns off the tap hint for good.
        dismissTapOnceTips()
    }

    fun dismissTapOnceTips() {
        // This guard means preferences are written and the list is redrawn only on the first call.
        if (!tapOnceTips) {
            return
        }

        tapOnceTips = false
        val prefEdit = preferences?.edit()
        prefEdit?.putBoolean(tapOnceTipsPreferenceKey, tapOnceTips)
        prefEdit?.commit()

        val recycler = requireView().findViewById<RecyclerView>(R.id.recyclerLooks)
        (recycler.adapter as LooksAdapter).setTapHintEnabled(tapOnceTips)
        requireView().findViewById<RecyclerView>(R.id.recyclerLooks).adapter?.notifyDataSetChanged()
    }

    fun hideLoginPrompt() {
        requireView().findViewById<AppCompatTextView>(R.id.textLooksEmptyLogin).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.textLooksEmptyMessage2).visibility = View.GONE
    }

    fun scheduleReload() {
        // Sends message 0 from a worker thread; the handler then arms the delayed reload.
        loadingThread = Thread(object : Runnable {
            override fun run() {

                val message: Message = Message()
                message.what = 0
                handler.sendMessage(message)
            }
        })
        loadingThread?.start()
    }

    fun showLoading() {
        // Message 1 makes the handler show the wait text and hide the empty layout.
        loadingThread = Thread(object : Runnable {
            override fun run() {

                val message: Message = Message()
                message.what = 1
                handler.sendMessage(message)
            }
        })
        loadingThread?.start()
    }

    fun loadPhotos() {
        if (account?.isLogin == true) {
            showLoading()
            // The result arrives through onPhotosLoaded; onFinished only logs.
            photoRepository.fetchMyPickedDresses(account?.accessToken ?: "", 1, 1000, this@LooksFragment)
        }
    }

    // 0: reload after a delay, 1: show the loading hint
    private val handler = object: Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg != null && msg.what == 0) {
                // A new non-daemon Timer per message replaces (cancels) the pending one, so one
                // reload chain runs; it fires once after 5000 ms and calls loadPhotos on its thread.
                reloadTimer?.cancel()
                reloadTimer = Timer("SettingUp", false)
                reloadTimer?.schedule(object: TimerTask() {
                    override fun run() {
                        loadPhotos()
                    }
                }, 5000)
            }
            else if (msg != null && msg.what == 1) {
                // The wait text is hidden again in onPhotosLoaded.
                val vWait = requireView().findViewById<AppCompatTextView>(R.id.textDiscoverWaitLoading)
                vWait.visibility = View.VISIBLE
                val notice = requireView().findViewById<View>(R.id.layoutLooksEmpty)
                notice.visibility = View.GONE
            }
        }
    }

    override fun onPhotosLoaded(pickPhotoList: List<PickPhoto>) {
        val vWait = requireView().findViewById<AppCompatTextView>(R.id.textDiscoverWaitLoading)
        vWait.visibility = View.GONE

        // Keeps the unfiltered list so the liked filter can be toggled later without fetching
        // again.
        photos = pickPhotoList
        requireView().findViewById<RecyclerView>(R.id.recyclerLooks).visibility = View.VISIBLE
        // The tips banner reappears only if the user has not dismissed it.
        if (showTips) requireView().findViewById<View>(R.id.layoutLooksTips).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.layoutLooksEmpty).visibility = View.GONE

        updateList()
    }

    override fun onFinished() {
        AppLog.debug("L", "onFailed")
    }


    /**
     * Copies matching photos into a new list. For example, 5 photos with 2 liked give 5 rows
     * unfiltered and 2 rows with filterLiked set. The result replaces the adapter's list before
     * the visibility switch.
     */
    fun updateList() {

        val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerLooks).adapter as LooksAdapter

        val filteredPhotos = ArrayList<PickPhoto>()
        for (photo in photos) {
            val matches = if (filterLiked) photo.liked else true
            if (matches) {
                filteredPhotos.add(photo)
            }
        }
        adapter.setPhotos(filteredPhotos)
        requireView().findViewById<RecyclerView>(R.id.recyclerLooks).adapter?.notifyDataSetChanged()

        // Checks the filtered list, so an account with photos but none liked still shows the empty
        // layout under the filter, and the tips banner is hidden.
        if (adapter.getPhotos().isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.recyclerLooks).visibility = View.GONE
            requireView().findViewById<View>(R.id.layoutLooksEmpty).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.layoutLooksTips).visibility = View.GONE
        }
        else {
            requireView().findViewById<RecyclerView>(R.id.recyclerLooks).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.layoutLooksEmpty).visibility = View.GONE
            if (showTips) requireView().findViewById<View>(R.id.layoutLooksTips).visibility = View.VISIBLE
        }
        Log.i("Fetch image", " ***** try to find" )
        // Scans the full list, not the filtered one, so a pending photo keeps reloading even while
        // the filter hides it. One "init" match is enough to schedule a reload.
        for (photo in photos) {
            if (photo.state.equals("init")) {
                Log.i("Fetch image", " ***** LoopTocheckProcessing" )
                scheduleReload()
                break
            }
        }
    }
}
