/*
 * Wraps the generated gRPC bridge client so each unary call returns a Future[Result[T]]. toResult
 * turns a reply's problem field into a Problem, otherwise extracts the value, and turns any failed
 * future into a CommunicationProblem. Building an instance also starts the push-event stream,
 * whose events SessionPushEventManager actors pick up from the event stream and filter by session.
 * Attachments travel through Akka Streams: an upload exposes an OutputStream whose bytes become
 * chunks after a header chunk, and a download exposes an InputStream.
 */
package sss.openstar.ui.rpc

import _root_.openstar.{AttachmentChunk, AttachmentRequest, AvatarRequest, BridgeServiceClient, Empty, MessageRequest, SessionRequest, Text, Problem => ProtoProblem}
import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import akka.stream.RestartSettings
import akka.stream.scaladsl.{RestartSource, Source, StreamConverters}
import akka.util.ByteString
import com.google.protobuf.{ByteString => ProtoBytes}
import sss.openstar.ui.rpc.SessionPushEventManager.{NewBalancePushEvent, SessionPushEvent}

import java.io.{IOException, InputStream}
import java.time.{Instant, LocalDateTime, ZoneId}
import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

object BridgeClient {
  def apply(name: String)(implicit as: ActorSystem): BridgeClient = new BridgeClient(name)
}

/**
 * The bridge service named in the config under akka.grpc.client. Its push events are published
 * on the actor system's event stream, reconnecting whenever the stream ends.
 */
class BridgeClient(name: String)(implicit as: ActorSystem) {

  import as.dispatcher

  /**
   * Settings are read from akka.grpc.client.<name> in the actor system's config, so name must
   * match a block there, as TestBridge's "unreachable" client does.
   */
  private val client = BridgeServiceClient(GrpcClientSettings.fromConfig(name))

  // Runs for the client's whole lifetime. Whenever the stream completes or fails, it restarts
  // after 1 s, backing off to at most 10 s with 20% random jitter. Each reply is published as a
  // NewBalancePushEvent for the session it names.
  RestartSource.withBackoff(RestartSettings(1.second, 10.seconds, 0.2))(() => client.pushEvents(Empty()))
    .runForeach(e => as.eventStream.publish(SessionPushEvent(SessionId(e.sessionId), NewBalancePushEvent(e.newBalance))))

  /**
   * The problem takes priority: if problem(r) is defined, the result is Left and value is never
   * called. UNKNOWN_SESSION and CREDIT_TOO_LOW map to the case objects, and any other kind keeps
   * the bridge's message as an ApplicationProblem. A failed call, for example a refused
   * connection, becomes Left(CommunicationProblem("Bridge unavailable: " + the exception
   * message)).
   */
  private def toResult[R, T](reply: Future[R])(problem: R => Option[ProtoProblem], value: R => T): Future[Result[T]] =
    reply.map { r =>
      problem(r).map[Problem] { p =>
        p.kind match {
          case ProtoProblem.Kind.UNKNOWN_SESSION => UnknownSession
          case ProtoProblem.Kind.CREDIT_TOO_LOW => CreditTooLowProblem
          case _ => ApplicationProblem(p.msg)
        }
      }.toLeft(value(r))
    }.recover { case e => Left(CommunicationProblem(s"Bridge unavailable: ${e.getMessage}")) }

  def logout(sessId: String): Future[Result[Boolean]] =
    toResult(client.logout(SessionRequest(sessId)))(_.problem, _ => true)

  def logout(sessId: SessionId): Future[Result[Boolean]] = logout(sessId.value)

  def balance(sessId: SessionId): Future[Result[Long]] =
    toResult(client.balance(SessionRequest(sessId.value)))(_.problem, _.balance)

  def contacts(sessId: SessionId): Future[Result[Seq[RpcContact]]] =
    toResult(client.contacts(SessionRequest(sessId.value)))(_.problem, _.names.map(RpcContact))

  def avatar(sessId: SessionId, contact: String): Future[Result[Option[Array[Byte]]]] =
    toResult(client.avatar(AvatarRequest(sessId.value, contact)))(_.problem, _.avatar.map(_.toByteArray))

  def fetchMessage(sessId: String, id: Long): Future[Result[DisplayMessage]] =
    toResult(client.fetchMessage(MessageRequest(sessId, id)))(_.problem, m => DisplayMessage(m.id, m.author,
      MessagePayloadType(m.payloadType), m.text,
      LocalDateTime.ofInstant(Instant.ofEpochMilli(m.createdAtMillis), ZoneId.systemDefault())))

  def hostEncrypt(text: String): Future[Result[String]] =
    toResult(client.hostEncrypt(Text(text = text)))(_.problem, _.text)

  def hostDecrypt(text: String): Future[Result[String]] =
    toResult(client.hostDecrypt(Text(text = text)))(_.problem, _.text)

  def createAttachmentUploadOutputStream(sessId: SessionId, guid: String, fileName: String, mimeType: String): FileUploadOutputStream = {
    // preMaterialize returns the OutputStream right away, together with a Source of whatever is
    // written to it. That Source ends only when the stream is closed, so the upload call finishes
    // only after close.
    val (outputStream, bytes) = StreamConverters.asOutputStream().preMaterialize()
    // The first chunk carries only the session, guid, name and type. Every later chunk carries
    // only data, copied out of each written ByteString.
    val chunks = Source.single(AttachmentChunk(sessId.value, guid, fileName, mimeType))
      .concat(bytes.map(b => AttachmentChunk(data = ProtoBytes.copyFrom(b.asByteBuffer))))
    // A bridge problem becomes a failed future holding an IOException, so done either yields the
    // stored size or fails.
    val done = toResult(client.uploadAttachment(chunks))(_.problem, r => UploadFileDetails(r.size)).flatMap {
      case Right(details) => Future.successful(details)
      case Left(p) => Future.failed(new IOException(s"Upload of $fileName failed: ${p.msg}"))
    }
    FileUploadOutputStream(outputStream, done)
  }

  /**
   * Reading fails with an IOException when the bridge has no such file.
   */
  def downloadAttachment(sessId: SessionId, guid: String, fileName: String): InputStream =
    // Readers of the returned stream block until chunks arrive. A failure of the gRPC stream shows
    // up as an IOException when reading.
    client.downloadAttachment(AttachmentRequest(sessId.value, guid, fileName))
      .map(c => ByteString(c.data.asReadOnlyByteBuffer()))
      .runWith(StreamConverters.asInputStream())

  def deleteAttachment(sessId: SessionId, guid: String, fileName: String): Future[Result[Boolean]] =
    toResult(client.deleteAttachment(AttachmentRequest(sessId.value, guid, fileName)))(_.problem, _ => true)
}
