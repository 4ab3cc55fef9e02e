/*
 * Builds Vaadin widgets that show a coin amount, and a compound widget that joins an amount box to
 * a Send button. Amount changes go through updateAmount, which also enables or disables the amount
 * container.
 */
package sss.openstar.ui.util

import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.html.{Div, Label}
import com.vaadin.flow.component.icon.{Icon, VaadinIcon}
import sss.openstar.ui.util.UIUtils.setTextColor

object CoinUtil {

  case class CoinComponent(div: Div,
                           userLabel: Label,
                           coinIcon: Icon,
                           amountLabel: Label)

  case class SendCoinComponent(div: Div,
                               coinComponent: CoinComponent,
                               sendButton: Button) {
    /**
     * Delegates so a caller holding only the compound widget can refresh its amount.
     */
    def updateAmount(amount: Long): Unit = {
      CoinUtil.updateAmount(amount, coinComponent)
    }
  }

  def toString(amount: Long) = s"${amount}"

  def updateAmount(amount: Long, coinComponent: CoinComponent): Unit = {

    // A non-positive amount shows "0" and disables the div: -5 gives "0" and disabled, 12 gives
    // "12" and enabled.
    if (amount > 0) {
      coinComponent.amountLabel.setText(s"${amount}")
      coinComponent.div.setEnabled(true)
    } else {
      coinComponent.amountLabel.setText(s"0")
      coinComponent.div.setEnabled(false)
    }
  }

  /**
   * The label text is the raw amount either way; only its colour marks a credit (SUCCESS) or a
   * debit (ERROR).
   */
  def createLabel(amount: Long, isCredit: Boolean): Label = {
    val label = UIUtils.createLabel(FontSize.S, toString(amount))

    if (isCredit) {
      setTextColor(TextColor.SUCCESS, label)
    } else {
      setTextColor(TextColor.ERROR, label)
    }

    label
  }

  def createAmountComponent(amount: Long): CoinComponent = {
    createAmountComponent(toString(amount))
  }

  /**
   * The user label starts empty and goes first, so the icon and amount follow it.
   */
  def createAmountComponent(amount: String): CoinComponent = {
    val walletIcon = new Icon(VaadinIcon.COIN_PILES)
    walletIcon.setSize("16px")
    val userLabel = UIUtils.createLabel(FontSize.S, "")
    val amountLabel = UIUtils.createLabel(FontSize.S, amount)
    val div = new Div(userLabel, walletIcon, amountLabel)
    div.addClassName("coin-amount")
    CoinComponent(div, userLabel, walletIcon, amountLabel)

  }

  def createCoinSendComponent(amount: Long = 0): SendCoinComponent = {
    // Starts with empty amount text and drops the user label, leaving only the icon and the
    // amount; updateAmount below fills in the real text.
    val comp = createAmountComponent("")
    comp.div.remove(comp.userLabel)
    val sendBtn = new Button("Send")
    sendBtn.setIcon(VaadinIcon.PAPERPLANE_O.create())
    sendBtn.getElement.setAttribute("theme", "responsive-icon")

    updateAmount(amount, comp)
    comp.div.setHeight("34px")
    comp.div.setWidth("35px")
    val div = new Div(comp.div, sendBtn)
    // The flatten classes go on the sides where the amount box and the button meet.
    comp.div.addClassName("flatten-rhs")
    sendBtn.addClassName("flatten-lhs")
    div.addClassName("send-money")
    SendCoinComponent(div, comp, sendBtn)
  }

}
