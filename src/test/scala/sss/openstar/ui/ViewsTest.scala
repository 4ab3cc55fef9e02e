/*
 * Drives the views and BaseHelper through Karibu's mock Vaadin, against TestBridge's service, with
 * a fresh mock UI for each test. Most tests log in as alice through SessionTracker. They cover
 * navigation, Result handling and its notifications, cached and pushed balances, contacts,
 * avatars, logout, coin components, stored credentials and scrolling. Script calls meant for the
 * browser are checked by finding them among the UI's pending JavaScript invocations.
 */
package sss.openstar.ui

import com.github.mvysny.kaributesting.v10.{LocatorJ, MockVaadin, NotificationsKt, Routes}
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation
import elemental.json.Json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeEach, Test}
import sss.openstar.Bridger.{IntResultOps, ProblemOps}
import sss.openstar.TestBridge._
import sss.openstar.ui.AppContext.as
import sss.openstar.ui.rpc._
import sss.openstar.ui.util.{CoinUtil, ScrollTarget, SessionTracker}
import sss.openstar.ui.views.support.ClientSideCredentialsSupport
import sss.openstar.ui.views.{HomeView, LoginView, LogoutView}

import scala.jdk.CollectionConverters._

class ViewsTest {

  /**
   * Initialised before the bridge field below, so TestBridge sets bridge.port before AppContext's
   * client reads its config.
   */
  private val standIn = sss.openstar.TestBridge.standIn
  private implicit val bridge: BridgeClient = AppContext.bridge

  @BeforeEach def setUp(): Unit = MockVaadin.setup(new Routes().autoDiscoverViews("sss.openstar"))

  @AfterEach def tearDown(): Unit = MockVaadin.tearDown()

  private def login(): Unit = SessionTracker.login("alice", LoginView.keyTag)

  /**
   * Fixes the type as Result[Int] so that the Bridger ops apply to plain Right and problem values.
   */
  private def result(r: Result[Int]) = r

  /**
   * The first script sent to the browser whose expression holds text; Karibu runs none itself.
   */
  private def browserCall(text: String): PendingJavaScriptInvocation = {
    // Polled because the script may be queued by a future completing on another thread. Each
    // attempt first runs the queued UI access.
    var found: Option[PendingJavaScriptInvocation] = None
    eventually {
      MockVaadin.runUIQueue()
      found = UI.getCurrent.getInternals.dumpPendingJavaScriptInvocations().asScala.find(_.getInvocation.getExpression.contains(text))
      found.isDefined
    }
    found.get
  }

  /**
   * Before login, navigating home ends on LoginView; after login, HomeView renders.
   */
  @Test def homeForwardsToLoginUntilLoggedIn(): Unit = {
    UI.getCurrent.navigate("home")
    LocatorJ._get(classOf[LoginView])
    login()
    UI.getCurrent.navigate("home")
    LocatorJ._get(classOf[HomeView])
  }

  /**
   * Traces each Problem kind through genericHandle. An application problem only notifies, and a
   * given message replaces the bridge's. Credit too low keeps the session. A communication problem
   * or an unknown session logs out, and the unknown session also lands on LogoutView.
   */
  @Test def genericHandleBranches(): Unit = {
    login()
    assertEquals(Some(5), result(Right(5)).genericHandle())
    assertEquals(None, result(problem("app")).genericHandle(Some("mine")))
    NotificationsKt.expectNotifications("mine")
    assertEquals(3, result(problem("app")).toInt(3))
    NotificationsKt.expectNotifications("app")
    assertEquals(None, result(Left(CreditTooLowProblem)).genericHandle())
    NotificationsKt.expectNotifications("You do not have enough starz to pay for that operation")
    assertTrue(SessionTracker.isLoggedIn())
    assertEquals(None, result(Left(CommunicationProblem("down"))).genericHandle())
    NotificationsKt.expectNotifications("down")
    assertFalse(SessionTracker.isLoggedIn())
    login()
    assertEquals(None, result(Left(UnknownSession)).genericHandle())
    assertFalse(SessionTracker.isLoggedIn())
    LocatorJ._get(classOf[LogoutView])
  }

  /**
   * Values and application problems are handed back to the caller. CreditTooLowProblem is consumed
   * after a notification.
   */
  @Test def handleLostCommsPassesOnlyValuesAndApplicationProblems(): Unit = {
    assertEquals(Some(Right(1)), result(Right(1)).handleLostComms)
    assertEquals(Some(Left(ApplicationProblem("a"))), result(problem("a")).handleLostComms)
    assertEquals(None, result(Left(CreditTooLowProblem)).handleLostComms)
    NotificationsKt.expectNotifications(CreditTooLowProblem.msg)
  }

  /**
   * Credits the session through standIn on each poll until the pushed balance reaches the label
   * and matches the bridge. The unreachable client falls back to the default given, 7.
   */
  @Test def balanceIsCachedPushedAndDefaultsOnFailure(): Unit = {
    login()
    val wallet = CoinUtil.createAmountComponent(BaseHelper.getBalance)
    assertEquals(Some(wallet.amountLabel.getText.toLong), BaseHelper.getCachedBalance())
    BaseHelper.connectBalanceEventToWallet(wallet.amountLabel)(UI.getCurrent)
    val sessId = SessionTracker.sessId()
    eventually {
      standIn.credit(1)
      Thread.sleep(200)
      MockVaadin.runUIQueue()
      wallet.amountLabel.getText == await(bridge.balance(sessId)).toOption.get.toString
    }
    assertEquals("7", BaseHelper.getBalance(7)(unreachableBridge))
  }

  /**
   * A non-empty cache is served as is. useCached = false, or an empty cache, refetches the
   * bridge's three contacts.
   */
  @Test def contactsAreCachedAndRefetched(): Unit = {
    login()
    val fresh = BaseHelper.getContacts().get
    assertEquals(3, fresh.size)
    SessionTracker.setCachedContacts(Seq(RpcContact("x")))
    assertEquals(Some(Seq(RpcContact("x"))), BaseHelper.getContacts())
    assertEquals(Some(fresh), BaseHelper.getContacts(useCached = false))
    SessionTracker.setCachedContacts(Seq.empty)
    assertEquals(Some(fresh), BaseHelper.getContacts())
  }

  /**
   * Absent or empty bytes give the default image. bob has an avatar on the bridge and dave has
   * none.
   */
  @Test def missingAvatarIsTheDefaultImage(): Unit = {
    assertEquals("images/avatar.png", BaseHelper.makeAvatarImage(None).getSrc)
    assertEquals("images/avatar.png", BaseHelper.makeAvatarImage(Some(Array.empty)).getSrc)
    login()
    assertEquals("images/avatar.png", BaseHelper.getAvatarOrDefault("dave").getSrc)
    assertNotEquals("images/avatar.png", BaseHelper.getAvatarOrDefault("bob").getSrc)
  }

  /**
   * Logout removes the stored credentials in the browser, routes to LogoutView and ends the bridge
   * session. The last step is polled because it can finish later.
   */
  @Test def logoutEndsTheBridgeSession(): Unit = {
    login()
    val sessId = SessionTracker.sessId()
    assertTrue(await(bridge.balance(sessId)).isRight)
    BaseHelper.removeClientSideCredentialsAndLogout(bridge, UI.getCurrent)
    assertEquals(ClientSideCredentialsSupport.clientSideCredentialsKeyName,
      browserCall("removeItem").getInvocation.getParameters.get(0))
    LocatorJ._get(classOf[LogoutView])
    assertFalse(SessionTracker.isLoggedIn())
    eventually(await(bridge.balance(sessId)) == Left(UnknownSession))
  }

  /**
   * A negative amount shows as 0 and disables the component; a debit label uses the error colour.
   */
  @Test def coinComponentsShowAmounts(): Unit = {
    val send = CoinUtil.createCoinSendComponent()
    assertFalse(send.coinComponent.div.isEnabled)
    send.updateAmount(5)
    assertEquals("5", send.coinComponent.amountLabel.getText)
    assertTrue(send.coinComponent.div.isEnabled)
    send.updateAmount(-3)
    assertEquals("0", send.coinComponent.amountLabel.getText)
    assertFalse(send.coinComponent.div.isEnabled)
    assertEquals("var(--lumo-error-text-color)", CoinUtil.createLabel(5, isCredit = false).getStyle.get("color"))
  }

  /**
   * Completing the invocations plays the browser's part: setItem receives the ciphertext and
   * getItem returns it. The password's colon survives the round trip.
   */
  @Test def credentialsAreStoredEncryptedAndReadBack(): Unit = {
    val credentials = new ClientSideCredentialsSupport {}
    val stored = credentials.storeCredentialsInBrowser("alice", "pa:ss")(UI.getCurrent, bridge)
    val setItem = browserCall("setItem")
    val encrypted = setItem.getInvocation.getParameters.get(1).asInstanceOf[String]
    assertNotEquals("alice:pa:ss", encrypted)
    setItem.complete(Json.createNull())
    assertEquals(Right(true), await(stored))
    val retrieved = credentials.retrieveCredentialsFromBrowser(UI.getCurrent, bridge)
    browserCall("getItem").complete(Json.create(encrypted))
    assertEquals(Right(("alice", "pa:ss")), await(retrieved))
  }

  /**
   * The id equals the name given, and scrolling is a scrollIntoView script on that id.
   */
  @Test def scrollTargetScrollsThePageToIt(): Unit = {
    val target = ScrollTarget(targetName = "latest")
    assertEquals("latest", target.scrollTarget.getId.get)
    target.scrollTo()(UI.getCurrent)
    browserCall("document.getElementById(\"latest\").scrollIntoView()")
  }
}
