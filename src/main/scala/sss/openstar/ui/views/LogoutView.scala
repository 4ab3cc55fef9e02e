/*
 * Shown after logout; its only action is a link back to LoginView.
 */
package sss.openstar.ui.views

import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.orderedlayout.VerticalLayout
import com.vaadin.flow.router.{Route, RouterLink}

@Route("logout")
class LogoutView extends VerticalLayout {

  add(new Span("You are logged out."), new RouterLink("Log in again", classOf[LoginView]))
}
