package com.renrifen.costsplit.groupdetail

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renrifen.costsplit.R
import com.renrifen.costsplit.TestSupport
import com.renrifen.costsplit.ui.groupdetail.GroupDetailActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupOverviewTest {
    private lateinit var g: GroupFixture

    @Before
    fun setUp() {
        TestSupport.setUpConfig()
        g = GroupFixture()
    }

    @After
    fun tearDown() = TestSupport.tearDown()

    @Test
    fun overviewShowsTotalsAndWhoPaysNext() {
        g.payment("Dinner", 100.0, g.alice.objectId, weights = mapOf(g.alice.objectId to 1, g.bob to 1, g.carol to 2))
        g.payment("Repay", 20.0, g.bob, receiver = g.alice.objectId)
        val activity = Robolectric.buildActivity(GroupDetailActivity::class.java, g.detailIntent()).setup().get()
        TestSupport.waitUntil("members") { GroupDetailActivity.mainMemberList.size == 3 }
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.nav_home
        TestSupport.waitUntil("totals") { activity.findViewById<TextView>(R.id.txtNoOfTras)?.text == "2" }
        TestSupport.waitUntil("who pays next") { activity.findViewById<TextView>(R.id.txtLabelMemberName).text == "Carol" }
        assertEquals("INR 120.00", activity.findViewById<TextView>(R.id.txtTotalAmountTrans).text.toString())
        assertEquals("INR -50.0", activity.findViewById<TextView>(R.id.txtMemberAmount).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardPayNext).visibility)
    }
}
