/*
 * Checks the Stores tab and the screens it opens, under Robolectric against the service at
 * StandIn.url. storesTab sets app.account, sets up a MainActivity, switches the bottom navigation
 * to the redeem item and waits until StoresFragment's list has the given row count with row 0 laid
 * out. Row 0 is a label row holding the redeem-code and more-rewards links; the rows after it are
 * stores. Robolectric does not launch the screens the list starts, so each test takes the next
 * started intent and builds that activity itself, and the rewards tests rely on real elapsed time.
 */
package com.jalvavex.indelight2.ui.page.stores

import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.entities.Store
import com.jalvavex.indelight2.ui.page.MainActivity
import com.jalvavex.indelight2.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** Stores near me, store details, redeem code and collect rewards, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication() as InDelightApplication

    /** MainActivity on its Stores tab with [account]; waits for [rows] rows of the store list. */
    private fun storesTab(account: MyAccount?, rows: Int = 4): Pair<MainActivity, RecyclerView> {
        StandIn.url
        // Going through the setter stores a non-null account in preferences before the activity is
        // created; null leaves the stored one as it is.
        app.account = account
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationMain).selectedItemId = R.id.action_navigation_redeem
        waitFor { activity.getCurrentFragment() is StoresFragment }
        val list = activity.findViewById<RecyclerView>(R.id.recyclerStores)
        // The second condition keeps row() from failing on a holder that has not been laid out
        // yet.
        waitFor { list.adapter!!.itemCount == rows && list.findViewHolderForAdapterPosition(0) != null }
        return activity to list
    }

    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each call takes the next started activity off the shadow's queue and checks its class, so
     * calls must follow the order in which screens were started.
     */
    private fun MainActivity.started(screen: Class<*>) = shadowOf(this).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }

    @Test
    fun storesNearMeListedWithAddressAndDistanceAndTapOpensDetails() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // The rotation vector sensor is added before the tab starts so the fragment has a sensor
        // to listen to, which is checked at the end of the test.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensorManager).addSensor(rotation)
        val (activity, list) = storesTab(StandIn.login())
        val row = list.row(1)
        assertEquals("Velvet Aisle Bridal", row.text(R.id.textStoreListItemTitle))
        assertEquals("12 Songren Rd,  Xinyi District", row.text(R.id.textStoreListItemDesc))
        assertEquals("0.42 miles", row.text(R.id.textStoreListItemDistance))
        waitFor { row.findViewById<ImageView>(R.id.imageStoreListItem).drawable != null }

        (row as MaterialRippleLayout).getChildView<View>().performClick()
        val started = activity.started(StoreDetailsActivity::class.java)
        assertEquals("Velvet Aisle Bridal", started.getParcelableExtra<Store>("store")!!.businessName)

        val fragment = activity.getCurrentFragment() as StoresFragment
        assertTrue(shadowOf(sensorManager).hasListener(fragment, rotation))
        // onPause is called on the fragment directly and must unregister the rotation listener
        // that was active while resumed.
        fragment.onPause()
        assertFalse(shadowOf(sensorManager).hasListener(fragment, rotation))
    }

    @Test
    fun failedIpRequestLeavesTheLabelRowOnly() {
        val port = System.getProperty("http.proxyPort")
        // With the proxy port at 1 the stores request is expected to fail, leaving only the label
        // row; the old value is put back in finally for the other tests.
        System.setProperty("http.proxyPort", "1")
        try {
            val (_, list) = storesTab(null, rows = 1)
            // The request is given 1.5 s of real time before the main looper is idled, so a late
            // result would already have been applied by the count check.
            Thread.sleep(1500)
            shadowOf(getMainLooper()).idle()
            assertEquals(1, list.adapter!!.itemCount)
            assertEquals("MY CODE", list.row(0).text(R.id.textStoreListLabelRedeemCode))
        } finally {
            System.setProperty("http.proxyPort", port)
        }
    }

    @Test
    fun storeDetailsMarkerRowsAndIntents() {
        // The Store comes from the first entry of the api/store reply and reaches
        // StoreDetailsActivity as the store extra.
        val store = Store(JSONObject(StandIn.call("GET", "api/store?lat=25.033&lng=121.5654")).getJSONArray("entries").getJSONObject(0))
        val activity = Robolectric.buildActivity(StoreDetailsActivity::class.java,
            Intent(app, StoreDetailsActivity::class.java).putExtra("store", store)).setup().get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.fragmentStoreDetailsMap) as SupportMapFragment).getMapAsync { map = it }
        waitFor { map != null }
        val at = LatLng(25.036, 121.568)
        assertEquals(listOf("Velvet Aisle Bridal" to at), map!!.markers.map { it.title to it.position })
        // The single marker, titled with the business name, sits at the store's position, and the
        // camera is centered there at zoom 15.
        assertEquals(CameraPosition(at, 15f), map!!.cameraPosition)

        val address = activity.findViewById<View>(R.id.layoutStoreDetailsInfoItem1)
        val phone = activity.findViewById<View>(R.id.layoutStoreDetailsInfoItem2)
        val facebook = activity.findViewById<View>(R.id.layoutStoreDetailsInfoItem3)
        assertEquals("Velvet Aisle Bridal", activity.window.decorView.text(R.id.textStoreDetailsBusinessName))
        assertEquals("12 Songren Rd", address.text(R.id.textStoreDetailsInfoItemTitle))
        assertEquals(" Xinyi District,  Taipei", address.text(R.id.textStoreDetailsInfoItemSubTitle))
        assertEquals("+886 2 2345 0001", phone.text(R.id.textStoreDetailsInfoItemTitle))
        assertEquals("velvetaislebridal", facebook.text(R.id.textStoreDetailsInfoItemTitle))

        // Clicks the view and returns the action and data string of the activity it started;
        // dataString!! makes a started intent without data fail.
        fun clicked(view: View): Pair<String?, String> =
            view.performClick().let { shadowOf(activity).nextStartedActivity.let { it.action to it.dataString!! } }
        // The address row and the direction button open the same geo URI, just as the phone row
        // and the call button dial the same number.
        assertEquals(Intent.ACTION_VIEW to "geo:25.036,121.568", clicked(address))
        assertEquals(Intent.ACTION_VIEW to "geo:25.036,121.568", clicked(activity.findViewById(R.id.constraintStoreDetailsDirection)))
        assertEquals(Intent.ACTION_DIAL to "tel:+886 2 2345 0001", clicked(phone))
        assertEquals(Intent.ACTION_DIAL to "tel:+886 2 2345 0001", clicked(activity.findViewById(R.id.constraintStoreDetailsPhoneCall)))
        // Without the Facebook app the page opens on the web by name; once the shadow package
        // manager lists com.facebook.katana, the same click opens the fb page by id, as
        // openFacebookPage decides.
        assertEquals(Intent.ACTION_VIEW to "https://www.facebook.com/velvetaislebridal", clicked(facebook))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.facebook.katana" })
        assertEquals(Intent.ACTION_VIEW to "fb://page/100000000000001", clicked(facebook))

        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun redeemCodeFromTheLabelRow() {
        val account = StandIn.login()
        // After the filled_question call the account is refreshed from the self record, so the
        // account handed to storesTab matches the server.
        StandIn.call("POST", "api/user/filled_question", JSONObject().put("authorization", account.accessToken).toString())
        account.applyJson(StandIn.self(account))
        val (activity, list) = storesTab(account)
        list.row(0).findViewById<View>(R.id.textStoreListLabelRedeemCode).performClick()
        val started = activity.started(RedeemCodeActivity::class.java)

        // The redeem screen is built from the captured intent; the code it shows must equal
        // redeem_code of the self record and be visible.
        val redeem = Robolectric.buildActivity(RedeemCodeActivity::class.java, started).setup().get()
        val screen = redeem.window.decorView
        assertEquals(StandIn.self(account).getString("redeem_code") to View.VISIBLE,
            screen.text(R.id.textGiftCardRedeemCode) to screen.findViewById<View>(R.id.textGiftCardRedeemCode).visibility)
        assertEquals("5", screen.text(R.id.textGiftCardDiscount))
        redeem.findViewById<View>(R.id.textGiftCardUrl).performClick()
        assertEquals("http://sample-studio.example/giftcard", shadowOf(redeem).nextStartedActivity.dataString)

        app.account = MyAccount(redeemCode = "HIDDEN", isLogin = false)
        val loggedOut = Robolectric.buildActivity(RedeemCodeActivity::class.java, started).setup().get()
        assertEquals(View.GONE, loggedOut.findViewById<View>(R.id.textGiftCardRedeemCode).visibility)
    }

    private fun rewards(started: Intent) = Robolectric.buildActivity(CollectRewardsActivity::class.java, started).setup()

    private fun RecyclerView.button(position: Int) = row(position).findViewById<TextView>(R.id.textCollectRewardsActionButton)

    @Test
    fun collectRewardsSurveyAfterTenSecondsAndInvite() {
        val account = StandIn.login()
        val (activity, list) = storesTab(account)
        list.row(0).findViewById<View>(R.id.textStoreListLabelMoreRewards).performClick()
        val started = activity.started(CollectRewardsActivity::class.java)

        val controller = rewards(started)
        val rows = controller.get().findViewById<RecyclerView>(R.id.recyclerCollectRewards)
        // Six rows are expected: row 0 is the header with the discount, button 2 is the survey and
        // button 3 the invite.
        assertEquals(6, rows.adapter!!.itemCount)
        assertEquals("0", rows.row(0).text(R.id.textCollectRewardsHeaderDiscount))
        assertEquals("SURVEY", rows.button(2).text.toString())
        rows.button(2).performClick()
        assertEquals("https://www.sample-studio.example/feedback", shadowOf(controller.get()).nextStartedActivity.dataString)
        // Stopping and restarting more than ten seconds after the survey link was opened grants
        // the reward: a Complete toast, and the header and server discounts both become 5.
        controller.pause().stop()
        Thread.sleep(10_100) // the activity measures the time away with System.currentTimeMillis
        controller.restart().resume()
        waitFor { ShadowToast.getTextOfLatestToast() == "Complete." && rows.row(0).text(R.id.textCollectRewardsHeaderDiscount) == "5" }
        assertEquals(5, StandIn.self(account).getInt("discount"))

        assertEquals("INVITE", rows.button(3).text.toString())
        rows.button(3).performClick()
        val share = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND to "text/plain", share.action to share.type)
        assertEquals("https://" + StandIn.self(account).getString("share_code"), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun surveyRewardNotSentOnFirstResumeNorWithinTenSeconds() {
        val account = StandIn.login()
        app.account = account
        val controller = rewards(Intent(app, CollectRewardsActivity::class.java))
        val rows = controller.get().findViewById<RecyclerView>(R.id.recyclerCollectRewards)
        rows.button(2).performClick()
        // Coming back right after the survey link, with one second of real time after resume, must
        // neither show a toast nor change the server's discount.
        controller.pause().stop()
        controller.restart().resume()
        Thread.sleep(1000)
        shadowOf(getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals(0, StandIn.self(account).getInt("discount"))
    }
}
