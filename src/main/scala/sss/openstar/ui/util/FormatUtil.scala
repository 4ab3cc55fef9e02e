/*
 * Formats timestamps and byte counts as short human-readable text.
 */
package sss.openstar.ui.util

import java.time.format.DateTimeFormatter
import java.time.{LocalDate, LocalDateTime}

object FormatUtil {

  private lazy val todayFormatter = DateTimeFormatter
    .ofPattern("h:mm a")

  private lazy val beforeMidnightFormatter = DateTimeFormatter
    .ofPattern("MMM dd, yy")

  def toHumanReadableString(date: LocalDateTime): String = {
    // Times after today's midnight render like "3:05 pm"; earlier ones render like "Jan 05, 24".
    if (LocalDate.now().atStartOfDay().isBefore(date)) {
      todayFormatter.format(date).toLowerCase()
    } else {
      beforeMidnightFormatter.format(date)
    }
  }

  def humanReadableByteSize(fileSize: Long): String = {
    if (fileSize <= 0)
      "0 B"
    else {
      val units = Array[String]("B", "kB", "MB", "GB", "TB")
      // This is floor(log base 1024 of the size). For 1536, the group is 1, giving "1.5 kB".
      val digitGroup = (Math.log10(fileSize) / Math.log10(1024)).toInt
      "%3.1f %s".format(fileSize / Math.pow(1024, digitGroup), units(digitGroup))
    }
  }
}
