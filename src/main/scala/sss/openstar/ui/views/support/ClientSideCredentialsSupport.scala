/*
 * Keeps a user's login in browser storage under one fixed key, passing it through the bridge's
 * host encryption before storing and host decryption after reading. Storing joins user and
 * password as "user:pass". Retrieving splits that string back into a pair, and deleting removes
 * the key.
 */
package sss.openstar.ui.views.support

import com.vaadin.flow.component.UI
import sss.openstar.ui.rpc.{BridgeClient, Result, ok, problem}
import sss.openstar.ui.util.ClientSideStorage

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

object ClientSideCredentialsSupport {
  val clientSideCredentialsKeyName = "openstar"
  def deleteCredentialsFromBrowser(implicit ui: UI): Future[Unit] = {
    new ClientSideStorage(ui.getPage).remove(clientSideCredentialsKeyName)
  }

}

trait ClientSideCredentialsSupport {

  def retrieveCredentialsFromBrowser(implicit ui: UI, bridge: BridgeClient): Future[Result[(String, String)]] = {

    new ClientSideStorage(ui.getPage).get(ClientSideCredentialsSupport.clientSideCredentialsKeyName) flatMap {
      case Some(base64HostencryptedValue) =>
        bridge.hostDecrypt(base64HostencryptedValue).map(_.map { decStr =>
          // stored as "user:pass"; only the first ':' separates, so the password may contain ':'
          val ary = decStr.split(":", 2)
          (ary.head, ary.tail.head)
        })

      // A missing key is reported as a problem Result, not as a failed Future.
      case None => Future.successful(problem("No client side credentials found"))
    }
  }

  def storeCredentialsInBrowser(user: String, pass: String)(implicit ui: UI, bridge: BridgeClient): Future[Result[Boolean]] = {
    val str = user + ":" + pass

    bridge.hostEncrypt(str) flatMap {
      case Right(encrypted) =>
        // The storage call's own result is ignored; ok is returned once the write completes.
        new ClientSideStorage(ui.getPage).set(ClientSideCredentialsSupport.clientSideCredentialsKeyName, encrypted).map {_ => ok()}
      // An encryption failure is passed back as is, and nothing is written to the browser.
      case other => Future.successful(other.map(_ => false))
    }

  }
}
