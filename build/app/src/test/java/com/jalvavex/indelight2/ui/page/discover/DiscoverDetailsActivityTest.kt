/*
 * Robolectric tests of DiscoverDetailsActivity for the first dress of the list. Each test sets
 * app.account, starts the screen with that dress as its "dress" extra, then drives what DRESS UP
 * leads to: the permission result, the picker result, the login result and the point dialogs.
 * Outcomes are checked on screen through texts, toasts and isFinishing, and again through StandIn
 * calls that read back the account's looks and points. RxJavaPlugins is reset after every test
 * because the last test routes the io scheduler to the trampoline.
 */
package com.jalvavex.indelight2.ui.page.discover

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jalvavex.indelight2.InDelightApplication
import com.jalvavex.indelight2.R
import com.jalvavex.indelight2.StandIn
import com.jalvavex.indelight2.data.model.Dress
import com.jalvavex.indelight2.entities.MyAccount
import com.jalvavex.indelight2.ui.page.IabActivity
import com.jalvavex.indelight2.ui.page.LoginActivity
import com.jalvavex.indelight2.ui.page.PickActivity
import com.jalvavex.indelight2.ui.page.dress.DressDetailsActivity
import com.jalvavex.indelight2.waitFor
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import me.relex.circleindicator.CircleIndicator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiscoverDetailsActivityTest {
    /**
     * The cast gives access to account, which every start sets before the screen is built.
     */
    private val app = RuntimeEnvironment.getApplication() as InDelightApplication

    /** The first dress of the list, built as DiscoverRepository builds it. */
    private val dress = Dress(JSONObject(StandIn.call("GET", "api/dress/sequence_list?page=1&page_size=20")).getJSONArray("entries").getJSONObject(0))

    /**
     * Undoes setIoSchedulerHandler from the last test, so later tests run their requests off the
     * calling thread again.
     */
    @After
    fun resetRx() = RxJavaPlugins.reset()

    private fun start(account: MyAccount?): DiscoverDetailsActivity {
        // Set before buildActivity, so the screen sees this account from its first lifecycle step;
        // null means logged out.
        app.account = account
        // Idling the main looper runs work posted during setup, so the first assertions see the
        // filled screen.
        return Robolectric.buildActivity(DiscoverDetailsActivity::class.java,
            Intent(app, DiscoverDetailsActivity::class.java).putExtra("dress", dress)).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun text(activity: DiscoverDetailsActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A look of [dress] made straight through the API closes its free trial. */
    private fun useTrial(account: MyAccount) = StandIn.call("POST", "api/picked_dress", JSONObject(mapOf("authorization" to account.accessToken,
        "dress_id" to dress.dressId, "body_shape" to 1, "hair_color" to 1, "skin_color" to 1, "theme" to 1, "user_image" to "x")).toString())

    /** MaterialRippleLayout hands its click listener to its child view, which a tap clicks. */
    private fun tapDressUp(activity: DiscoverDetailsActivity) =
        activity.findViewById<ViewGroup>(R.id.rippleDiscoverDetailDressButton).getChildAt(0).performClick()

    /** Answers the picker that DRESS UP opened with a photo and its types. */
    private fun answerPicker(activity: DiscoverDetailsActivity) {
        // The picker must be PickActivity, started for a result with fromDress set.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PickActivity::class.java.name, picker.intent.component!!.className)
        assertTrue(picker.intent.getBooleanExtra("fromDress", false))
        // Three bytes are enough for a photo file here; deleteOnExit removes it when the JVM ends.
        val photo = File.createTempFile("photo", ".jpg").apply { deleteOnExit(); writeBytes(byteArrayOf(1, 2, 3)) }
        // The 2, 3 and 4 set here are what the first test later reads back as body_shape,
        // hair_color and skin_color of the uploaded look.
        shadowOf(activity).receiveResult(picker.intent, 111, Intent().putExtra("file", photo)
            .putExtra("bodyNumberType", 2).putExtra("hairNumberType", 3).putExtra("skinNumberType", 4).putExtra("theme", 1))
    }

    /**
     * Relies on the storage permission being granted already, as in the last test; otherwise the
     * tap asks for it instead of opening the picker.
     */
    private fun startAndAnswerPicker(account: MyAccount) = start(account).also { tapDressUp(it); answerPicker(it) }

    @Test
    fun freeTrialDressUpUploadsThePhotoAndCloses() {
        val account = StandIn.login()
        val activity = start(account)
        // The pager and the indicator must agree: two pages give two dots.
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPagerDiscoverDetail).adapter!!.count)
        assertEquals(2, activity.findViewById<CircleIndicator>(R.id.indicatorDiscoverDetail).childCount)
        activity.findViewById<View>(R.id.imageDiscoverHelp).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(DressDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(dress.dressId, details.getParcelableExtra<Dress>("dress")!!.dressId)
        // The trial check is asynchronous, so the label is polled until it reads "For Free".
        waitFor { text(activity, R.id.textDiscoverFreeTrials) == "For Free" }

        tapDressUp(activity)
        // Robolectric records the request but never answers it, so the test grants the permission
        // on the shadow application and delivers the result by hand.
        val permission = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(permission.requestCode, permission.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        answerPicker(activity)
        // Success shows the toast and finishes the screen; both must hold together.
        waitFor { ShadowToast.getTextOfLatestToast() == "Your photos will be ready soon." && activity.isFinishing }

        val look = StandIn.own(account).getJSONObject(0)
        assertEquals(listOf(2, 3, 4), listOf(look.getInt("body_shape"), look.getInt("hair_color"), look.getInt("skin_color")))
        // The free trial paid for this look, so the fresh account's balance stays at 0.
        assertEquals(0, StandIn.self(account).getInt("point"))
    }

    @Test
    fun loggedOutGoesToLoginAndPointBalanceShowsUntilTapped() {
        val activity = start(null)
        // With no account the button offers the free dress up.
        assertEquals("FREE DRESS UP", text(activity, R.id.textDiscoverDressUpButton))
        tapDressUp(activity)
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        // Login is asked for with request code 13 and answered below with result code 12 and the
        // new account.
        assertEquals(13, login.requestCode)
        // What LoginActivity leaves behind after a login.
        app.account = StandIn.login(3)
        // This flag makes the next start show the balance dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_need_show_point_balance", true).commit()
        shadowOf(activity).receiveResult(login.intent, 12, Intent().putExtra("myAccount", app.account))
        assertEquals("DRESS UP", text(activity, R.id.textDiscoverDressUpButton))

        start(app.account)
        val balance = ShadowDialog.getLatestDialog() as MaterialDialog
        // The dialog reports the 3 points given to the account by login(3).
        assertTrue(balance.contentView!!.text.contains("Balance is 3 points"))
        balance.getActionButton(DialogAction.POSITIVE).performClick()
        val shown = ShadowDialog.getShownDialogs().size
        start(app.account)
        // After the dialog is confirmed, a further start shows no new dialog, so the count of
        // shown dialogs stays the same.
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun withoutTrialAPointIsNeededAndSpentByTheUpload() {
        // Requests run on the calling thread: the trial check is done once the screen is up.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        // Granted up front, so each tap goes straight to the point check or the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Zero points and a used trial: nothing can pay for the look.
        val poor = StandIn.login(0).also { useTrial(it) }
        val activity = start(poor)
        // Without a trial the label falls back to the discover_free_trails string.
        assertEquals(app.getString(R.string.discover_free_trails), text(activity, R.id.textDiscoverFreeTrials))
        tapDressUp(activity)
        val noPoint = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(noPoint.contentView!!.text.startsWith("Your point balance is zero."))
        // The dialog's positive button leads to IabActivity to buy points.
        noPoint.getActionButton(DialogAction.POSITIVE).performClick()
        val purchase = shadowOf(activity).nextStartedActivityForResult
        assertEquals(IabActivity::class.java.name, purchase.intent.component!!.className)

        val rich = StandIn.login(1).also { useTrial(it) }
        val paying = startAndAnswerPicker(rich)
        // The upload spends the single point: rich.point drops from 1 to 0.
        waitFor { paying.isFinishing && rich.point == 0 }
        // Two looks: the one made by useTrial plus the paid one.
        assertEquals(2, StandIn.own(rich).length())

        // A point the app still counts but the server no longer has: the upload is refused.
        val stale = StandIn.login(0).also { useTrial(it) }.apply { point = 1 }
        val refused = startAndAnswerPicker(stale)
        waitFor { ShadowToast.getTextOfLatestToast() == "Something is wrong." }
        // Idling first lets any pending finish run, so the assertFalse below is meaningful.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(refused.isFinishing)
    }
}
