/*
 * Mixins that give views implicit access to the session id, the current user and the Vaadin UI,
 * looked up through SessionTracker or UI.getCurrent.
 */
package sss.openstar.ui.views.support

import com.vaadin.flow.component.{Component, UI}
import sss.openstar.ui.rpc.{SessionId, UserId}
import sss.openstar.ui.util.SessionTracker

trait SessionIdSupport {
  implicit def sessId(implicit ui: UI = UI.getCurrent): SessionId = SessionTracker.sessId(ui)
}

trait UserIdSupport {
  implicit def userId: UserId = SessionTracker.user()
  lazy val userIdCached: UserId = userId
  implicit def userIdOpt: Option[UserId] = SessionTracker.userOpt()
}

trait CurrentUISupport { component: Component =>
  implicit def ui: UI = Option(UI.getCurrent).getOrElse(throw new IllegalArgumentException("No current UI!"))
}

trait StaticCurrentUISupport { component: Component =>
  /**
   * Captures the UI on first access and keeps it, whereas CurrentUISupport looks it up on every
   * use and throws when UI.getCurrent is null.
   */
  implicit lazy val ui: UI = Option(UI.getCurrent).getOrElse(throw new IllegalArgumentException("No current static UI!"))
  protected lazy val initUI: UI = ui
}
