package com.soltevo.oncloud.simplicator.common.utils

import org.junit.Assert._
import org.junit.Test

/**
 * The VLAN and subnet choice of a new FAS working environment's network plan.
 */
class NetworkingUtilsTest {

  @Test
  def nextFreeVlanOfTheRange(): Unit = {
    assertEquals(Some(102), NetworkingUtils.nextAvailableVlan(100, 110, Set(1, 100, 101, 103)))
    assertEquals(None, NetworkingUtils.nextAvailableVlan(100, 101, Set(100, 101)))
  }

  @Test
  def nextFreeBlockOfTheRange(): Unit = {
    // Blocks holding a switch interface (address/bits) or a LIF (plain address) are taken
    assertEquals("10.20.0.16/29", NetworkingUtils.nextAvailableCidrBlock("10.20.0.0/24", Seq("10.20.0.1/29", "10.20.0.11", "192.168.0.5")))
    assertEquals("10.20.0.8/29", NetworkingUtils.nextAvailableCidrBlock("10.20.0.0/28", Seq("10.20.0.2")))
    assertEquals("10.20.0.9", NetworkingUtils.ipInCidr("10.20.0.8/29", 1))
  }

  @Test(expected = classOf[IllegalStateException])
  def exhaustedRangeIsRefused(): Unit = {
    NetworkingUtils.nextAvailableCidrBlock("10.20.0.0/28", Seq("10.20.0.3", "10.20.0.10"))
  }
}
