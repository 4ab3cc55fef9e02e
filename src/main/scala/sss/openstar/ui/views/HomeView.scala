/*
 * The page shown after login: a wallet kept current by balance push events, a filterable contacts
 * grid, a list of uploaded files, and the bridge's messages in id order. beforeEnterPostLogin
 * rebuilds the page on every entry, so uploads and filters are not kept across navigation.
 */
package sss.openstar.ui.views

import com.vaadin.flow.component.{ClickEvent, Html}
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.grid.Grid
import com.vaadin.flow.component.html.{Anchor, Image, Span}
import com.vaadin.flow.component.orderedlayout.{HorizontalLayout, VerticalLayout}
import com.vaadin.flow.component.textfield.TextField
import com.vaadin.flow.component.upload.{SucceededEvent, Upload}
import com.vaadin.flow.router.{BeforeEnterEvent, Route}
import com.vaadin.flow.server.{InputStreamFactory, StreamResource}
import sss.ancillary.Guid
import sss.openstar.Bridger.DisplayMsgOps
import sss.openstar.ui.AppContext._
import sss.openstar.ui.BaseHelper
import sss.openstar.ui.rpc.RpcContact
import sss.openstar.ui.util._
import sss.openstar.ui.views.support.{CurrentUISupport, NotificationSupport, RequireLoginSupport, SessionIdSupport}

import java.io.{ByteArrayInputStream, InputStream}

@Route("home")
class HomeView extends VerticalLayout with RequireLoginSupport with CurrentUISupport with SessionIdSupport {

  /**
   * Where RequireLoginSupport sends visitors who are not logged in; "" is LoginView's route.
   */
  override protected val loginRoot: String = ""

  override def beforeEnterPostLogin(beforeEnterEvent: BeforeEnterEvent): Unit = {
    // Clears the previous entry's components; without this, each visit would append a second copy.
    removeAll()
    val wallet = CoinUtil.createAmountComponent(BaseHelper.getBalance)
    wallet.userLabel.setText(SessionTracker.user().value)
    BaseHelper.connectBalanceEventToWallet(wallet.amountLabel)
    add(new HorizontalLayout(BaseHelper.getUserAvatar, wallet.div,
      new Button("Log out", (_: ClickEvent[Button]) => BaseHelper.removeClientSideCredentialsAndLogout)))
    addContacts()
    addUpload()
    addMessages()
  }

  private def addContacts(): Unit = {
    // Fetched once per entry, and a failed fetch leaves the grid empty. Filtering is a
    // case-sensitive substring match, so "ar" keeps carol and "Ar" keeps nobody.
    val contacts = BaseHelper.getContacts().getOrElse(Seq.empty)
    def matching(filter: Option[String]) = contacts.filter(c => filter.forall(c.name.contains))
    val provider = DataProviderUtil.withFilter[RpcContact, String](DataProviderUtil.createProviderSupport(
      (offset, limit, filter) => matching(filter).slice(offset, offset + limit),
      filter => matching(filter).size)).withConfigurableFilter()
    val grid = new Grid[RpcContact]()
    grid.addComponentColumn((c: RpcContact) => BaseHelper.getAvatarOrDefault(c.name)).setHeader("Avatar")
    grid.addColumn((c: RpcContact) => c.name).setHeader("Contact")
    grid.setItems(provider)
    grid.setAllRowsVisible(true)
    val filterField = new TextField("Filter contacts")
    // Clearing the field passes null, meaning no filter, instead of filtering by the empty string.
    filterField.addValueChangeListener(e => provider.setFilter(Option(e.getValue).filter(_.nonEmpty).orNull))
    add(filterField, grid)
  }

  private def streamResource(name: String)(stream: => InputStream) = new StreamResource(name, new InputStreamFactory {
    def createInputStream(): InputStream = stream
  })

  private def addUpload(): Unit = {
    // A new guid is taken on each entry, so every visit starts with a fresh receiver.
    val receiver = new RpcBridgeMultiFileReceiverFactory().forGuid(Guid())
    // A var so the Remove buttons' closures see the latest tracker, which is replaced on each add
    // or remove.
    var tracker = UploadFilesTracker(HomeView.maxUploadBytes)
    val upload = new Upload(receiver)
    val files = new VerticalLayout()
    upload.addSucceededListener { (e: SucceededEvent) =>
      val name = e.getFileName
      // This check runs only after the upload has succeeded, so a file that goes over the limit is
      // removed from the receiver again. For example, with 8 MiB already held, a 3 MiB file
      // exceeds the 10 MiB total and is dropped.
      if (!tracker.hasCapacity(e.getContentLength)) {
        receiver.remove(name)
        NotificationSupport.showWarn(s"$name is over the upload limit of ${FormatUtil.humanReadableByteSize(tracker.maxTotalSize)}")
      } else {
        tracker = tracker.add(name, e.getContentLength)
        // The stream parameter is by-name, so each download click reads the file back from the
        // receiver.
        val download = new Anchor(streamResource(name)(receiver.getInputStream(name)),
          s"$name (${FormatUtil.humanReadableByteSize(e.getContentLength)})")
        download.getElement.setAttribute("download", true)
        val row = new HorizontalLayout(download)
        // Image uploads also get a 48 by 48 thumbnail, rescaled from the receiver's copy each time
        // the browser requests it.
        if (e.getMIMEType.startsWith("image/")) row.add(new Image(streamResource("thumb-" + name)(
          new ByteArrayInputStream(ImageUtil.scaleImageInputStream(receiver.getInputStream(name))(48)(48).toByteArray)), name))
        row.add(new Button("Remove", (_: ClickEvent[Button]) => {
          receiver.remove(name)
          tracker = tracker.remove(name)
          files.remove(row)
        }))
        files.add(row)
      }
    }
    add(upload, files)
  }

  /**
   * Any Left ends the list, not only a missing id, so a lost connection shows only the messages
   * fetched before it.
   */
  private def addMessages(): Unit = {
    // The bridge numbers messages from 1; the first id it has no message for ends the list.
    Iterator.from(1).map(id => displayMsgCache(id)).takeWhile(_.isRight).flatMap(_.toOption).foreach { msg =>
      // AutoLink escapes the text and adds links before it is placed into the page as raw Html.
      val body = if (BaseHelper.isBrokenRenderer(msg.msgType)) new Span("This message cannot be read")
        else new Html(s"<span>${AutoLink.autoLink(msg.text)}</span>")
      add(new HorizontalLayout(msg.avatar, new Span(msg.author), body, new Span(FormatUtil.toHumanReadableString(msg.createdAt))))
    }
    // Added after all the messages, so scrolling to it brings the newest one into view.
    val scrollTarget = ScrollTarget()
    add(scrollTarget)
    scrollTarget.scrollTo()
  }
}

object HomeView {
  /**
   * 10 × 1024 × 1024 = 10,485,760 bytes, a limit on the total size of all files held at once.
   */
  val maxUploadBytes: Long = 10L * 1024 * 1024
}
