/*
 * Flyway JDBC migration that replaces each password in oncloud.cluster_credentials with its
 * EncryptedStringType encryption, row by row.
 */
package db.migration

import java.sql.Connection

import com.soltevo.oncloud.common.db.EncryptedStringType
import com.soltevo.oncloud.simplicator.using
import org.flywaydb.core.api.migration.jdbc.JdbcMigration
import org.slf4j.LoggerFactory

class V1_0_40__encrypt_cluster_password extends JdbcMigration {

  val logger = LoggerFactory.getLogger(s"Migration DB: ${this.getClass.toString}")

  override def migrate(conn: Connection): Unit = {
    try {
      using(conn.createStatement()) { statement =>
        // Prepared once and rebound for every row, so only the two parameters change per update.
        using(conn.prepareStatement("UPDATE oncloud.cluster_credentials set password = ? where id = ?")) {
          updateStatement =>
            // Read through a separate statement so this result set stays open while
            // updateStatement writes back to the same table.
            val resultSetClusterCredentials = statement.executeQuery("SELECT id, password from oncloud.cluster_credentials")
            while (resultSetClusterCredentials.next()) {
              // Every row is encrypted without checking its current value, so this relies on
              // Flyway running each versioned migration only once. A null password stays null.
              updateStatement.setString(1, Option(resultSetClusterCredentials.getString("password")).map(EncryptedStringType.encrypt).orNull)
              updateStatement.setInt(2, resultSetClusterCredentials.getInt("id"))
              updateStatement.executeUpdate()
            }
        }
      }
    } catch {
      // Logged and rethrown so Flyway sees the migration as failed instead of applied.
      case e: Throwable =>
        logger.warn(s"Failed to encrypt cluster password and save it to cluster_credentials table. ${e.getMessage}", e)
        throw e
    }

  }
}
