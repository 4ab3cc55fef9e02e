/*
 * Converts plain text to HTML by escaping it, then wrapping web and mail addresses in anchor tags
 * through three regex passes. Each pass works on the previous pass's output, so their order
 * matters.
 */
package sss.openstar.ui.util

object AutoLink {

  private val httpLinkPattern = java.util.regex.Pattern.compile("(http[s]?)://(www\\.)?([\\S&&[^.@]]+)(\\.[\\S&&[^@]]+)")
  private val wwwLinkPattern = java.util.regex.Pattern.compile("(?<!http[s]?://)(www\\.+)([\\S&&[^.@]]+)(\\.[\\S&&[^@]]+)")
  private val mailAddressPattern = java.util.regex.Pattern.compile("[\\S&&[^@]]+@([\\S&&[^.@]]+)(\\.[\\S&&[^@]]+)")

  private def escapeHtml(text: String): String = {
    val sb = new StringBuilder(text.length)
    text.foreach {
      case '&' => sb.append("&amp;")
      case '<' => sb.append("&lt;")
      case '>' => sb.append("&gt;")
      case '"' => sb.append("&quot;")
      case '\'' => sb.append("&#39;")
      case c => sb.append(c)
    }
    sb.toString
  }

  /**
    * Turns a plain-text string into HTML string by automatically create links to e-mail addresses and web addresses.
    *
    * @param stringNoHtml plaintext string
    * @return html string
    */
  def autoLink(stringNoHtml: String): String = {

    // Escaping comes before any tags are added, so markup in the input shows as text while the
    // inserted anchors stay live.
    val httpLinksMatcher = httpLinkPattern.matcher(escapeHtml(stringNoHtml))
    val textWithHttpLinksEnabled = httpLinksMatcher.replaceAll("<a href=\"$0\" target=\"_blank\">$0</a>")

    val wwwLinksMatcher = wwwLinkPattern.matcher(textWithHttpLinksEnabled)
    val textWithAllWwwLinksEnabled = wwwLinksMatcher.replaceAll("<a href=\"http://$0\" target=\"_blank\">$0</a>")

    val mailLinksMatcher = mailAddressPattern.matcher(textWithAllWwwLinksEnabled)
    mailLinksMatcher.replaceAll("<a href=\"mailto:$0\">$0</a>")
  }
}
