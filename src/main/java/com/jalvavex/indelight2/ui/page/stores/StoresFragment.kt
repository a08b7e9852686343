/*
 * Shows the list of stores. onCreate builds the presenter and loads the saved account;
 * onViewCreated asks the presenter for stores and attaches an empty StoreAdapter; onStoresLoaded
 * then puts the fetched list into that adapter. The fragment itself serves as every listener the
 * adapter takes, so label taps and store taps start the redeem-code, rewards or details
 * activities. A rotation-vector sensor listener is registered while the fragment is resumed and
 * removed when it pauses.
 */
package com.jalvavex.indelight2.ui.page.stores

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.listener.ItemClickListener
import com.jalvavex.indelight2.data.auth.callback.StoreListCallback
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.entities.Store
import com.jalvavex.indelight2.utils.AppLog

/**
 * Implementing all these interfaces lets the fragment pass itself as the store, redeem-code and
 * more-rewards listeners.
 */
class StoresFragment : Fragment(), SensorEventListener, ItemClickListener<Store>, StoreListCallback,
    MoreRewardsClickListener, RedeemCodeShowListener {
    private var sensorManager: SensorManager? = null
    private var sensor: Sensor? = null

    private var presenter: StoresPresenter? = null
    private var account: MyAccount? = null

    private val TAG = StoresFragment::class.java.simpleName

    override fun onSensorChanged(event: SensorEvent?) {
        // Rotation vector components and gyroscope availability are read but not used yet
        val x = event?.values?.get(0)
        val y = event?.values?.get(1)
        val z = event?.values?.get(2)
        val w = event?.values?.get(3)
        val hasGyroscope = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter = StoresPresenter(this)

        account = MyAccount()
        // Reading preferences needs a context, which the fragment has once it is attached and
        // onCreate runs.
        account = account?.loadFromPreferences(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_stores, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Results arrive through onStoresLoaded, because this fragment is the presenter's
        // callback.
        presenter?.loadStores()

        val recyclerStores = requireView().findViewById<RecyclerView>(R.id.recyclerStores)
        // Starts empty, so only the label row shows until the stores load.
        recyclerStores.adapter = StoreAdapter(emptyList(), this, this, this)
        (recyclerStores.adapter as StoreAdapter).maxDistance = account?.discount ?: 0
        recyclerStores.layoutManager = LinearLayoutManager(recyclerStores.context)

        // The manager is obtained here, before onResume, so the registration in onResume has a
        // manager to use.
        sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Returns null on devices without a rotation-vector sensor.
        sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister call in onPause, so sensor events only arrive while the
        // fragment is resumed.
        sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this, sensor)
    }

    override fun onStoresLoaded(stores: List<Store>) {
        AppLog.debug(TAG, stores.size.toString())
        // Needs the view and the StoreAdapter attached in onViewCreated; requireView throws if the
        // view no longer exists.
        val recyclerStores = requireView().findViewById<RecyclerView>(R.id.recyclerStores)
        (recyclerStores.adapter as StoreAdapter).stores = stores
        (recyclerStores.adapter as StoreAdapter).notifyDataSetChanged()
    }

    override fun onItemClick(store: Store?) {
        val detailsIntent = Intent(context, StoreDetailsActivity::class.java)
        // The details screen receives the store under the "store" key.
        detailsIntent.putExtra("store", store)
        startActivity(detailsIntent)
    }

    override fun onRedeemCodeShow() = startActivity(Intent(context, RedeemCodeActivity::class.java))

    override fun onMoreRewardsClick() = startActivity(Intent(context, CollectRewardsActivity::class.java))

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }
}
