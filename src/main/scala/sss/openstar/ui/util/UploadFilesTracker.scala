/*
 * Keeps an immutable list of named files and their sizes under a total byte cap. Each add, remove
 * or reset returns a new copy.
 */
package sss.openstar.ui.util

object UploadFilesTracker {
  case class FileToTrack(name: String, size: Long)
}

case class UploadFilesTracker(maxTotalSize: Long,
                              private val files: Seq[UploadFilesTracker.FileToTrack] = Seq.empty) {
  def add(name: String, size: Long): UploadFilesTracker = add(UploadFilesTracker.FileToTrack(name, size))
  /**
   * Sums every tracked size plus the request: with a cap of 100 and 60 tracked, 40 fits but 41
   * does not.
   */
  def hasCapacity(moreBytes: Long): Boolean = files.map(_.size).sum + moreBytes <= maxTotalSize
  def add(fileToTrack: UploadFilesTracker.FileToTrack): UploadFilesTracker = {
    // Over capacity this throws IllegalArgumentException rather than returning the tracker
    // unchanged.
    require(hasCapacity(fileToTrack.size), s"$fileToTrack would exceed capacity $maxTotalSize")
    copy(files = files :+ fileToTrack)
  }

  /**
   * Drops every entry with that name, since add does not reject duplicates.
   */
  def remove(name: String): UploadFilesTracker = copy(files = files.filterNot(_.name == name))
  val hasName: String => Boolean = {
    val seq = files.map(_.name)
    seq.contains
  }
  def names: Seq[String] = files.map(_.name)
  def reset: UploadFilesTracker = copy(files = Seq.empty)
}
