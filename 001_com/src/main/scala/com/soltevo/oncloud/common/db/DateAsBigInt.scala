/*
 * A Hibernate UserType that maps java.util.Date to a BIGINT column holding epoch milliseconds.
 * Reads rebuild a Date from the long, and writes store getTime, with SQL NULL kept as null in both
 * directions. Date is mutable, so deepCopy, disassemble, assemble and replace all build a fresh
 * Date from the millis. This keeps Hibernate's snapshots from sharing an instance with the entity.
 */
package com.soltevo.oncloud.common.db

import java.io.Serializable
import java.sql.{PreparedStatement, ResultSet, Types}
import java.util.Date

import org.hibernate.engine.spi.SharedSessionContractImplementor
import org.hibernate.usertype.UserType

// Stores a java.util.Date as a BIGINT column holding epoch milliseconds
class DateAsBigInt extends UserType {
  override def sqlTypes(): Array[Int] = Array[Int](Types.BIGINT)

  override def returnedClass(): Class[_] = classOf[Date]

  override def equals(x: scala.Any, y: scala.Any): Boolean = x == y || (x != null && x.equals(y))

  override def hashCode(x: scala.Any): Int = x.hashCode()

  override def nullSafeGet(rs: ResultSet, names: Array[String], session: SharedSessionContractImplementor, owner: scala.Any): AnyRef = {
    val l: Long = rs.getLong(names(0))
    // getLong returns 0 for SQL NULL, so wasNull is needed to tell a stored 0 (the epoch) from a
    // missing value.
    if (rs.wasNull) null else new Date(l)
  }

  override def nullSafeSet(st: PreparedStatement, value: scala.Any, index: Int, session: SharedSessionContractImplementor): Unit = {
    if (value == null) {
      // The null is typed as BIGINT, taken from sqlTypes so both places stay the same.
      st.setNull(index, sqlTypes()(0))
    }else{
      st.setLong(index, value.asInstanceOf[Date].getTime)
    }
  }

  override def deepCopy(value: scala.Any): AnyRef =
    if (value == null)
      null
    else
      new Date(value.asInstanceOf[Date].getTime)

  override def isMutable(): Boolean = true

  /**
   * The copy can be cast because Date implements Serializable, and a null value stays null.
   */
  override def disassemble(value: scala.Any): Serializable = deepCopy(value).asInstanceOf[Serializable]

  override def assemble(cached: Serializable, owner: scala.Any): AnyRef = deepCopy(cached)

  override def replace(original: scala.Any, target: scala.Any, owner: scala.Any): AnyRef = deepCopy(original)
}
