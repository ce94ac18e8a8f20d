package com.soltevo.oncloud.simplicator.client.common.storage

import com.soltevo.oncloud.simplicator.client.common.storage.Capacity.capacityUnits._

/**
  * To represent a capacity with units like: Bytes, KB, MB, GB (or MiB, GiB in other terms)
  *
  * @param size size in current unit
  * @param unit current unit
  */
case class Capacity(size: Double, unit: CapacityUnit) {
  /** Convert current capacity to bytes, note that max value of Long is 9,223,372,036,854,775,807 */
  def toBytes = (unit.bytesFactor * size).toLong

  /** Convert current capacity to bytes representation. */
  def asBytes: Capacity = convertTo(Byte)

  /** Override hashCode with size in bytes before prettified */
  override def hashCode(): Int = asBytes.size.hashCode

  /** Override equals with size in bytes equality before prettified */
  override def equals(obj: scala.Any): Boolean = obj match {
    // Equality goes through whole bytes, so sub-byte fractions are dropped: 1.5 KB equals 1536
    // Byte, and 0.4 Byte equals 0 Byte.
    case other: Capacity => other.asBytes.size == this.asBytes.size
    case _ => false
  }

  /** Addition */
  def +(other: Capacity): Capacity =
    // Same-unit sums keep fractions; mixed units truncate each side to whole bytes first, then
    // convert back to this unit.
    if (other.unit == unit) Capacity(size + other.size, unit)
    else Capacity(this.toBytes + other.toBytes, Byte).convertTo(this.unit)

  /** Multiply with a scalar */
  def *(times: Double): Capacity = Capacity(size * times, unit)

  /** Multiply with a scalar */
  def *(times: Int): Capacity = Capacity(size * times, unit)

  /** Subtraction */
  def -(other: Capacity): Capacity = {
    if (other.unit == unit) Capacity(size - other.size, unit)
    else Capacity(this.toBytes - other.toBytes, Byte).convertTo(this.unit)
  }

  /** Convert current capacity to given unit's representation. */
  def convertTo(targetCapacityUnit: CapacityUnit) =
    // Truncates to whole bytes before dividing, e.g. 1536 bytes to KB gives 1.5.
    Capacity(this.toBytes / (targetCapacityUnit.bytesFactor), targetCapacityUnit)

  /**
    * Return a capacity according to this rule:
    * either largest possible bigger than 1,
    * or Bytes
    */
  def prettify: Capacity = {
    def prettifyHelper(capacity: Capacity, descUnits: Seq[CapacityUnit]): Capacity = {
      val inLargestUnit = capacity.convertTo(descUnits.head)
      // Picks the first unit in descending order where the value reaches 1, e.g. 1500000 bytes
      // gives 1.43 MB (1.4305 rounded HALF_UP).
      if (inLargestUnit.size >= 1 || descUnits.tail.isEmpty)
        Capacity(BigDecimal(inLargestUnit.size).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble,
          inLargestUnit.unit)
      else
        prettifyHelper(capacity, descUnits.tail)
    }
    // Zero and negative sizes are returned unchanged, in their own unit.
    if (size > 0)
      prettifyHelper(this, descendingUnits)
    else
      this
  }

  /**
   * Comparisons use truncated whole bytes, so values differing by less than a byte compare equal.
   */
  def <(that: Capacity): Boolean = {
    this.toBytes < that.toBytes
  }

  def <=(that: Capacity): Boolean = {
    this.toBytes <= that.toBytes
  }

  def >(that: Capacity): Boolean = {
    this.toBytes > that.toBytes
  }

  def >=(that: Capacity): Boolean = {
    this.toBytes >= that.toBytes
  }

  override def toString: String = {
    val pretty = this.prettify
    pretty.size + " " + pretty.unit
  }
}

object Capacity {

  object capacityUnits {

    sealed trait CapacityUnit {
      def bytesFactor: Double
    }

    case object Byte extends CapacityUnit {
      override def bytesFactor: Double = 1
    }

    case object KB extends CapacityUnit {
      override def bytesFactor: Double = 1024
    }

    case object MB extends CapacityUnit {
      override def bytesFactor: Double = Math.pow(1024, 2)
    }

    case object GB extends CapacityUnit {
      override def bytesFactor: Double = Math.pow(1024, 3)
    }

    case object TB extends CapacityUnit {
      override def bytesFactor: Double = Math.pow(1024, 4)
    }

    /**
     * Order must stay largest first; prettify relies on it.
     */
    def descendingUnits = Seq(TB, GB, MB, KB, Byte)

    object CapacityUnit {
      /**
       * Matches the case object names "TB", "GB", "MB", "KB", "Byte"; anything else throws
       * RuntimeException.
       */
      def fromString(strCapacityUnit: String) = descendingUnits.find(du => du.toString == strCapacityUnit)
        .getOrElse(throw new RuntimeException(s"Illegal capacity unit '$strCapacityUnit'"))
    }

  }

  implicit object CapacityIsNumeric extends Numeric[Capacity] {
    override def plus(x: Capacity, y: Capacity): Capacity = x + y

    override def toDouble(x: Capacity): Double = x.asBytes.size

    override def toFloat(x: Capacity): Float = toDouble(x).toFloat

    override def toInt(x: Capacity): Int = toDouble(x).toInt

    override def negate(x: Capacity): Capacity = Capacity(-x.size, x.unit)

    /**
     * Zero is 0 Byte, and plus keeps the left unit, so a Numeric sum comes out in bytes.
     */
    override def fromInt(x: Int): Capacity = Capacity(x, Byte)

    override def toLong(x: Capacity): Long = toDouble(x).toLong

    override def times(x: Capacity, y: Capacity): Capacity = x * toDouble(y)

    override def minus(x: Capacity, y: Capacity): Capacity = x - y

    override def compare(x: Capacity, y: Capacity): Int = x.toBytes.compareTo(y.toBytes)
  }

  // Adds capacity methods to Int and Double
  implicit final class CapacityInt(val n: Int) extends AnyVal with CapacityConversions {
    override protected def capacityIn(unit: CapacityUnit) = Capacity(n, unit)
  }

  implicit final class CapacityDouble(val d: Double) extends AnyVal with CapacityConversions {
    override protected def capacityIn(unit: CapacityUnit) = Capacity(d, unit)
  }

}
