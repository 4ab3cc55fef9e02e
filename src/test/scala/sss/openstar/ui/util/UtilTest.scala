/*
 * Unit tests for UI helpers that need no server. They cover link escaping, date and size
 * formatting, user name cleaning, thumbnail scaling, upload capacity and paged data providers.
 */
package sss.openstar.ui.util

import com.vaadin.flow.data.provider.Query
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.awt.image.BufferedImage
import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.time.{LocalDate, LocalDateTime}
import javax.imageio.ImageIO
import scala.jdk.CollectionConverters._

class UtilTest {

  @Test def autoLinkEscapesTextAndLinksAddresses(): Unit = {
    assertEquals("""see <a href="https://a.org/x" target="_blank">https://a.org/x</a> &lt;b&gt;""",
      AutoLink.autoLink("see https://a.org/x <b>"))
    assertEquals("""<a href="http://www.a.org" target="_blank">www.a.org</a>""", AutoLink.autoLink("www.a.org"))
    assertEquals("""mail <a href="mailto:me@a.org">me@a.org</a>""", AutoLink.autoLink("mail me@a.org"))
  }

  @Test def formatsDatesAndSizes(): Unit = {
    // A time later today prints as hour:minute with am/pm, while midnight itself takes the other
    // format the pattern describes.
    val midnight = LocalDate.now().atStartOfDay()
    assertEquals("3:05 pm", FormatUtil.toHumanReadableString(midnight.plusHours(15).plusMinutes(5)))
    assertTrue(FormatUtil.toHumanReadableString(midnight).matches("[A-Z][a-z]{2} \\d\\d, \\d\\d"))
    assertEquals("0 B", FormatUtil.humanReadableByteSize(0))
    // Sizes step by 1024 with one decimal: 1536 / 1024 gives 1.5 kB, and 2 × 1024 × 1024 bytes
    // gives 2.0 MB.
    assertEquals("1.5 kB", FormatUtil.humanReadableByteSize(1536))
    assertEquals("2.0 MB", FormatUtil.humanReadableByteSize(2L * 1024 * 1024))
  }

  @Test def cleanUserName(): Unit =
    // Expects trimming, lower case, and the double space turned into a single underscore.
    assertEquals("ann_lee", IdentityUtil.clean(" Ann  Lee "))

  /**
   * A 400 by 200 image scaled to 100 by 50 must come out at exactly that size. The temp directory
   * is listed before and after, so a leftover ImageIO cache file fails the test.
   */
  @Test def thumbnailIsScaledAndCropped(): Unit = {
    val png = new ByteArrayOutputStream()
    ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", png)
    def cacheFiles = Option(new File(System.getProperty("java.io.tmpdir")).list()).toSeq.flatten.filter(_.startsWith("imageio")).toSet
    val cachedBefore = cacheFiles
    val thumb = ImageIO.read(new ByteArrayInputStream(
      ImageUtil.scaleImageInputStream(new ByteArrayInputStream(png.toByteArray))(100)(50).toByteArray))
    assertEquals((100, 50), (thumb.getWidth, thumb.getHeight))
    // the writer's cache file is released once the thumbnail is written
    assertEquals(Set.empty, cacheFiles -- cachedBefore)
  }

  /**
   * Capacity limits the total held. With 60 of 100 used, 40 more fits and 41 does not, and adding
   * past capacity throws. Removing "a" frees the whole 100.
   */
  @Test def uploadTrackerKeepsWithinCapacity(): Unit = {
    val tracker = UploadFilesTracker(100).add("a", 60)
    assertTrue(tracker.hasCapacity(40))
    assertFalse(tracker.hasCapacity(41))
    assertThrows(classOf[IllegalArgumentException], () => tracker.add("b", 41))
    assertTrue(tracker.hasName("a"))
    assertEquals(Seq("b"), tracker.remove("a").add("b", 100).names)
    assertEquals(Seq.empty, tracker.reset.names)
  }

  /**
   * A filter of "b" matches bob and bea, so the size is 2, and offset 1 leaves only bea. A null
   * filter counts all three names. Unfiltered, offset 1 with limit 1 gives bob.
   */
  @Test def dataProvidersPageWithAndWithoutFilter(): Unit = {
    val names = Seq("ann", "bob", "bea")
    val support = DataProviderUtil.createProviderSupport[String](
      (offset, limit, filter) => names.filter(n => filter.forall(n.startsWith)).slice(offset, offset + limit),
      filter => names.count(n => filter.forall(n.startsWith)))
    val filtered = DataProviderUtil.withFilter[String, String](support)
    val query = new Query[String, String](1, 5, null, null, "b")
    assertEquals(2, filtered.size(query))
    assertEquals(Seq("bea"), filtered.fetch(query).iterator().asScala.toSeq)
    assertEquals(3, filtered.size(new Query[String, String](0, 5, null, null, null)))
    assertEquals(Seq("bob"), DataProviderUtil(support).fetch(new Query[String, Void](1, 1, null, null, null)).iterator().asScala.toSeq)
  }
}
