/*
 * Extension methods that turn RPC `Result` values, which are `Either` a problem or a value, into
 * UI outcomes. Message avatars come from the bridge client, with a default avatar as a fallback.
 * `genericHandle` reduces a `Result` to an `Option`, showing notices or logging out on failure,
 * and `toInt` builds on it. `handleLostComms` warns only for non-application problems and passes
 * the rest through.
 */
package sss.openstar

import com.vaadin.flow.component.html.Image
import sss.openstar.ui.BaseHelper
import sss.openstar.ui.rpc.{ApplicationProblem, BridgeClient, CommunicationProblem, CreditTooLowProblem, DetailedDisplayMessage, DisplayMessage, Result, UnknownSession}
import sss.openstar.ui.views.support.NotificationSupport

object Bridger {

  implicit class DisplayMsgOps(msg: DisplayMessage) {
    def avatar(implicit bridge: BridgeClient): Image = {
      BaseHelper.getAvatarOrDefault(msg.author)
    }
  }

  implicit class DetailedDisplayMsgOps(msg: DetailedDisplayMessage) {
    def avatar(implicit bridge: BridgeClient): Image = {
      BaseHelper.getAvatarOrDefault(msg.author)
    }
  }


  implicit class IntResultOps(result: Result[Int]) {

    /**
     * A failed result is first handled by `genericHandle`, then yields `defaultValue`; for
     * example, `Left(CreditTooLowProblem).toInt()` warns and returns 0.
     */
    def toInt(defaultValue: Int = 0)(implicit bridge: BridgeClient): Int = result.genericHandle().getOrElse(defaultValue)

  }

  implicit class ProblemOps[T](result: Result[T]) {

    /**
     * Case order matters: the specific problems must come before the catch-all `Left(p)`, and
     * `msg` replaces the problem text only in that last case.
     */
    def genericHandle(msg: Option[String] = None)(implicit bridge: BridgeClient): Option[T] = {
      result match {
        case Left(UnknownSession) =>
          BaseHelper.logout()
          None
        case Left(CreditTooLowProblem) =>
          NotificationSupport.showWarn("You do not have enough starz to pay for that operation")
          None
        case Left(cpm: CommunicationProblem) =>
          NotificationSupport.show(cpm.msg)
          BaseHelper.logout()
          None
        case Left(p) =>
          NotificationSupport.show(msg.getOrElse(p.msg))
          None
        case Right(x) => Some(x)

      }
    }

    /**
     * The result is `None` only when a non-application problem was warned about.
     */
    def handleLostComms: Option[Result[T]] = {
      result match {
          //app problems can pass through, so the u/i can be updated
          //and not wait for a successful call
        case Left(problem: ApplicationProblem) =>
          Some(Left(problem))

        case Left(p) =>
          NotificationSupport.showWarn(p.msg)
          None
        case Right(x) => Some(Right(x))
      }
    }
  }

}
