/*
 * Reads and updates configuration rows by key through the Config named query. The typed accessors
 * throw a RuntimeException naming the key when it is absent. The proxy methods treat a missing row
 * differently: reading it yields None, and writing it does nothing.
 */
package com.soltevo.oncloud.config.dao

import com.soltevo.oncloud.common.dao.BaseEntityDaoImpl
import com.soltevo.oncloud.config.Config
import com.soltevo.oncloud.server.DatabaseVersion
import javax.ejb.{EJB, Stateless}
import javax.persistence.Query

@Stateless
class ConfigDao extends BaseEntityDaoImpl[Config] {

    @EJB
    var databaseVersion: DatabaseVersion = _

    def valueByKey(key: String): Option[Config] = {
        val query: Query = entityManager.createNamedQuery(Config.CONFIG_BY_KEY)
        query.setParameter("configKey", key)
        // If several rows share a key, this limits the query to one of them.
        query.setMaxResults(1)
        getSingleResultAndCast(query)
    }

    def remove(key: String): Option[Unit] = {
        valueByKey(key).map(c => removeByPublicId(c.publicId))
    }

    def intValue(key: String): Int = getOrElse(valueByKey(key).map(c => c.intValue), key)

    def stringValue(key: String): String = getOrElse(valueByKey(key).map(c => c.getConfigValue), key)

    /**
     * Scala's toBoolean accepts only "true" or "false" in any letter case, and throws on any other
     * text.
     */
    def booleanValue(key: String): Boolean = stringValue(key).toBoolean

    def keyExists(key: String): Boolean = valueByKey(key).isDefined

    def currentVersion(): String = databaseVersion.currentVersion()

    def systemId: String = stringValue("system_id")

    def site: String = stringValue("asup_site")

    def company: String = stringValue("asup_company")

    /**
     * A stored null or empty string counts as no proxy.
     */
    def defaultProxy: Option[String] = valueByKey(Config.CONFIG_DEFAULT_PROXY).filter(c => c.getConfigValue != null && !c.getConfigValue.isEmpty).map(_.getConfigValue)

    /**
     * Only an existing row is changed, so if the key is absent no entry is created.
     */
    def updateProxy(proxy: String) {
        valueByKey(Config.CONFIG_DEFAULT_PROXY).foreach { c =>
            c.setConfigValue(proxy)
            save(c)
        }
    }

    private def getOrElse[T](opt: Option[T], key: String): T = {
        opt.getOrElse(throw new RuntimeException(s"Key $key not found in configuration"))
    }
}
