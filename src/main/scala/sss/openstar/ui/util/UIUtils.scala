/*
 * Helpers that style Vaadin components inline, using the value string of each sealed case object.
 */
package sss.openstar.ui.util

import com.vaadin.flow.component.HasStyle
import com.vaadin.flow.component.html.Label

/**
 * Sizes and colours are Lumo's CSS custom properties.
 */
sealed abstract class FontSize(val value: String)

object FontSize {
  case object S extends FontSize("var(--lumo-font-size-s)")
}

sealed abstract class TextColor(val value: String)

object TextColor {
  case object SUCCESS extends TextColor("var(--lumo-success-text-color)")
  case object ERROR extends TextColor("var(--lumo-error-text-color)")
}

object UIUtils {

  def createLabel(fontSize: FontSize, text: String): Label = {
    val label = new Label(text)
    // Set as an inline style, so it takes precedence over stylesheet rules for font-size.
    label.getStyle.set("font-size", fontSize.value)
    label
  }

  /**
   * Replaces any colour set earlier on the component's inline style.
   */
  def setTextColor(textColor: TextColor, component: HasStyle): Unit =
    component.getStyle.set("color", textColor.value)
}
