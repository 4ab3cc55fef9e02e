/*
 * Starts BridgeStandIn on an OS-chosen port and publishes that port as the bridge.port system
 * property. It then clears ConfigFactory's caches so that configs loaded later pick up the port.
 * It also provides a client aimed at a port with no listener, and the await and polling helpers
 * the tests share.
 */
package sss.openstar

import akka.actor.ActorSystem
import com.typesafe.config.ConfigFactory
import sss.openstar.bridge.BridgeStandIn
import sss.openstar.ui.rpc.BridgeClient

import java.net.ServerSocket
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

/**
 * The bridge stand-in on a free loopback port; AppContext's bridge client, made after this, calls it.
 */
object TestBridge {

  private implicit val as: ActorSystem =
    ActorSystem("TestBridge", ConfigFactory.parseString("bridge.port = 0").withFallback(ConfigFactory.load()))

  val (standIn, binding) = BridgeStandIn.start(as.settings.config)
  System.setProperty("bridge.port", Await.result(binding, 10.seconds).localAddress.getPort.toString)
  ConfigFactory.invalidateCaches()

  def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  /**
   * A client of a port that nothing listens on.
   */
  lazy val unreachableBridge: BridgeClient = BridgeClient("unreachable")(ActorSystem("Unreachable", ConfigFactory.parseString(
    s"""akka.grpc.client.unreachable { host = 127.0.0.1, port = ${freePort()}, use-tls = false }""")))

  def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  def eventually(condition: => Boolean): Unit =
    // Tries up to 50 times, 200 ms apart. Once the condition is true, || skips the sleep and
    // exists stops.
    assert((1 to 50).exists(_ => condition || { Thread.sleep(200); false }), "condition not met in 10 seconds")
}
