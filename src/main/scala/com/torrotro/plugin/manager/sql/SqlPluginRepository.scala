/*
 * Stores plugins and their binary contents in two SQL tables through Spring JDBC. The schema
 * objects hold table and column names, the query trait builds every SQL string from them with
 * named parameters, and the repository binds those parameters and maps result rows back to
 * DbPlugin values. A plugin row points at its bytes row by id, so inserts write the bytes row
 * first and use its generated key, while deletes remove the plugin row before the bytes row. The
 * dialect is picked once from the database product name and, in the shown code, only sets the
 * letter case of the generated key column name.
 */
package com.torrotro.plugin.manager.sql

import java.io.InputStream
import java.sql.{Connection, ResultSet}

import com.torrotro.plugin.manager.model.DbPlugin
import com.torrotro.plugin.manager.rest.api.{PluginSource, PluginStatus}
import grizzled.slf4j.Logging
import org.springframework.jdbc.core.namedparam.{MapSqlParameterSource, NamedParameterJdbcTemplate}
import org.springframework.jdbc.core.support.SqlLobValue
import org.springframework.jdbc.core.{JdbcTemplate, RowMapper}
import org.springframework.jdbc.support.GeneratedKeyHolder
import org.springframework.util.StreamUtils

import scala.jdk.CollectionConverters.MapHasAsJava
import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.matching.UnanchoredRegex
import scala.util.{Failure, Success, Try, Using}

/**
 * Each column name doubles as the named-parameter key in the queries, so XLPM_PLUGIN.name ("NAME")
 * is what binds :NAME; renaming a value here without changing the matching placeholder leaves that
 * parameter unbound.
 */
object MigrationsSchema {

  abstract class Table(val TABLE: String)

  object XLPM_PLUGIN extends Table(TABLE = "XLPM_PLUGIN") {
    val id = "ID"
    val name = "NAME"
    val version = "VERSION"
    val extension = "EXTENSION"
    val groupId = "GROUP_ID"
    val installationStatus = "INSTALLATION_STATUS"
    val source = "SOURCE"
    val checksum = "CHECKSUM"
    val pluginBytesId = "PLUGIN_BYTES_ID"
  }

  object XLPM_PLUGIN_BYTES extends Table(TABLE = "XLPM_PLUGIN_BYTES") {
    val id = "ID"
    val bytes = "BYTES"
  }

}

import MigrationsSchema._

object Dialect {

  /**
   * The patterns are lower case and unanchored, so they match anywhere in the lowercased product
   * name; for example "microsoft sql server" is caught by MSSQL.
   */
  val Oracle: UnanchoredRegex = "(oracle)".r.unanchored
  val MySQL: UnanchoredRegex = "(mysql)".r.unanchored
  val PostgreSQL: UnanchoredRegex = "(postgresql)".r.unanchored
  val DB2: UnanchoredRegex = "(db2)".r.unanchored
  val MSSQL: UnanchoredRegex = "(sql server)".r.unanchored
  val H2: UnanchoredRegex = "(h2)".r.unanchored
  val Derby: UnanchoredRegex = "(derby)".r.unanchored

  /**
   * Opens and closes its own connection to read the product name; PostgreSQL is tested first, and
   * an unknown product throws IllegalArgumentException, which Using captures and .get rethrows to
   * the caller.
   */
  def apply(jdbcTemplate: JdbcTemplate): Dialect = {
    Using(jdbcTemplate.getDataSource.getConnection) { connection =>
      val productName = connection.getMetaData.getDatabaseProductName.toLowerCase
      productName match {
        case PostgreSQL(_) => PostgresDialect()
        case DB2(_) | Oracle(_) | MySQL(_) | MSSQL(_) | H2(_) | Derby(_) => CommonDialect()
        case name => throw new IllegalArgumentException(s"Could not determine the correct dialect for product name: $name")
      }
    }.get
  }
}

/**
 * Sealed, so PostgresDialect and CommonDialect are the only implementations and the match in apply
 * covers them all.
 */
sealed abstract class Dialect {
  def withDialect(stringToConvert: String): String
}

case class PostgresDialect() extends Dialect {
  /**
   * Lowercases, so "id" stays "id", the case PostgreSQL gives unquoted identifiers.
   */
  override def withDialect(stringToConvert: String): String =
    stringToConvert.toLowerCase()
}

case class CommonDialect() extends Dialect {
  /**
   * Uppercases, so "id" becomes "ID" for every other supported database.
   */
  override def withDialect(stringToConvert: String): String =
    stringToConvert.toUpperCase
}

trait PluginQueries {

  /**
   * Reads only the plugin table without the join, so rows come back even when no bytes row
   * matches; it is paired with the mapper that leaves bytes empty.
   */
  val SELECT =
    s"""SELECT ${XLPM_PLUGIN.id}, ${XLPM_PLUGIN.name}, ${XLPM_PLUGIN.version}, ${XLPM_PLUGIN.extension},
       | ${XLPM_PLUGIN.groupId}, ${XLPM_PLUGIN.installationStatus}, ${XLPM_PLUGIN.source}, ${XLPM_PLUGIN.checksum},
       | ${XLPM_PLUGIN.pluginBytesId}
       | FROM ${XLPM_PLUGIN.TABLE}""".stripMargin

  /**
   * An inner join on PLUGIN_BYTES_ID, so a plugin without a matching bytes row is left out; ID is
   * qualified with the table name because both tables have an ID column.
   */
  val SELECT_WITH_BYTES =
    s"""SELECT ${XLPM_PLUGIN.TABLE}.${XLPM_PLUGIN.id}, ${XLPM_PLUGIN.name}, ${XLPM_PLUGIN.version},
        ${XLPM_PLUGIN.extension}, ${XLPM_PLUGIN.groupId}, ${XLPM_PLUGIN.installationStatus}, ${XLPM_PLUGIN.source},
        ${XLPM_PLUGIN.checksum} , ${XLPM_PLUGIN.pluginBytesId}, ${XLPM_PLUGIN_BYTES.bytes}
        FROM ${XLPM_PLUGIN.TABLE}, ${XLPM_PLUGIN_BYTES.TABLE}
        WHERE ${XLPM_PLUGIN.TABLE}.${XLPM_PLUGIN.pluginBytesId} = ${XLPM_PLUGIN_BYTES.TABLE}.${XLPM_PLUGIN_BYTES.id}"""

  /**
   * Starts with AND because SELECT_WITH_BYTES already ends in a WHERE clause.
   */
  val SELECT_BY_NAME =
    s"""$SELECT_WITH_BYTES AND ${XLPM_PLUGIN.name} = :NAME"""

  val INSERT_PLUGIN_BYTES =
    // ID is not listed, so the database generates it; insert reads it back through a key holder.
    s"""INSERT INTO ${XLPM_PLUGIN_BYTES.TABLE} (${XLPM_PLUGIN_BYTES.bytes}) VALUES (:BYTES)"""

  val INSERT_PLUGIN =
    s"""INSERT INTO ${XLPM_PLUGIN.TABLE} (${XLPM_PLUGIN.name}, ${XLPM_PLUGIN.version}, ${XLPM_PLUGIN.extension},
        ${XLPM_PLUGIN.groupId}, ${XLPM_PLUGIN.installationStatus}, ${XLPM_PLUGIN.source}, ${XLPM_PLUGIN.checksum},
        ${XLPM_PLUGIN.pluginBytesId}) VALUES (:NAME, :VERSION, :EXTENSION, :GROUP_ID, :INSTALLATION_STATUS, :SOURCE,
        :CHECKSUM, :PLUGIN_BYTES_ID)"""

  val UPDATE_PLUGIN_BYTES =
    s"""UPDATE ${XLPM_PLUGIN_BYTES.TABLE} SET ${XLPM_PLUGIN_BYTES.bytes} = :BYTES WHERE ${XLPM_PLUGIN_BYTES.id} = :ID"""

  /**
   * Name, extension and the bytes id are not in the SET list, so an update keeps them as they are.
   */
  val UPDATE_PLUGIN =
    s"""UPDATE ${XLPM_PLUGIN.TABLE} SET ${XLPM_PLUGIN.version} = :VERSION, ${XLPM_PLUGIN.groupId} = :GROUP_ID,
       ${XLPM_PLUGIN.installationStatus} = :INSTALLATION_STATUS, ${XLPM_PLUGIN.source} = :SOURCE,
       ${XLPM_PLUGIN.checksum} = :CHECKSUM
       WHERE ${XLPM_PLUGIN.id} = :ID"""

  val UPDATE_ALL_PLUGINS_STATUS =
    // Has no WHERE clause, so it rewrites the status of every plugin row.
    s"""UPDATE ${XLPM_PLUGIN.TABLE} SET ${XLPM_PLUGIN.installationStatus} = :STATUS"""

  val DELETE_PLUGIN_BYTES =
    s"""DELETE FROM ${XLPM_PLUGIN_BYTES.TABLE} WHERE ${XLPM_PLUGIN_BYTES.id} = :ID"""

  val DELETE_PLUGIN =
    s"""DELETE FROM ${XLPM_PLUGIN.TABLE} WHERE ${XLPM_PLUGIN.id} = :ID"""

  val SELECT_BY_REPO_GROUPID_ARTIFACTID: String =
    // Matches on source, group and name; the version query below appends one more AND condition to
    // it.
    s"$SELECT WHERE ${XLPM_PLUGIN.source} = :SOURCE AND ${XLPM_PLUGIN.groupId} = :GROUP_ID AND ${XLPM_PLUGIN.name} = :NAME"

  val SELECT_BY_REPO_GROUPID_ARTIFACTID_VERSION: String =
    s"$SELECT_BY_REPO_GROUPID_ARTIFACTID AND ${XLPM_PLUGIN.version} = :VERSION"
}

class SqlPluginRepository(jdbcTemplate: JdbcTemplate) extends PluginQueries with Logging {

  /**
   * Lazy, so building the repository touches no database until a query runs.
   */
  implicit lazy val namedTemplate: NamedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate)
  /**
   * Lazy, so the product-name lookup and its extra connection happen on the first insert, not at
   * construction.
   */
  lazy val dialect: Dialect = Dialect(jdbcTemplate)

  /**
   * bytes must be defined, since .get throws on None. If the bytes insert generates key 7, the
   * plugin row is then written with PLUGIN_BYTES_ID = 7, narrowed to Int by intValue.
   */
  def insert(plugin: DbPlugin): Unit = {
    val keyHolder = new GeneratedKeyHolder()
    val mapSqlParameterSource = new MapSqlParameterSource()
    mapSqlParameterSource
      .addValue(XLPM_PLUGIN_BYTES.bytes, new SqlLobValue(plugin.bytes.get), java.sql.Types.BLOB)
    // the case of the generated key column name depends on the database dialect
    val keyColumnNames: Array[String] = Array(dialect.withDialect("id"))
    namedTemplate.update(INSERT_PLUGIN_BYTES, mapSqlParameterSource, keyHolder, keyColumnNames)

    namedTemplate.update(INSERT_PLUGIN, new MapSqlParameterSource(params(
      XLPM_PLUGIN.name -> plugin.name,
      XLPM_PLUGIN.version -> plugin.version.orNull,
      XLPM_PLUGIN.extension -> plugin.extension,
      XLPM_PLUGIN.groupId -> plugin.groupId,
      XLPM_PLUGIN.installationStatus -> plugin.installationStatus.toString,
      XLPM_PLUGIN.source -> plugin.source.toString,
      XLPM_PLUGIN.checksum -> plugin.checksum,
      XLPM_PLUGIN.pluginBytesId -> keyHolder.getKey.intValue
    ).asJava))
  }

  /**
   * Field values come from pluginFromApi and row identity from pluginToUpdate; both
   * pluginFromApi.bytes and pluginToUpdate.pluginBytesId must be defined, or .get throws.
   */
  def update(pluginFromApi: DbPlugin, pluginToUpdate: DbPlugin): Unit = {
    val mapSqlParameterSource = new MapSqlParameterSource()
    mapSqlParameterSource.addValue(XLPM_PLUGIN_BYTES.bytes, new SqlLobValue(pluginFromApi.bytes.get), java.sql.Types.BLOB)
    mapSqlParameterSource.addValue(XLPM_PLUGIN_BYTES.id, pluginToUpdate.pluginBytesId.get, java.sql.Types.BIGINT)
    namedTemplate.update(UPDATE_PLUGIN_BYTES, mapSqlParameterSource)

    namedTemplate.update(UPDATE_PLUGIN, new MapSqlParameterSource(params(
      XLPM_PLUGIN.version -> pluginFromApi.version.orNull,
      XLPM_PLUGIN.groupId -> pluginFromApi.groupId,
      XLPM_PLUGIN.installationStatus -> pluginFromApi.installationStatus.toString,
      XLPM_PLUGIN.source -> pluginFromApi.source.toString,
      XLPM_PLUGIN.checksum -> pluginFromApi.checksum,
      XLPM_PLUGIN.id -> pluginToUpdate.id
    ).asJava))
  }

  /**
   * Deletes the plugin row, which refers to the bytes row by id, before the bytes row; the Int
   * returned is the row count from the second delete only.
   */
  def delete(plugin: DbPlugin): Int = {

    namedTemplate.update(DELETE_PLUGIN, new MapSqlParameterSource(params(
      XLPM_PLUGIN.id -> plugin.id
    ).asJava))

    namedTemplate.update(DELETE_PLUGIN_BYTES, new MapSqlParameterSource(params(
      XLPM_PLUGIN_BYTES.id -> plugin.pluginBytesId.get
    ).asJava))
  }

  /**
   * Any failure, including a database error, becomes an empty Seq, so callers cannot tell an error
   * from no match; a Seq is returned because names are not used as unique keys here.
   */
  def getByName(pluginName: String): Seq[DbPlugin] = {
    Try(namedTemplate.query(SELECT_BY_NAME, params(
      XLPM_PLUGIN.name -> pluginName
    ).asJava, dbPluginMapper).asScala.toSeq).getOrElse(Seq())
  }

  /**
   * Tries the upper-case and then the lower-case table name, because metadata lookups match the
   * case the database stored.
   */
  def pluginTablesExist(): Boolean = {
    Using(namedTemplate.getJdbcTemplate.getDataSource.getConnection) { connection =>
      doesTableExist(connection, XLPM_PLUGIN.TABLE) || doesTableExist(connection, XLPM_PLUGIN.TABLE.toLowerCase())
    }.get
  }

  /**
   * True when at least one table matches the name.
   */
  def doesTableExist(connection: Connection, tableName: String): Boolean = {
    val tables: ResultSet = connection.getMetaData.getTables(null, null, tableName, null)
    tables.next()
  }

  /**
   * Loads every plugin with its full byte content, which the join requires to exist.
   */
  def getAllWithBytes: Seq[DbPlugin] = {
    val plugins = namedTemplate.query(SELECT_WITH_BYTES, dbPluginMapper)
    debug(s"Found the following plugins in the database: $plugins")
    plugins.asScala.toSeq
  }

  /**
   * The cheaper listing that skips the bytes column.
   */
  def getAllWithoutBytes: Seq[DbPlugin] = {
    val plugins = namedTemplate.query(SELECT, dbPluginWithoutBytesMapper)
    debug(s"Found the following plugins in the database: $plugins")
    plugins.asScala.toSeq
  }

  /**
   * Returns how many rows were changed, which is every plugin row.
   */
  def updateAllPluginsStatusTo(status: PluginStatus.Value): Int = {
    namedTemplate.update(UPDATE_ALL_PLUGINS_STATUS, new MapSqlParameterSource("STATUS", status.toString))
  }

  /**
   * Without a version the query can match several rows; queryForObject then fails, as it does for
   * zero rows, and that failure is returned as None.
   */
  def getPluginBy(repositoryId: PluginSource.Value, groupId: String, artifactId: String, version: Option[String]): Option[DbPlugin] = {
    val parameters = new MapSqlParameterSource(params(
      XLPM_PLUGIN.source -> repositoryId.toString,
      XLPM_PLUGIN.groupId -> groupId,
      XLPM_PLUGIN.name -> artifactId
    ).asJava)

    if (version.isDefined) {
      parameters.addValue(XLPM_PLUGIN.version, version.get)
    }

    val query =
      if (version.isDefined) SELECT_BY_REPO_GROUPID_ARTIFACTID_VERSION else SELECT_BY_REPO_GROUPID_ARTIFACTID

    Try(namedTemplate.queryForObject(query, parameters, dbPluginWithoutBytesMapper)) match {
      case Failure(_) => None
      case Success(plugin) => Some(plugin)
    }
  }

  /**
   * Reads the whole BYTES stream into memory; a read failure becomes IllegalStateException. Stored
   * status or source strings that are not enum names make withName throw.
   */
  private def dbPluginMapper: RowMapper[DbPlugin] = {
    (rs: ResultSet, _: Int) => {
      val bytesInputStream: InputStream = rs.getBinaryStream(XLPM_PLUGIN_BYTES.bytes)
      Try(StreamUtils.copyToByteArray(bytesInputStream)) match {
        case Success(bytes) =>
          DbPlugin(
            id = rs.getLong(XLPM_PLUGIN.id),
            name = rs.getString(XLPM_PLUGIN.name),
            version = Option(rs.getString(XLPM_PLUGIN.version)),
            extension = rs.getString(XLPM_PLUGIN.extension),
            groupId = rs.getString(XLPM_PLUGIN.groupId),
            installationStatus = PluginStatus.withName(rs.getString(XLPM_PLUGIN.installationStatus)),
            source = PluginSource.withName(rs.getString(XLPM_PLUGIN.source)),
            checksum = rs.getString(XLPM_PLUGIN.checksum),
            pluginBytesId = Some(rs.getLong(XLPM_PLUGIN.pluginBytesId)),
            bytes = Some(bytes))
        case Failure(ex) => throw new IllegalStateException("Failed to read plugin from the db", ex)
      }
    }
  }

  /**
   * Same mapping with bytes set to None; pluginBytesId is always Some, and JDBC getLong gives 0
   * for SQL NULL.
   */
  private def dbPluginWithoutBytesMapper: RowMapper[DbPlugin] = {
    (rs: ResultSet, _: Int) => {
      DbPlugin(
        id = rs.getLong(XLPM_PLUGIN.id),
        name = rs.getString(XLPM_PLUGIN.name),
        version = Option(rs.getString(XLPM_PLUGIN.version)),
        extension = rs.getString(XLPM_PLUGIN.extension),
        groupId = rs.getString(XLPM_PLUGIN.groupId),
        installationStatus = PluginStatus.withName(rs.getString(XLPM_PLUGIN.installationStatus)),
        source = PluginSource.withName(rs.getString(XLPM_PLUGIN.source)),
        checksum = rs.getString(XLPM_PLUGIN.checksum),
        pluginBytesId = Some(rs.getLong(XLPM_PLUGIN.pluginBytesId)),
        bytes = None)
    }
  }

  /**
   * With duplicate keys the last one wins, so params("ID" -> 1, "ID" -> 2) yields ID -> 2.
   */
  def params(map: (String, _)*): Map[String, Any] = map.toMap

}
