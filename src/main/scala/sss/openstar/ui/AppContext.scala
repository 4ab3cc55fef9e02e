package sss.openstar.ui

import com.vaadin.flow.shared.Registration
import sss.openstar.ui.rpc.BridgeClient

/**
 * The running app's context; views import its implicits.
 */
object AppContext extends BaseAppContext {

  implicit val bridge: BridgeClient = remoteBridgeClient

  /**
   * Read by the login view, so the listener is added once, from the first Vaadin session.
   */
  lazy val sessionDestroyListener: Registration = BaseHelper.addSessionDestroyListenerOnce
}
