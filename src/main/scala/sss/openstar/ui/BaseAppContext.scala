/*
 * Shared UI context that supplies the actor system, bridge wait limit, bridge client and a message
 * cache filled by synchronous bridge fetches.
 */
package sss.openstar.ui

import akka.actor.ActorSystem
import sss.ancillary.Configure
import sss.openstar.ui.rpc.{BridgeClient, DisplayMessageCache}

import scala.concurrent.duration.{DurationInt, FiniteDuration}

trait BaseAppContext extends Configure {

  implicit val baseAppContext: BaseAppContext = this

  import sss.ancillary.FutureOps._

  implicit lazy val as: ActorSystem = ActorSystem("UIAppActorSystem")

  implicit val maxBridgeWaitDuration: FiniteDuration = 25.seconds

  def remoteBridgeClient = BridgeClient("openstar.BridgeService")

  /**
   * Left abstract for the concrete context; lazy members that use it avoid reading it while it is
   * still null during trait initialisation.
   */
  implicit val bridge: BridgeClient

  implicit lazy val displayMsgCache = new DisplayMessageCache(
    (sessionId, id: Long) => {
      // Blocks the caller until the bridge returns the message.
      bridge.fetchMessage(sessionId.value, id).await()
    }
  )
}
