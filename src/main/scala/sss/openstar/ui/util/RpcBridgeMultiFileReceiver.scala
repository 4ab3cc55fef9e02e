/*
 * Links a Vaadin multi-file upload to a bridge client, so that each received file is streamed as
 * an attachment under one guid and session and can later be read back or deleted. The count field
 * holds receives minus removes, changed under the object's lock. uploadTickets maps each file name
 * to its pending upload future so that a download can wait for it.
 */
package sss.openstar.ui.util

import java.io.{InputStream, OutputStream}

import com.vaadin.flow.component.upload.MultiFileReceiver
import sss.ancillary.Guid
import sss.openstar.ui.rpc.{BridgeClient, FileUploadOutputStream, SessionId, UploadFileDetails}

import scala.concurrent.duration.{Duration, _}
import scala.concurrent.{Await, Future}
class RpcBridgeMultiFileReceiverFactory(implicit sessId: SessionId, bridge: BridgeClient) {
  def forGuid(guid: Guid): RpcBridgeMultiFileReceiver = new RpcBridgeMultiFileReceiver(guid, sessId, bridge)
}

class RpcBridgeMultiFileReceiver(val guid: Guid,
                                 sessId: SessionId,
                                 bridge: BridgeClient,
                                 maxWaitDelayForUploadFinish: Duration = 5 seconds
                            ) extends MultiFileReceiver {

  import java.util.concurrent.atomic.AtomicReference

  import scala.concurrent.ExecutionContext.Implicits.global

  @volatile
  private var count = 0

  private val uploadTickets = new AtomicReference[Map[String, Future[UploadFileDetails]]](Map())

  override def receiveUpload(fileName: String, mimeType: String): OutputStream = {
    RpcBridgeMultiFileReceiver.this.synchronized {
      count += 1
    }

    val os: FileUploadOutputStream = bridge.createAttachmentUploadOutputStream(sessId, guid.value, fileName, mimeType)
    // The ticket is added before the completion callback is registered, so removal follows
    // addition; a name received twice overwrites its entry, and the earlier upload's completion
    // removes the newer one.
    uploadTickets.updateAndGet(_ + (fileName -> os.done))

    os.done.onComplete(_ => uploadTickets.updateAndGet(_ - fileName))
    os.outputStream
  }

  /**
   * Await.result throws on timeout or on a failed upload, so no download is tried then; with no
   * pending ticket it downloads at once.
   */
  def getInputStream(fileName: String): InputStream = {

    // wait for a pending upload of this file to finish before downloading it
    uploadTickets.get.get(fileName)
      .map(Await.result(_, maxWaitDelayForUploadFinish))

    bridge.downloadAttachment(sessId, guid.value, fileName)
  }

  def remove(fileName: String): Unit = {
    RpcBridgeMultiFileReceiver.this.synchronized {
      count -= 1
    }
    bridge.deleteAttachment(sessId, guid.value, fileName)
  }

  def isEmpty: Boolean = this.synchronized {
    count == 0
  }

}
