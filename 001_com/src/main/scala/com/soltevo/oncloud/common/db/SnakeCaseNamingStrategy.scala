package com.soltevo.oncloud.common.db

import org.hibernate.boot.model.naming.{Identifier, PhysicalNamingStrategyStandardImpl}
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment

/**
 * Tables and columns are named as the code's SQL writes them: publicId becomes public_id.
 */
class SnakeCaseNamingStrategy extends PhysicalNamingStrategyStandardImpl {

  override def toPhysicalTableName(name: Identifier, context: JdbcEnvironment): Identifier = snakeCase(name)

  override def toPhysicalColumnName(name: Identifier, context: JdbcEnvironment): Identifier = snakeCase(name)

  private def snakeCase(name: Identifier): Identifier =
    Option(name).map(n => Identifier.toIdentifier(n.getText.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase, n.isQuoted)).orNull
}
