/*
 * Checks BaseActivity's ad helpers against the config that setUpConfig fetches. The interstitial
 * test counts adds in the "GroupAd" int preference and reads the InterstitialAd show count before
 * and after each add. The banner test hands loadAd a container and checks its visibility and
 * child, first with the fetched config and then with one stored through setUserInfo.
 */
package com.renrifen.costsplit.ads

import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.retrofit.appUpdate.AppResponse
import com.renrifen.costsplit.ui.base.BaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J29: the banner and the interstitial on every Nth add, as the stored config sets them. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private lateinit var info: AppResponse

    @Before
    fun setUp() {
        info = TestSupport.setUpConfig()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    private fun screen() = Robolectric.buildActivity(BaseActivity::class.java).setup().get()

    @Test
    fun interstitialShowsOnTheNthAddAndResetsTheCount() {
        val interstitial = info.ad_units.android.interstitial
        // N comes from the config when the interstitial is on, otherwise 5. The screen name comes
        // from the config's first listed activity, or AddExpenseActivity when the list is empty.
        val n = if (interstitial.displayAd) interstitial.adDisplayTask else 5
        val name = interstitial.displayAdIn.activities.firstOrNull()?.activity_name ?: "AddExpenseActivity"
        val activity = screen()
        val shownBefore = InterstitialAd.getShownCount()

        // With N = 5, four calls are expected to leave 4 stored and show nothing. The fifth call
        // shows the ad and stores 0.
        repeat(n - 1) { activity.loadInterstialAd(name, info) }
        TestSupport.idle()
        assertEquals(n - 1, activity.getIntPreference(activity, "GroupAd"))
        assertEquals(shownBefore, InterstitialAd.getShownCount())

        activity.loadInterstialAd(name, info)
        TestSupport.idle()
        assertEquals(shownBefore + 1, InterstitialAd.getShownCount())
        assertEquals(interstitial.unit_id, InterstitialAd.getLastShownUnitId())
        assertEquals(0, activity.getIntPreference(activity, "GroupAd"))

        // a count stored above N (the config lowered N) shows the ad and starts again
        activity.setIntPreference(activity, "GroupAd", n + 2)
        // With N = 5 the stored count is 7, above N, and this one call is expected to show the ad
        // and reset the count to 0.
        activity.loadInterstialAd(name, info)
        TestSupport.idle()
        assertEquals(shownBefore + 2, InterstitialAd.getShownCount())
        assertEquals(0, activity.getIntPreference(activity, "GroupAd"))
    }

    @Test
    fun bannerShowsAfterLoadAndIsRemovedOnFailure() {
        val activity = screen()
        // Starts GONE so the test can see loadAd make it visible once the banner loads.
        val container = FrameLayout(activity).apply { visibility = View.GONE }
        activity.loadAd(container, activity)
        TestSupport.idle()
        assertEquals(View.VISIBLE, container.visibility)
        assertTrue(container.getChildAt(0) is AdView)

        // a config without a banner unit id: the banner fails to load
        val banner = info.ad_units.android.banner
        val noBanner = info.copy(ad_units = info.ad_units.copy(android = info.ad_units.android.copy(banner = banner.copy(unit_id = ""))))
        // Stores a config that differs only in the banner's unit_id, so the next loadAd reads it.
        activity.setUserInfo(activity, noBanner)
        val failing = FrameLayout(activity).apply { visibility = View.VISIBLE }
        activity.loadAd(failing, activity)
        TestSupport.idle()
        assertEquals(View.GONE, failing.visibility)
    }
}
