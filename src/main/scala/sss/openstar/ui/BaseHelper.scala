/*
 * Session-scoped UI helpers fetch contacts, balance and avatars from a BridgeClient, blocking on
 * each future with await and turning failures into None through genericHandle. Fetched contacts
 * and balances are stored in SessionTracker, which also serves the cached reads. A push-event
 * registration keeps the wallet label and the cached balance in step with new-balance events.
 * Logout runs in a fixed order: the bridge session is logged out, the tracker is cleared, and then
 * the UI navigates to the logout route. A service-level destroy listener also logs out on the
 * bridge whenever a servlet session ends.
 */
package sss.openstar.ui

import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.{Image, Label}
import com.vaadin.flow.server._
import com.vaadin.flow.shared.Registration
import sss.ancillary.Logging
import sss.openstar.Bridger.ProblemOps
import sss.openstar.ui.rpc.SessionPushEventManager.{NewBalancePushEvent, PushEventType, RegistrationId}
import sss.openstar.ui.rpc._
import sss.openstar.ui.util.SessionTracker
import sss.openstar.ui.views.support.ClientSideCredentialsSupport.deleteCredentialsFromBrowser
import sss.openstar.ui.views.support.PushSupport.push
import sss.openstar.ui.views.support.{SessionIdSupport, UserIdSupport}

import java.io.{ByteArrayInputStream, InputStream}
import java.util.Date
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Try

object BaseHelper extends SessionIdSupport with UserIdSupport with Logging {

  /**
   * Each call adds another listener to the service, so repeated calls would log out twice per
   * destroyed session; the returned Registration is the handle for removing it.
   */
  def addSessionDestroyListenerOnce(implicit bridge: BridgeClient): Registration = {
    VaadinSession.getCurrent.getService.addSessionDestroyListener(
      (sessionDestroyEvent: SessionDestroyEvent) =>
        Option(sessionDestroyEvent.getSession).
          flatMap(s => Option(s.getSession)).
          flatMap(s => Option(s.getId)).
          map { id =>

            // A failing logout is only logged, so a bridge error cannot break session teardown.
            Try(bridge.logout(id)).recover { case e =>
              log.warn("Problem logging out in session destroy: {}", e);
            }
          }
    )
  }

  def getContacts(sessId: SessionId = sessId, useCached: Boolean = true)
                 (implicit bridge: BridgeClient):
  Option[Seq[RpcContact]] = {

    val cached = SessionTracker.cachedContacts(sessId)
    // The cache is used only when it holds a non-empty list and useCached is true; an empty cached
    // list, for example, forces a fresh fetch.
    if (cached.exists(_.nonEmpty) && useCached) {
      cached
    } else {
      import sss.ancillary.FutureOps._

      bridge.contacts(sessId).await()
        .genericHandle().map { freshContacts =>
        // Only a successful fetch replaces the cache; on failure None is returned and the old
        // cached value stays.
        SessionTracker.setCachedContacts(freshContacts, sessId)
        freshContacts
      }
    }
  }

  def getCachedBalance(sessId: SessionId = sessId): Option[Long] = {
    SessionTracker.cachedBalance(sessId)
  }

  def getBalance(implicit bridge: BridgeClient): String = {
    // The placeholder text is returned whenever the balance fetch fails.
    getBalance("????")
  }

  def defaultAvatar(): Image = {
    val avatar = new Image()
    avatar.addClassName("avatar")
    avatar.setSrc("images/avatar.png")
    avatar
  }

  def getUserAvatar(implicit bridge: BridgeClient): Image = {
    getUserAvatarOpt.getOrElse(defaultAvatar())
  }

  def makeAvatarImage(bsOpt: Option[Array[Byte]]): Image = bsOpt

  match {
    case None => defaultAvatar()
    // An empty byte array is treated like a missing avatar rather than being rendered as a broken
    // image.
    case Some(bs) if (bs.isEmpty) => defaultAvatar()
    case Some(bs) =>
      val image = byteArrayToImage(bs)
      image.addClassName("avatar")
      image
  }

  def byteArrayToImage(bs: Array[Byte]): Image = {
    // The current time in milliseconds is prefixed so that successive resources get different
    // names.
    val nameMustBeDifferent = new Date().getTime.toString + "stored.jpg"
    val resource = new StreamResource(nameMustBeDifferent, new InputStreamFactory {
      def createInputStream(): InputStream =
        new ByteArrayInputStream(bs)
    });
    new Image(resource, nameMustBeDifferent)
  }

  def getAvatarBytes(contact: String)
                    (implicit bridge: BridgeClient, ui: UI = UI.getCurrent): Option[Array[Byte]] = {
    import sss.ancillary.FutureOps._
    bridge.avatar(sessId, contact).await().genericHandle() match {
      // The outer Option comes from genericHandle and the inner one from the bridge, so both must
      // be present to yield bytes.
      case Some(Some(bs)) => Some(bs)
      case _ => None
    }
  }

  def getAvatar(contact: String)
               (implicit bridge: BridgeClient): Option[Image] = {

    getAvatarBytes(contact).map(byteArrayToImage)
  }

  def getAvatarOrDefault(contact: String)
                        (implicit bridge: BridgeClient): Image = {
    getAvatar(contact).getOrElse(defaultAvatar())
  }

  private def getUserAvatarOpt(implicit bridge: BridgeClient): Option[Image] = {
    userIdOpt.flatMap(user => getAvatar(user.value))
  }

  def getBalance(defaultBalance: Int)(implicit bridge: BridgeClient): String = {
    getBalance(defaultBalance.toString)
  }

  def getBalance(defaultBalance: String)(implicit bridge: BridgeClient): String = {
    import sss.ancillary.FutureOps._
    bridge.balance(sessId).await().genericHandle()
      .map { bal =>
        // The balance is cached only on success; on failure the default string is returned and the
        // cache is left as it was.
        SessionTracker.setCachedBalance(bal)
        bal.toString
      }.getOrElse(defaultBalance)
  }

  def endSession()(implicit bridge: BridgeClient): Unit = {
    bridge.logout(sessId)
    SessionTracker.logout()
  }

  def removeClientSideCredentialsAndLogout(implicit bridge: BridgeClient, ui: UI): Unit = {
    // A failed browser-side delete is logged, and logout still proceeds.
    deleteCredentialsFromBrowser recover {
      case e => log.warn("Could not delete credentials from browser", e)
    }
    logout()
  }

  def logout()(implicit bridge: BridgeClient): Unit = {
    endSession()
    // Navigation runs after the bridge and tracker state are cleared.
    UI.getCurrent.navigate("logout")
  }

  def isBrokenRenderer(msgType: MessagePayloadType.MessagePayloadType): Boolean =
    msgType == MessagePayloadType.BrokenMessageType

  /**
   * Returns None when the session has no event manager, so no balance updates are wired up.
   */
  def connectBalanceEventToWallet(wallet: Label)(implicit ui: UI): Option[RegistrationId] = {
    SessionTracker.eventManagerOpt().map { eventManager =>
      eventManager.register(PushEventType.NewBalanceType) {
        case NewBalancePushEvent(bal) =>
          // Option(ui) skips the update when the UI is null; otherwise the balance is cached under
          // that UI's session and the label is changed through push.
          Option(ui).foreach { _ =>
            SessionTracker.setCachedBalance(bal, SessionTracker.sessId(ui))
            push(wallet.setText(bal.toString))
          }
      }
    }
  }
}
