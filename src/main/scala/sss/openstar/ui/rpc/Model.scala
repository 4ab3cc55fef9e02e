package sss.openstar.ui.rpc

import java.io.OutputStream
import java.time.LocalDateTime
import scala.concurrent.Future

sealed trait Problem {
  val msg: String
}

case class ApplicationProblem(msg: String) extends Problem

/**
 * The bridge could not be reached, or the call broke off.
 */
case class CommunicationProblem(msg: String) extends Problem

case object CreditTooLowProblem extends Problem {
  val msg = "Credit too low"
}

case object UnknownSession extends Problem {
  val msg = "Unknown session"
}

case class SessionId(value: String)

case class UserId(value: String)

case class RpcContact(name: String)

object MessagePayloadType extends Enumeration {
  type MessagePayloadType = Value
  val TextMessageType, BrokenMessageType = Value
}

case class DisplayMessage(id: Long,
                          author: String,
                          msgType: MessagePayloadType.MessagePayloadType,
                          text: String,
                          createdAt: LocalDateTime)

/**
 * A message opened on its own; its callers read only the author.
 */
case class DetailedDisplayMessage(author: String)

case class UploadFileDetails(size: Long)

/**
 * Bytes written to outputStream go to the bridge; done completes when the bridge has stored them
 * all, after the stream is closed.
 */
case class FileUploadOutputStream(outputStream: OutputStream, done: Future[UploadFileDetails])
