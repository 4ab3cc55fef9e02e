/*
 * Wraps Vaadin's Notification.show so that each method fixes a screen position and callers pass
 * only the message, optionally overriding the default display time.
 */
package sss.openstar.ui.views.support

import com.vaadin.flow.component.notification.Notification
import com.vaadin.flow.component.notification.Notification.Position

/**
 * Durations are milliseconds; warnings sit across the top and last longest.
 */
object NotificationSupport {

  /**
   * Bottom-centre toast, visible for 2.5 seconds by default.
   */
  def showTray(msg: String, durationInMillis: Int = 2500): Unit = {
    Notification.show(msg, durationInMillis, Position.BOTTOM_CENTER)
  }

  /**
   * Centred on screen, with the shortest default of 2000 ms.
   */
  def show(msg: String, durationInMillis: Int = 2000): Unit = {
    Notification.show(msg, durationInMillis, Position.MIDDLE)
  }

  /**
   * Defaults to 3000 ms, one second longer than show.
   */
  def showWarn(msg: String, durationInMillis: Int = 3000): Unit = {
    Notification.show(msg, durationInMillis, Position.TOP_STRETCH)
  }

}
