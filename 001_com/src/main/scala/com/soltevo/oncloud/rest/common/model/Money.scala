/*
 * Represents a monetary amount as a mutable bean, documented for Swagger, whose currency is kept
 * as a plain string code. Implicit value classes let Int and Double values become Money, so
 * `5.dollars` or `5.usd` builds Money(5.0, "USD").
 */
package com.soltevo.oncloud.rest.common.model

import com.wordnik.swagger.annotations.{ApiModel, ApiModelProperty}

import scala.annotation.meta.field
import scala.beans.BeanProperty

object Money {
  object Currencies {
    sealed trait Currency
    object Dollar extends Currency { override def toString = "USD" }
  }

  import Currencies._
  /**
   * The currency object is stored through its toString, so Dollar becomes the string "USD".
   */
  def apply(amount: Double, currency: Currency) = new Money(amount, currency.toString)

  implicit class MoneyInt(val amount: Int) extends AnyVal with MoneyConversions {
    /**
     * The Int amount widens to Double when passed to apply.
     */
    override protected def moneyIn(currency: Currency): Money = Money(amount, currency)
  }

  implicit class MoneyDouble(val amount: Double) extends AnyVal with MoneyConversions {
    override protected def moneyIn(currency: Currency): Money = Money(amount, currency)
  }
}

trait MoneyConversions extends Any {
  import Money.Currencies._

  protected def moneyIn(currency: Currency): Money

  def dollars = moneyIn(Dollar)
  def usd = dollars
}

@ApiModel("Money")
class Money(@(ApiModelProperty @field)(value = "Amount", required = true) @BeanProperty var amount: Double,
            @(ApiModelProperty @field)(value = "Currency", required = true) @BeanProperty var currency: String) {}
