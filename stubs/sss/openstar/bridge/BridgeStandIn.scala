// Stand-in for the node's bridge service, a host that is not rebuilt here: it serves the generated
// BridgeService on the configured bridge.host and bridge.port with an in-memory world read from
// world.conf beside it. A line "credit N" on standard input adds N to the balance and pushes the
// new balance to each known session.
package sss.openstar.bridge

import _root_.openstar._
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.stream.OverflowStrategy
import akka.stream.scaladsl.{BroadcastHub, Keep, Sink, Source}
import com.google.protobuf.ByteString
import com.typesafe.config.{Config, ConfigFactory}

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.{ByteArrayOutputStream, File}
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.{Cipher, KeyGenerator}
import javax.imageio.ImageIO
import scala.collection.concurrent.TrieMap
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._
import scala.util.Try

class BridgeStandIn(world: Config)(implicit as: ActorSystem) extends BridgeService {

  import as.dispatcher

  private val startMillis = System.currentTimeMillis()
  private val key = KeyGenerator.getInstance("AES").generateKey()
  private val balanceRef = new AtomicLong(world.getLong("balance"))
  private val contactNames = world.getStringList("contacts").asScala.toSeq
  private val avatars = world.getConfig("avatars").entrySet().asScala.map { e =>
    val image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setColor(Color.decode(e.getValue.unwrapped.toString))
    g.fillRect(0, 0, 32, 32)
    val png = new ByteArrayOutputStream()
    ImageIO.write(image, "png", png)
    e.getKey -> ByteString.copyFrom(png.toByteArray)
  }.toMap
  private val messages = world.getConfigList("messages").asScala.toSeq
  private val known = ConcurrentHashMap.newKeySet[String]()
  private val loggedOut = ConcurrentHashMap.newKeySet[String]()
  private val files = TrieMap[(String, String, String), ByteString]()

  private val (pushQueue, pushHub) = Source.queue[PushEvent](64, OverflowStrategy.dropHead)
    .toMat(BroadcastHub.sink)(Keep.both).run()
  // Keeps the hub drained, so a stream that connects later gets only newer events.
  pushHub.runWith(Sink.ignore)

  /**
   * A session id is known from its first call and unknown once it has logged out.
   */
  private def check(sessionId: String): Option[Problem] =
    if (loggedOut.contains(sessionId)) Some(Problem(Problem.Kind.UNKNOWN_SESSION, s"Unknown session $sessionId"))
    else {
      known.add(sessionId)
      None
    }

  private def appProblem(msg: String) = Some(Problem(Problem.Kind.APPLICATION, msg))

  def credit(amount: Long): Unit = {
    val newBalance = balanceRef.addAndGet(amount)
    known.forEach(sessionId => pushQueue.offer(PushEvent(sessionId, newBalance)))
  }

  override def logout(in: SessionRequest): Future[Done] = Future.successful {
    val problem = check(in.sessionId)
    known.remove(in.sessionId)
    loggedOut.add(in.sessionId)
    Done(problem)
  }

  override def balance(in: SessionRequest): Future[BalanceReply] =
    Future.successful(BalanceReply(check(in.sessionId), balanceRef.get))

  override def contacts(in: SessionRequest): Future[ContactsReply] =
    Future.successful(ContactsReply(check(in.sessionId), contactNames))

  override def avatar(in: AvatarRequest): Future[AvatarReply] =
    Future.successful(AvatarReply(check(in.sessionId), avatars.get(in.contact)))

  override def fetchMessage(in: MessageRequest): Future[MessageReply] = Future.successful {
    (check(in.sessionId), messages.lift(in.id.toInt - 1)) match {
      case (None, Some(m)) =>
        MessageReply(None, in.id, m.getString("author"), m.getInt("payloadType"), m.getString("text"),
          startMillis - m.getLong("minutesAgo") * 60000)
      case (problem, _) => MessageReply(problem.orElse(appProblem(s"No message ${in.id}")))
    }
  }

  private def crypt(mode: Int, in: Array[Byte]): Array[Byte] = {
    val cipher = Cipher.getInstance("AES")
    cipher.init(mode, key)
    cipher.doFinal(in)
  }

  override def hostEncrypt(in: Text): Future[Text] =
    Future.successful(Text(text = Base64.getEncoder.encodeToString(crypt(Cipher.ENCRYPT_MODE, in.text.getBytes("UTF-8")))))

  override def hostDecrypt(in: Text): Future[Text] = Future.successful {
    Try(new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder.decode(in.text)), "UTF-8"))
      .fold(e => Text(appProblem(s"Cannot decrypt: $e")), decrypted => Text(text = decrypted))
  }

  override def uploadAttachment(in: Source[AttachmentChunk, akka.NotUsed]): Future[UploadReply] =
    in.runWith(Sink.seq).map { chunks =>
      val first = chunks.head
      val data = ByteString.copyFrom(chunks.tail.map(_.data).asJava)
      val problem = check(first.sessionId)
      if (problem.isEmpty) files.put((first.sessionId, first.guid, first.fileName), data)
      UploadReply(problem, data.size)
    }

  override def downloadAttachment(in: AttachmentRequest): Source[AttachmentChunk, akka.NotUsed] =
    (check(in.sessionId), files.get((in.sessionId, in.guid, in.fileName))) match {
      case (None, Some(data)) =>
        Source(0 until data.size by 65536).map(i => AttachmentChunk(data = data.substring(i, math.min(data.size, i + 65536))))
      case (problem, _) => Source.failed(new NoSuchElementException(problem.fold(s"No file ${in.fileName}")(_.msg)))
    }

  override def deleteAttachment(in: AttachmentRequest): Future[Done] = Future.successful {
    val problem = check(in.sessionId)
    if (problem.isEmpty) files.remove((in.sessionId, in.guid, in.fileName))
    Done(problem)
  }

  override def pushEvents(in: Empty): Source[PushEvent, akka.NotUsed] = pushHub
}

object BridgeStandIn {

  def start(config: Config)(implicit as: ActorSystem): (BridgeStandIn, Future[Http.ServerBinding]) = {
    val standIn = new BridgeStandIn(ConfigFactory.parseFile(new File(config.getString("bridge.world"))))
    (standIn, Http().newServerAt(config.getString("bridge.host"), config.getInt("bridge.port")).bind(BridgeServiceHandler(standIn)))
  }

  def main(args: Array[String]): Unit = {
    implicit val as: ActorSystem = ActorSystem("BridgeStandIn")
    val (standIn, binding) = start(as.settings.config)
    println(s"Bridge stand-in on ${Await.result(binding, Duration.Inf).localAddress}")
    scala.io.Source.stdin.getLines().foreach {
      case s"credit $amount" if amount.trim.toLongOption.isDefined => standIn.credit(amount.trim.toLong)
      case line => println(s"Unknown command: $line (try: credit N)")
    }
  }
}
