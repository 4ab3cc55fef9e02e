/*
 * Calls AppContext's bridge client against the service TestBridge starts, using a random session
 * id for each test instance. Covers replies, message types, cache behaviour, host encryption, an
 * attachment round trip and logout. A client with no server behind it must yield
 * CommunicationProblem.
 */
package sss.openstar.ui.rpc

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import sss.ancillary.Guid
import sss.openstar.TestBridge._
import sss.openstar.ui.AppContext
import sss.openstar.ui.util.RpcBridgeMultiFileReceiverFactory

import java.io.IOException
import java.util.UUID
import scala.util.Try

class BridgeClientTest {

  private val standIn = sss.openstar.TestBridge.standIn
  private implicit val bridge: BridgeClient = AppContext.bridge
  /**
   * JUnit creates a new instance for each test, so each test has its own session. A fresh id is
   * accepted until it logs out, as loggedOutSessionIsUnknown shows.
   */
  private implicit val sessId: SessionId = SessionId(UUID.randomUUID().toString)

  @Test def contactsAvatarsAndMessagesComeFromTheBridge(): Unit = {
    assertEquals(Right(Seq("bob", "carol", "dave").map(RpcContact)), await(bridge.contacts(sessId)))
    assertTrue(await(bridge.avatar(sessId, "bob")).exists(_.exists(_.nonEmpty)))
    assertEquals(Right(None), await(bridge.avatar(sessId, "dave")))
    assertEquals(Right(MessagePayloadType.BrokenMessageType), await(bridge.fetchMessage(sessId.value, 3)).map(_.msgType))
  }

  /**
   * Id 1 is fetched once and then served from the cache. Id 99 has no message, so each lookup
   * fetches again, taking the count from 1 to 3.
   */
  @Test def messageCacheFetchesEachIdOnce(): Unit = {
    var fetches = 0
    val cache = new DisplayMessageCache((s, id: Long) => {
      fetches += 1
      await(bridge.fetchMessage(s.value, id))
    })
    assertEquals(Right("bob"), cache(1).map(_.author))
    assertEquals(Right("bob"), cache(1).map(_.author))
    assertEquals(1, fetches)
    assertTrue(cache(99).isLeft)
    assertTrue(cache(99).isLeft)
    assertEquals(3, fetches)
  }

  @Test def hostEncryptThenDecrypt(): Unit = {
    val encrypted = await(bridge.hostEncrypt("alice:pa:ss")).toOption.get
    assertNotEquals("alice:pa:ss", encrypted)
    assertEquals(Right("alice:pa:ss"), await(bridge.hostDecrypt(encrypted)))
    // Text that is not the bridge's ciphertext comes back as an ApplicationProblem, not as a
    // failed future.
    assertTrue(await(bridge.hostDecrypt("not encrypted")).left.exists(_.isInstanceOf[ApplicationProblem]))
  }

  @Test def attachmentIsUploadedReadBackAndRemoved(): Unit = {
    val receiver = new RpcBridgeMultiFileReceiverFactory().forGuid(Guid())
    // A repeating byte pattern, so lost or reordered data fails the comparison.
    val bytes = Array.tabulate[Byte](200000)(_.toByte)
    val out = receiver.receiveUpload("a.bin", "application/octet-stream")
    out.write(bytes)
    out.close()
    assertFalse(receiver.isEmpty)
    // waits for the upload to finish
    assertArrayEquals(bytes, receiver.getInputStream("a.bin").readAllBytes())
    receiver.remove("a.bin")
    assertTrue(receiver.isEmpty)
    // Removal can take effect later, so the read is retried until it fails with an IOException.
    eventually(Try(receiver.getInputStream("a.bin").readAllBytes()).failed.toOption.exists(_.isInstanceOf[IOException]))
  }

  @Test def loggedOutSessionIsUnknown(): Unit = {
    assertTrue(await(bridge.balance(sessId)).isRight)
    assertEquals(Right(true), await(bridge.logout(sessId)))
    assertEquals(Left(UnknownSession), await(bridge.balance(sessId)))
  }

  @Test def unreachableBridgeIsCommunicationProblem(): Unit =
    assertTrue(await(unreachableBridge.balance(sessId)).left.exists(_.isInstanceOf[CommunicationProblem]))
}
