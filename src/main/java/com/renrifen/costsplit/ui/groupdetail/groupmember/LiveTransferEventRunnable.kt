/*
 * Main-thread reaction to live transfer events. Every event kind, including null, reloads the
 * member data through getMemberData(false). The reload is skipped while isMemberCalled shows that
 * a load is already running.
 */
package com.renrifen.costsplit.ui.groupdetail.groupmember

import com.parse.livequery.SubscriptionHandling.Event

internal class LiveTransferEventRunnable(
  private val listener: LiveTransferQueryCallback,
  private val event: Event?
) : Runnable {
  override fun run() {
    val fragment = listener.fragment
    when (event) {
      Event.CREATE -> {
        if (!fragment.isMemberCalled) fragment.getMemberData(false)
      }

      Event.DELETE -> if (!fragment.isMemberCalled) fragment.getMemberData(false)
      Event.UPDATE -> if (!fragment.isMemberCalled) fragment.getMemberData(false)
      else -> {
        if (!fragment.isMemberCalled) fragment.getMemberData(false)
        return
      }
    }
  }
}
