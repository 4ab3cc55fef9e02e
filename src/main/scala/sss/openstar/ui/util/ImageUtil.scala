/*
 * Reads an image from a stream, scales it so its shorter side matches the larger of width and
 * height, crops it to width by height, and returns it encoded as PNG in an in-memory buffer.
 */
package sss.openstar.ui.util

import java.io.{ByteArrayOutputStream, InputStream}

import javax.imageio.{ImageIO, ImageWriteParam}

object ImageUtil {
  import org.imgscalr.Scalr
  def scaleImageInputStream(in: InputStream)(width: Int)(height: Int): ByteArrayOutputStream = {

    val thumbBuffer = new ByteArrayOutputStream()

    var thumb = ImageIO.read(in)
    // Example: a 400x200 image with width 100 and height 50 is wider than tall, so it fits to
    // height 100 and becomes 200x100, and the crop then keeps its top-left 100x50.
    thumb = Scalr.resize(thumb, Scalr.Method.ULTRA_QUALITY,
      if(thumb.getHeight < thumb.getWidth)
        Scalr.Mode.FIT_TO_HEIGHT
      else Scalr.Mode.FIT_TO_WIDTH, Math.max(width, height),
      Math.max(width, height), Scalr.OP_ANTIALIAS)

    thumb = Scalr.crop(thumb, width, height)

    val writer = ImageIO.getImageWritersByFormatName("png").next()
    val param = writer.getDefaultWriteParam
    if (param.canWriteCompressed) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT)
      param.setCompressionQuality(1.0f)
    }
    val out = ImageIO.createImageOutputStream(thumbBuffer)
    try {
      writer.setOutput(out)
      writer.write(thumb)
    } finally {
      out.close()
      writer.dispose()
    }

    thumbBuffer
  }

}
