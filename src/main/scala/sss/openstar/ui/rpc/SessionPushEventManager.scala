/*
 * Routes bridge push events to handlers registered for one session. Each manager owns one actor,
 * subscribed to SessionPushEvent on the event stream, which drops events for other sessions.
 * register passes the handler to that actor and returns an id straight away; stop ends the actor,
 * after which no handler runs.
 */
package sss.openstar.ui.rpc

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import sss.openstar.ui.rpc.SessionPushEventManager._

import java.util.concurrent.atomic.AtomicLong

object SessionPushEventManager {

  object PushEventType extends Enumeration {
    val NewBalanceType = Value
  }

  sealed trait PushEvent {
    val eventType: PushEventType.Value
  }

  case class NewBalancePushEvent(newBalance: Long) extends PushEvent {
    val eventType = PushEventType.NewBalanceType
  }

  /**
   * What BridgeClient publishes on the actor system's event stream.
   */
  case class SessionPushEvent(sessId: SessionId, event: PushEvent)

  case class RegistrationId(id: Long)

  private case class Register(id: RegistrationId, eventType: PushEventType.Value, handler: PartialFunction[PushEvent, Unit])

  def apply(sessId: SessionId, as: ActorSystem): SessionPushEventManager =
    new SessionPushEventManager(as.actorOf(Props(new SessionPushEventActor(sessId))), as)

  private class SessionPushEventActor(sessId: SessionId) extends Actor {

    /**
     * Read and replaced only inside receive, so the actor's one-message-at-a-time processing
     * orders every registration and dispatch.
     */
    private var handlers = Map.empty[RegistrationId, Register]

    override def preStart(): Unit = context.system.eventStream.subscribe(self, classOf[SessionPushEvent])

    override def receive: Receive = {
      case r: Register => handlers += r.id -> r
      case SessionPushEvent(eventSessId, event) => if (eventSessId == sessId)
        // Handlers run on the actor's thread. A handler that is not defined for the event is
        // skipped instead of throwing a MatchError.
        handlers.values.filter(_.eventType == event.eventType).foreach(_.handler.applyOrElse(event, (_: PushEvent) => ()))
    }
  }
}

/**
 * Runs the handlers registered for its session on each event of their type, until stopped.
 */
class SessionPushEventManager(eventActor: ActorRef, as: ActorSystem) {

  /**
   * Ids start at 1 and are unique only within this manager.
   */
  private val nextId = new AtomicLong()

  def register(eventType: PushEventType.Value)(handler: PartialFunction[PushEvent, Unit]): RegistrationId = {
    val id = RegistrationId(nextId.incrementAndGet())
    eventActor ! Register(id, eventType, handler)
    id
  }

  def stop(): Unit = as.stop(eventActor)
}
