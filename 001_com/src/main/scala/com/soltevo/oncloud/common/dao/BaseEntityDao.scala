/*
 * Generic JPA data access for entities derived from BaseEntity, with T fixed by each concrete
 * subclass. The ClassTag supplies T's runtime class, which is used both for find and to build HQL
 * strings from the class's simple name. Every query read goes through getResultListAndCast, which
 * casts the raw list and turns it into a Seq through the JavaConversions implicits.
 * getSingleResultAndCast and getInt then take the first element. The container injects
 * entityManager for persistence unit "oncloud", and it must be set before any method is called.
 */
package com.soltevo.oncloud.common.dao

import javax.persistence.{EntityManager, PersistenceContext, Query}

import com.soltevo.oncloud.common.model.BaseEntity

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

trait BaseEntityDao[T <: BaseEntity] {
  def getById(id: Int): Option[T]
  def getByPublicId(publicId: String): Option[T]
  def save(t: T): T
  def removeById(id: Int)
  def getAll : Seq[T]
  def saveAll(ts:Seq[T])
  def count : Int
  def removeAll(): Int
  def removeByPublicId(publicId:String)
}

abstract class BaseEntityDaoImpl[T <: BaseEntity : ClassTag] extends BaseEntityDao[T] {
  /**
   * The erased class lets subclasses give only T; for an entity class named Customer, queries read
   * "FROM Customer AS be".
   */
  private val entityClass = implicitly[ClassTag[T]].runtimeClass.asInstanceOf[Class[T]]
  @PersistenceContext(unitName = "oncloud")
  var entityManager: EntityManager = _

  /**
   * find returns null when no row has that id, and Option turns that into None.
   */
  override def getById(id: Int): Option[T] = Option(entityManager.find(entityClass, id))

  override def getByPublicId(publicId: String): Option[T] = {
    val query: Query = entityManager
      .createQuery( s"""FROM ${entityClass.getSimpleName} AS be WHERE public_id =:publicId""")
    query.setParameter("publicId", publicId)
    getSingleResultAndCast(query)
  }

  // New entities (id 0) are persisted, existing ones merged
  override def save(t: T): T = {
    if (t.id == 0) {
      entityManager.persist(t)
    }
    else {
      entityManager.merge(t)
    }
    // The caller's own instance is returned in both branches.
    t
  }

  override def removeById(id: Int): Unit = {
     // An unknown id finds nothing, so nothing is removed.
     getById(id).map{
      x =>
        entityManager.remove(x)
    }
  }

  override def getAll: Seq[T] = {
    val query: Query = entityManager.createQuery( s"FROM ${entityClass.getSimpleName} AS be")
    getResultListAndCast(query)
  }

  /**
   * Each element goes through save on its own, so new and existing entities can be mixed in one
   * call.
   */
  override def saveAll(ts: Seq[T]): Unit = ts.foreach(save)

  override def count: Int = {
    // COUNT yields a Long, which getInt narrows; an empty result falls back to 0.
    val query: Query = entityManager.createQuery(s"SELECT COUNT(be) FROM ${entityClass.getSimpleName} AS be")
    getInt(query).getOrElse(0)
  }

  override def removeAll(): Int ={
    val query: Query = entityManager.createQuery(s"DELETE FROM ${entityClass.getSimpleName}")
    // This bulk HQL delete runs as one statement and returns the number of rows deleted, rather
    // than removing entities one by one.
    query.executeUpdate()
  }

  override def removeByPublicId(publicIp: String): Unit = {
    // If no entity has that public id, nothing is removed.
    getByPublicId(publicIp).map(entityManager.remove)
  }


  /**
    * Execute query and get result list
    * @param query Hibernate query
    * @tparam I Element type
    * @return Result set
    */
  def getResultListAndCast[I](query: Query): Seq[I] = query.getResultList.asInstanceOf[java.util.List[I]]

  /**
    * Get int
    * @param query Hibernate query
    * @return Optional value
    */
  def getInt(query: Query): Option[Int] = {
    // The first element must be a Long, as COUNT returns; toInt keeps only the low 32 bits.
    val resultList: Seq[Long] =  getResultListAndCast[Long](query)
    if (resultList.isEmpty) {
      return None
    }
    Some(resultList(0).toInt)
  }

  /**
    * Execute query and get the single result
    * @param query Hibernate query
    * @return Single value
    */
  def getSingleResultAndCast(query: Query): Option[T] = {
    // Reading the full list instead of calling getSingleResult makes an empty result give None
    // rather than an exception.
    val result: Seq[T] = getResultListAndCast(query)
    if (result.isEmpty) {
      return None
    }
    Option(result(0))
  }

  def flush(): Unit ={
    // This sends pending persist, merge and remove work to the database now instead of at commit.
    entityManager.flush()
  }

}
