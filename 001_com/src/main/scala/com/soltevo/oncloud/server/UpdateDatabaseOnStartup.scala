package com.soltevo.oncloud.server

import javax.annotation.{PostConstruct, Resource}
import javax.ejb._
import javax.sql.DataSource

import org.flywaydb.core.Flyway
import org.flywaydb.core.internal.util.logging.LogFactory
import org.flywaydb.core.internal.util.logging.slf4j.Slf4jLogCreator
import org.slf4j.{Logger, LoggerFactory}

/**
 * This class is intended to be instantiated at deployment time.
 */
@Startup
@Singleton
@TransactionManagement(TransactionManagementType.BEAN)
class UpdateDatabaseOnStartup extends DatabaseVersion with DatabaseUpdater {

    // You can't declare a constructor parameter to be a resource, that's why this variable is a field.
    @Resource
    implicit var dataSource: DataSource = _

    @PostConstruct
    def boot(): Unit = update()

    override val logger: Logger = LoggerFactory.getLogger("oncloud")

    override def currentVersion() = {
        val flyway = new Flyway
        flyway.setDataSource(dataSource)
        flyway.info().current().getVersion.getVersion
    }
}

trait DatabaseUpdater {

    val logger: Logger

    var dataSource: DataSource

    /**
     * Requires dataSource to be set before the call; returns whatever flyway.migrate() returns.
     */
    def update() = {
        logger.info("Initiating or upgrading database if needed")
        // Route Flyway's own logging through SLF4J
        LogFactory.setLogCreator(new Slf4jLogCreator())
        // Created only after the log creator is set, so this instance logs through SLF4J.
        val flyway = new Flyway
        flyway.setDataSource(dataSource)
        val migrations = flyway.migrate()
        logger.info("Database ready")
        migrations
    }
}

@Local trait DatabaseVersion {
    def currentVersion(): String
}
