/*
 * Wraps the browser's localStorage get, remove and set calls as Scala Futures. Each method creates
 * a Promise, runs a JavaScript call on the page inside PushSupport.push and completes the Promise
 * from the client's result callback, so the returned Future resolves only after the browser
 * answers.
 */
package sss.openstar.ui.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.component.page.Page
import elemental.json.JsonString
import sss.openstar.ui.views.support.PushSupport

import scala.concurrent.{Future, Promise}

class ClientSideStorage(page: Page) {

  def get(key: String)(implicit ui: UI): Future[Option[String]] = {
    val promise = Promise[Option[String]]
    PushSupport.push {
      page
        .executeJs("return window.localStorage.getItem($0)", key)
        .`then` { jsonValue: elemental.json.JsonValue =>
          jsonValue match {
            // A missing key arrives as JSON null rather than a JsonString, so it becomes None, and
            // so does a stored empty string.
            case value: JsonString if value.getString.length > 0 =>
              promise.success(Some(value.getString))
            case _ => promise.success(None)
          }
        }
    }
    promise.future
  }
  def remove(key: String)(implicit ui: UI): Future[Unit] = {
    val promise = Promise[Unit]
    PushSupport.push {
      page
        .executeJs("window.localStorage.removeItem($0)", key)
        .`then` { jsonValue: elemental.json.JsonValue =>
           // The script returns nothing, so the callback value is ignored and the callback serves
           // only as a completion signal.
           promise.success(())
        }
    }
    promise.future
  }

  def set(key: String, value: String)(implicit ui: UI): Future[Unit] = {
    val promise = Promise[Unit]
    PushSupport.push {
      page
        .executeJs("window.localStorage.setItem($0, $1)", key, value)
        .`then` { jsonValue: elemental.json.JsonValue =>
          promise.success(())
        }
    }
    promise.future
  }
}
