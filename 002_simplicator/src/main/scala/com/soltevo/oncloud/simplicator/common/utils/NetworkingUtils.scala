package com.soltevo.oncloud.simplicator.common.utils

/**
 * IPv4 helpers for planning the VLANs and subnets of a FAS working environment.
 */
object NetworkingUtils {

  // BGP MD5 keys on the switch and in Direct Connect: letters and digits only
  def generateBgpAuthKey: String = RandomUtils.nextId(24)

  /**
   * The address at offset n of the block: ipInCidr("10.0.0.8/29", 1) is "10.0.0.9".
   */
  def ipInCidr(cidr: String, n: Int): String = toIp(network(cidr) + n)

  /**
   * The lowest VLAN id of the inclusive range that is not used, if any.
   */
  def nextAvailableVlan(min: Int, max: Int, used: Set[Int]): Option[Int] = (min to max).find(!used.contains(_))

  // The size of the subnet of one working environment (its SVM LIFs and the switch's VLAN interface)
  private val blockBits = 29

  /**
   * The first /29 block inside the range firstCidr (the whole range if it is smaller) that holds
   * none of the used addresses (given plain or as address/bits); refused when the range has none.
   */
  def nextAvailableCidrBlock(firstCidr: String, used: Seq[String]): String = {
    val rangeBits = firstCidr.split("/")(1).toInt
    val bits = math.max(rangeBits, blockBits)
    val size = 1L << (32 - bits)
    val usedIps = used.filter(_.nonEmpty).map(ip => toLong(ip.split("/")(0)))
    val start = network(firstCidr)
    val end = start + (1L << (32 - rangeBits))
    val free = Iterator.iterate(start)(_ + size).takeWhile(_ < end).find { block =>
      !usedIps.exists(ip => ip >= block && ip < block + size)
    }
    free.map(block => s"${toIp(block)}/$bits").getOrElse(throw new IllegalStateException(s"No free /$bits block left in $firstCidr"))
  }

  private def network(cidr: String): Long = {
    val Array(ip, bits) = cidr.split("/")
    val mask = (0xFFFFFFFFL << (32 - bits.toInt)) & 0xFFFFFFFFL
    toLong(ip) & mask
  }

  private def toLong(ip: String): Long = ip.split("\\.").foldLeft(0L)((acc, octet) => (acc << 8) + octet.toInt)

  private def toIp(value: Long): String = (0 to 3).reverse.map(i => (value >> (8 * i)) & 0xFF).mkString(".")
}
