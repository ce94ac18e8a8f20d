/*
 * Loads a user's Shiro permission strings from the oncloud database by the user's public id and
 * fills in their placeholders. getPermissions runs three queries on the same connection: one for
 * the permission actions reached through the user's role, one for the consumer's public id, and
 * one for the working-environment ids joined with commas. Each action then passes through updateId
 * for {cons_id}, {we_id} and {user_id}, in that order. A placeholder with no value to put in
 * raises InvalidPermissionException, and the role names Shiro passes in are not used.
 */
package com.soltevo.oncloud.common.realm

import java.sql.{Connection, ResultSet}
import java.util

import org.apache.shiro.realm.jdbc.JdbcRealm

import scala.collection.JavaConversions._

object CustomRealm {
    val getPermissions =
        "SELECT p.action" +
          " FROM oncloud.USER u, oncloud.permission p, oncloud.role r" +
          " WHERE p.role_id = r.id AND u.role_id = r.id AND u.public_id = ? "

    val getConsumerId =
        "SELECT c.public_id as consumerId" +
          " FROM oncloud.user u,  oncloud.consumer c " +
          " WHERE  u.consumer_id = c.id and u.public_id = ?"

    val getWePublicIds =
        "SELECT uwe.working_environment_public_id" +
          " FROM oncloud.user u, oncloud.user_working_environment uwe" +
          " WHERE u.id = uwe.user_id AND u.public_id = ?"
}

class CustomRealm extends JdbcRealm {

    import CustomRealm._

    override def getPermissions(conn: Connection, publicId: String, roleNames: util.Collection[String]): util.Set[String] = {
        val publicConsumerId = consumerId(conn, publicId)

        val wePublicIdsParam = wePublicIds(conn, publicId)

        // Duplicate actions that resolve to the same string collapse into one entry in the set.
        val permissions = dbPermissions(conn, publicId)
          .map(updateConsumerId(_, publicConsumerId))
          .map(updateWePublicIds(_, wePublicIdsParam))
          .map(updateUserId(_, Option(publicId)))
          .toSet

        permissions
    }

    def dbPermissions(conn: Connection, publicId: String) = {
        val ps = conn.prepareStatement(CustomRealm.getPermissions)
        try {
            ps.setString(1, publicId)
            // toList reads every row before the finally block closes the statement, so the lazy
            // iterator is never read after it closes.
            findAll(ps.executeQuery())(_.getString(1)).toList.iterator
        } finally {
            ps.close()
        }
    }

    def findAll[T](rs: ResultSet)(f: (ResultSet) => T) = {
        new Iterator[T]() {
            // Each call moves the cursor forward, so a caller must call hasNext exactly once
            // before each next, or rows are skipped.
            def hasNext = rs.next();

            def next() = f(rs);
        }
    }

    def consumerId(conn: Connection, publicId: String): Option[String] = {
        val consumerIdPs = conn.prepareStatement(getConsumerId)
        try {
            consumerIdPs.setString(1, publicId)
            val query: ResultSet = consumerIdPs.executeQuery()
            if (query.next()) {
                Option(query.getString(1))
            } else None
        } finally {
            consumerIdPs.close()
        }
    }

    def wePublicIds(conn: Connection, publicId: String): Option[String] = {
        val ps = conn.prepareStatement(getWePublicIds)
        try {
            ps.setString(1, publicId)
            // With no rows this is still defined and holds an empty string, so {we_id} is replaced
            // rather than rejected.
            Option(findAll(ps.executeQuery())(_.getString(1)).mkString(","))
        } finally {
            ps.close()
        }
    }

    def updateConsumerId(value: String, consumerId: Option[String]): String = {
        updateId(value, "\\{cons_id\\}".r, consumerId, "User with no consumer cannot have a permission with {cons_id}")
    }

    def updateWePublicIds(value: String, wePublicIds: Option[String]) = {
        updateId(value, "\\{we_id\\}".r, wePublicIds, "User with no we's cannot have a permission with {we_id}")
    }

    def updateUserId(value: String, userId: Option[String]) = {
        updateId(value, "\\{user_id\\}".r, userId, "This exception can never be thrown")
    }

    /**
     * For example, "read:{cons_id}" with Some("c1") becomes "read:c1", while None with the
     * placeholder present throws, and a value with no placeholder comes back unchanged.
     */
    def updateId(value: String, p: scala.util.matching.Regex, replacement: Option[String], errorMessage: String): String = {
        p.findFirstIn(value) match {
            case None => value

            case Some(ignore) if replacement.isDefined => p replaceAllIn(value, replacement.get)

            case _ => throw InvalidPermissionException(errorMessage)
        }
    }
}
