/*
 * Keeps a process-wide map from servlet session id to per-login state (a push event manager, user
 * name, tag, and cached balance and contacts), held in an AtomicReference to an immutable Map so
 * each update swaps in a whole new map. Separately, the Vaadin session attribute "verified" holds
 * the user name and is what marks a UI as logged in. login must run for a session before the cache
 * setters or userKeyTag, which look up its entry and throw if it is absent. Most methods default
 * to the current UI and its session id.
 */
package sss.openstar.ui.util

import java.util.concurrent.atomic.AtomicReference

import akka.actor.ActorSystem
import com.vaadin.flow.component.UI
import sss.ancillary.Logging
import sss.openstar.ui.rpc.{RpcContact, SessionId, SessionPushEventManager, UserId}

object SessionTracker extends Logging {

  /**
   * One entry per logged-in session; close stops its push event manager.
   */
  private case class UserSession(pushEventManager: SessionPushEventManager,
                                 user: String,
                                 tag: String,
                                 cachedBalance: Option[Long],
                                 cachedContacts: Option[Seq[RpcContact]]) {
    def close(): Unit = {
      pushEventManager.stop()
    }
  }

  /**
    * Anything set in this must not require serialization
    */
  private val nonSerializableSessionRef: AtomicReference[Map[String, UserSession]] = new AtomicReference(Map.empty)

  private val loginAttr: String = "verified"

  /**
   * Linear scan over all entries, returning the first whose user matches along with its session
   * key.
   */
  private def sessionByUserName(user: String): Option[(String, UserSession)] =
    nonSerializableSessionRef.get().find { case (_, s) => s.user == user}

  def isUserLoggedIn(user: String): Boolean =
    sessionByUserName(user).isDefined

  def isLoggedIn(ui: UI = UI.getCurrent)  = {
    Option(ui.getSession.getAttribute(loginAttr)).isDefined
  }

  def createEventListener(sessId: SessionId)(implicit as: ActorSystem): SessionPushEventManager = {
    SessionPushEventManager(sessId, as = as)
  }

  /**
   * Any existing entry for the same user is closed and removed before the new entry is added under
   * this UI's session id, so a second login replaces the first.
   */
  def login(user: String, tag: String, ui: UI = UI.getCurrent)(implicit as: ActorSystem): Unit = {

    //if the user happens to be logged on elsewhere, log them off first FIXME be nicer!
    sessionByUserName(user) foreach { case (sessKey, userSession) =>
      userSession.close()
      nonSerializableSessionRef.updateAndGet(sessMap => sessMap - sessKey)
    }

    nonSerializableSessionRef.updateAndGet(
      sessMap => sessMap + (sessId(ui).value -> UserSession(createEventListener(sessId(ui)), user, tag, None, None))
    )

    // Stores the user name that user, userOpt and isLoggedIn read back.
    ui.getSession.setAttribute(loginAttr, user)
  }

  /**
   * The attribute is cleared first; if a session id resolves, its entry is closed and removed, and
   * a missing entry changes nothing.
   */
  def logout(ui: UI = UI.getCurrent): Unit = {
    ui.getSession.setAttribute(loginAttr, null)
    sessIdOpt(ui) map { sId =>
      nonSerializableSessionRef.updateAndGet { sessMap =>
        sessMap.get(sId.value).foreach(_.close())
        sessMap - sId.value
      }
    }
  }

  /**
   * Null-checks each step, giving None when there is no current UI or session.
   */
  def sessIdOpt(ui: UI = UI.getCurrent): Option[SessionId] = {
    Option(ui)
      .flatMap(ui => Option(ui.getSession))
      .flatMap(s => Option(s.getSession))
      .flatMap(s => Option(s.getId))
      .map(SessionId)
  }

  def sessId(ui: UI = UI.getCurrent): SessionId = {
    SessionId(ui.getSession.getSession.getId)
  }

  /**
   * Throws RuntimeException when the attribute is unset.
   */
  def user(ui: UI = UI.getCurrent): UserId = {
    Option(ui.getSession.getAttribute(loginAttr))
      .map(_.asInstanceOf[String])
      .map(UserId)
      .getOrElse(throw new RuntimeException("User is not logged in!"))
  }

  def userOpt(ui: UI = UI.getCurrent): Option[UserId] = {
    Option(ui.getSession.getAttribute(loginAttr))
      .map(_.asInstanceOf[String])
      .map(UserId)
  }

  def eventManagerOpt(sessionId: SessionId): Option[SessionPushEventManager] = {
    nonSerializableSessionRef.get().get(sessionId.value).map(_.pushEventManager)
  }
  def eventManagerOpt(ui: UI = UI.getCurrent): Option[SessionPushEventManager] = {
    sessIdOpt(ui) flatMap { sId => nonSerializableSessionRef.get().get(sId.value).map(_.pushEventManager) }
  }

  /**
   * Option.get throws NoSuchElementException when this session has no entry.
   */
  def eventManager(ui: UI = UI.getCurrent): SessionPushEventManager = {
    eventManagerOpt(ui).get
  }

  /**
   * Map.apply throws NoSuchElementException for a session that never logged in.
   */
  def userKeyTag(sessionId: SessionId = sessId()): String = {
    nonSerializableSessionRef.get().apply(sessionId.value).tag
  }

  def cachedBalance(sId: SessionId = sessId()): Option[Long] = {
    nonSerializableSessionRef.get().get(sId.value).flatMap(_.cachedBalance)
  }

  /**
   * Replaces the entry with a copy carrying the new balance and throws if there is no entry.
   */
  def setCachedBalance(balance: Long, sId: SessionId = sessId()): Unit = {
    nonSerializableSessionRef.updateAndGet { sessMap =>
      val sess: UserSession = sessMap(sId.value)
      sessMap + (sId.value -> sess.copy(cachedBalance = Some(balance)))
    }
  }
  def setCachedContacts(contacts: Seq[RpcContact], sId: SessionId = sessId()): Unit = {
    nonSerializableSessionRef.updateAndGet { sessMap =>
      val sess: UserSession = sessMap(sId.value)
      sessMap + (sId.value -> sess.copy(cachedContacts = Some(contacts)))
    }
  }
  /**
   * None both when the session has no entry and when no contacts were cached.
   */
  def cachedContacts(sId: SessionId = sessId()): Option[Seq[RpcContact]] = {
    nonSerializableSessionRef.get().get(sId.value).flatMap(_.cachedContacts)
  }

}
