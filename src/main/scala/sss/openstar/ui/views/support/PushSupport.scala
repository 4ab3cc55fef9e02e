package sss.openstar.ui.views.support

import com.vaadin.flow.component.UI
import sss.ancillary.Logging

import scala.util.Try

object PushSupport extends Logging {

  /**
   * Pushes UI changes from another thread than the request thread
   * @param f The changes to do in the UI thread.
   */
  def push(f: => Unit)(implicit ui: UI): Unit = {

    // The inner Try logs failures of f, and the outer Try logs failures of access itself, so
    // errors never reach the caller.
    Try(ui.access(() => Try(f).recover { case e: Throwable =>
      log.error(e.toString)
    })).recover { case e: Throwable =>
      log.error(e.toString)
    }

  }

  /**
   * Blocks the caller until f has run.
   */
  def pushSync(f: => Unit)(implicit ui: UI): Unit = {
    Try(ui.accessSynchronously(() => Try(f).recover { case e =>
      log.error(e.toString)
    })).recover { case e: Throwable =>
      log.error(e.toString)
    }
  }
}

trait PushSupport { this: CurrentUISupport =>

  def push(f: => Unit): Unit =
    PushSupport.push(f)

}
