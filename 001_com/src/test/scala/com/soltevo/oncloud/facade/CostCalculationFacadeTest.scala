package com.soltevo.oncloud.facade

import org.junit.Assert._
import org.junit.Test

/**
 * B3: how a line of a billing CSV splits into its values.
 */
class CostCalculationFacadeTest {

  val facade = new CostCalculationFacade {
    val costDao = null
    val monthlyCostRetrievalDao = null
    val userDao = null
    val workingEnvironmentDao = null
  }

  @Test
  def quotedValuesMayHoldCommas(): Unit = {
    assertEquals(List("a", "b,c", "d"), facade.splitLineToValues("\"a\",\"b,c\",\"d\""))
  }
}
