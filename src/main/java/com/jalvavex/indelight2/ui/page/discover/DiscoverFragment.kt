/*
 * Lists discoverable dresses and handles entry to the picker, the help screen, the detail screen
 * and the one-time tap hint. The presenter fetches dresses and the callback stores them and pushes
 * them into the adapter, which starts out empty. Whether the hint was already shown is read from
 * default SharedPreferences in onCreate. markTipsShown saves that flag and passes it to the
 * adapter. The picker opens only once storage write permission is held, either right away or from
 * the permission result.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.balysv.materialripple.MaterialRippleLayout
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.data.auth.callback.DressListCallback
import com.jalvavex.indelight2.data.model.Dress
import com.jalvavex.indelight2.ui.page.PickActivity
import com.jalvavex.indelight2.ui.page.hint.DressUpHintActivity
import com.jalvavex.indelight2.ui.page.hint.HintListener
import com.jalvavex.indelight2.ui.views.ItemSpacingDecoration
import com.jalvavex.indelight2.utils.DimenUtils

class DiscoverFragment : Fragment(), ItemClickListener<Dress>, DiscoverItem, HintListener {
    private var presenter: DiscoverPresenter? = null
    var dresses: List<Dress> = ArrayList()

    private var preferences: SharedPreferences? = null
    private var tipsShown = false

    companion object {
        private const val tipsPrefKey = "preference_discover_tap_once_tips"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter =
            DiscoverPresenter(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored flag falls back to false when no preferences are available.
        tipsShown = preferences?.getBoolean(tipsPrefKey, tipsShown) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts once the view exists, because refreshDresses looks up views through
        // requireView.
        presenter?.loadDresses(object : DressListCallback {
            override fun onStarted() {
            }

            override fun onDressesLoaded(dressList: List<Dress>) {
                dresses = dressList
                refreshDresses()
            }
        })
        view.findViewById<MaterialRippleLayout>(R.id.rippleDiscoverToCamera).setOnClickListener {
            // When permission is missing, this only requests it, and the picker is opened later
            // from onRequestPermissionsResult.
            if (checkStoragePermission()) {
                openPicker()
            }
        }
        view.findViewById<MaterialRippleLayout>(R.id.imageDiscoverHelp).setOnClickListener {
            startActivity(
                Intent(
                    context,
                    DiscoverSupportActivity::class.java
                )
            )
        }
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerDiscover)
        // The adapter starts with the current, usually empty, list and the saved hint flag.
        // refreshDresses later swaps in the loaded list.
        recyclerView.adapter = DiscoverAdapter(tipsShown, this, dresses, this)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.addItemDecoration(ItemSpacingDecoration(DimenUtils.dpToPx(19)))
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // 123 is the request code sent by checkStoragePermission.
            123 -> {
                // The results array is empty when the request is interrupted, so the size check
                // comes first.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openPicker()
                }
            }
        }
    }

    override fun onHintDone() {
        startActivity(Intent(context, DressUpHintActivity::class.java))
        markTipsShown()
    }

    override fun onItemClick(dress: Dress?) {
        val intent = Intent(context, DiscoverDetailsActivity::class.java)
        intent.putExtra("dress", dress)
        startActivity(intent)
    }

    fun markTipsShown() {
        // The early return makes repeat calls do nothing, so the preference is written only once.
        if (tipsShown) {
            return
        }
        tipsShown = true
        val edit = preferences?.edit()
        edit?.putBoolean(tipsPrefKey, true)
        // commit writes synchronously, so the flag is stored before the list is redrawn.
        edit?.commit()
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerDiscover)
        with(recyclerView.adapter as DiscoverAdapter) {
            // Once this is true, the adapter hides the hint panel on row 0.
            showTapHint = tipsShown
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun openPicker() {
        startActivity(Intent(context, PickActivity::class.java))
    }

    fun refreshDresses() {
        requireView().findViewById<AppCompatTextView>(R.id.textDiscoverWaitLoading).visibility =
            View.GONE
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerDiscover)
        with(recyclerView.adapter as DiscoverAdapter) {
            // The labelled this points at the fragment's list, since plain this inside with refers
            // to the adapter.
            this.dressList = this@DiscoverFragment.dresses
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun checkStoragePermission(): Boolean {
        var hasGranted = false
        // Returns false whenever a request goes out, even if the user grants it later.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 123)
        } else {
            hasGranted = true
        }
        return hasGranted
    }
}
