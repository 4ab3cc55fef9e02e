/*
 * Redirects users who are not logged in, per SessionTracker, to loginRoot before a view is
 * entered; logged-in users reach beforeEnterPostLogin, which does nothing unless overridden.
 */
package sss.openstar.ui.views.support

import com.vaadin.flow.router.BeforeEnterEvent
import com.vaadin.flow.router.BeforeEnterObserver
import sss.openstar.ui.util.SessionTracker

trait RequireLoginSupport extends BeforeEnterObserver {

  protected val loginRoot: String

  /**
   * Final, so views mixing this in cannot skip the login check.
   */
  final override def beforeEnter(beforeEnterEvent: BeforeEnterEvent): Unit = {

    if (!SessionTracker.isLoggedIn()) {
      beforeEnterEvent.forwardTo(loginRoot)
    } else {
      beforeEnterPostLogin(beforeEnterEvent)
    }
  }

  def beforeEnterPostLogin(beforeEnterEvent: BeforeEnterEvent): Unit = ()
}
