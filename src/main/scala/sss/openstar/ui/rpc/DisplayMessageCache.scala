package sss.openstar.ui.rpc

import scala.collection.concurrent.TrieMap

/**
 * Serves messages by id, fetching each one once; a failed fetch is not kept and is tried again.
 */
class DisplayMessageCache(fetch: (SessionId, Long) => Result[DisplayMessage]) {

  private val messages = TrieMap[Long, DisplayMessage]()

  def apply(id: Long)(implicit sessId: SessionId): Result[DisplayMessage] =
    messages.get(id).map(Right(_)).getOrElse {
      fetch(sessId, id).map { msg =>
        messages.put(id, msg)
        msg
      }
    }
}
