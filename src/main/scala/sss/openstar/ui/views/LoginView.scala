package sss.openstar.ui.views

import com.vaadin.flow.component.ClickEvent
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.orderedlayout.VerticalLayout
import com.vaadin.flow.component.textfield.{PasswordField, TextField}
import com.vaadin.flow.router.Route
import com.vaadin.flow.server.VaadinServletRequest
import sss.openstar.ui.AppContext
import sss.openstar.ui.AppContext._
import sss.openstar.ui.util.{IdentityUtil, SessionTracker}
import sss.openstar.ui.views.support.{ClientSideCredentialsSupport, PushSupport, StaticCurrentUISupport}

import scala.concurrent.ExecutionContext.Implicits.global

@Route("")
class LoginView extends VerticalLayout with StaticCurrentUISupport with ClientSideCredentialsSupport {

  AppContext.sessionDestroyListener

  private val userName = new TextField("User name")
  private val password = new PasswordField("Password")
  add(userName, password, new Button("Log in",
    (_: ClickEvent[Button]) => login(IdentityUtil.clean(userName.getValue), password.getValue)))

  // Credentials remembered by this browser log in the same way.
  retrieveCredentialsFromBrowser.foreach(_.foreach { case (user, pass) => PushSupport.push(login(user, pass)) })

  private def login(user: String, pass: String): Unit = {
    // A session id that has logged out is unknown to the bridge, so each login from a page takes a new one.
    Option(VaadinServletRequest.getCurrent).foreach(_.getHttpServletRequest.changeSessionId())
    SessionTracker.login(user, LoginView.keyTag, ui)
    storeCredentialsInBrowser(user, pass)
    ui.navigate("home")
  }
}

object LoginView {
  val keyTag = "defaultTag"
}
