package com.torrotro.plugin.manager.startup

import java.io.File
import java.nio.file.{Path, Paths}

import com.torrotro.plugin.manager.config.ConfigWrapper
import com.torrotro.plugin.manager.metadata.XLProduct
import com.torrotro.plugin.manager.model.{DbPlugin, FilePlugin}
import com.torrotro.plugin.manager.sql.SqlPluginRepository
import com.torrotro.plugin.manager.rest.api.{PluginSource, PluginStatus}
import com.torrotro.plugin.manager.util.PluginsTraverser
import grizzled.slf4j.Logging
import org.apache.commons.io.FileUtils

/**
  * Synchronizes the plugins in the database with those in the file system on server startup.
  */
class PluginMaterializer(val pluginRepository: SqlPluginRepository, val product: String, val pluginsDir: Path) extends Logging {
  def this(pluginRepository: SqlPluginRepository, product: String) {
    this(pluginRepository, product, Paths.get("plugins"))
  }

  import com.torrotro.xlplatform.sugar.PathSugar._

  val xlProduct: XLProduct = XLProduct.fromString(product)

  // Runs during construction, so ConfigWrapper is set up before materializePlugins reads its
  // extension.
  initProductSpecifics(xlProduct)

  def materializePlugins(): Unit = {
    // Nothing to synchronize without both sides, so startup skips the work silently.
    if (!pluginsDir.exists || !pluginRepository.pluginTablesExist()) {
      return
    }

    try {
      // Keys are source strings so each traversed folder's source, and LOCAL for local plugins,
      // can be matched with toString; a source with no rows gets an empty list.
      val dbPluginsBySource = pluginRepository.getAllWithBytes.groupBy(_.source.toString)
      PluginsTraverser.traverse(pluginsDir, ConfigWrapper.extension,
        (pluginSource, plugins) => processOfficial(plugins, dbPluginsBySource.getOrElse(pluginSource.toString, Seq.empty)),
        processLocal(_, dbPluginsBySource.getOrElse(PluginSource.LOCAL.toString, Seq.empty)))

      // Reached only when traversal throws nothing; on any exception the error is logged and
      // rethrown, so statuses are left unchanged and the startup stops.
      pluginRepository.updateAllPluginsStatusTo(PluginStatus.INSTALLED)
    } catch {
      case e: Exception =>
        error(s"Error during plugin materialization process with message: ${e.getMessage}")
        throw e
    }
  }

  /**
    * Required procedure:
    *
    * 1.1 For each fsPlugin on the file system
    * 1.2 We delete the fsPlugin from the file system
    * - If a higher version of the same fsPlugin exists in the database
    * - If the content is not matching the version of the same fsPlugin in the database
    *
    * 2.1 For each dbPlugin in the database
    * 2.2 We export the dbPlugin to file system if
    * - The dbPlugin doesn't exist on the file system
    * - Or if a smaller version of the same dbPlugin exists on the file system
    * - Or if the content doesn't match with the content of the same dbPlugin version in the file system
    */

  def processOfficial(fsPlugins: List[FilePlugin], dbPlugins: Seq[DbPlugin]): Unit = {
    debug(s"Processing list of official plugins found on the filesystem $fsPlugins and in the database $dbPlugins")
    val fsPluginsToCleanup = fsPlugins.filter(fsPlugin => fsPlugin.higherVersionExistsIn(dbPlugins) || fsPlugin.hasDifferentContentThanAVersionMatchIn(dbPlugins))
    fsPluginsToCleanup.foreach(cleanupFromFilesystem)

    // Files deleted above are left out here, so each database plugin whose file was just removed
    // gets written back, which is why cleanup must run before the write step.
    val fsPluginsAfterCleanup = fsPlugins.filter(!fsPluginsToCleanup.contains(_))
    dbPlugins.filter(dbPlugin => dbPlugin.doesntExistIn(fsPluginsAfterCleanup) || dbPlugin.isHigherVersionThanAMatchIn(fsPluginsAfterCleanup) || dbPlugin.hasDifferentContentThanAVersionMatchIn(fsPluginsAfterCleanup))
      .foreach(writeToFilesystem)
  }

  def processLocal(fsPlugins: List[FilePlugin], dbPlugins: Seq[DbPlugin]): Unit = {
    debug(s"Processing list of local plugins found on the filesystem $fsPlugins and in the database $dbPlugins")
    fsPlugins.filter(_.hasDifferentContentAndVersionThanAMatchIn(dbPlugins))
      .foreach(cleanupFromFilesystem)

    dbPlugins.filter(dbPlugin => dbPlugin.doesntExistIn(fsPlugins) || dbPlugin.shouldReplaceAMatchIn(fsPlugins))
      .foreach(writeToFilesystem)
  }

  def writeToFilesystem(dbPlugin: DbPlugin): Unit = {
    info(s"Synchronizing plugin ${dbPlugin.name} from database to filesystem")
    // Needs the bytes to be loaded, since get throws on None; commons-io creates missing parent
    // folders and overwrites an existing file.
    FileUtils.writeByteArrayToFile(fileOf(dbPlugin), dbPlugin.bytes.get)
  }

  def fileOf(dbPlugin: DbPlugin): File = {
    // For example, name "foo", version "1.2" and extension "jar" give "foo-1.2.jar"; with no
    // version it is "foo.jar".
    val fileName = s"""${dbPlugin.name}${
      if (dbPlugin.version.isEmpty) ""
      else s"-${dbPlugin.version.get}"
    }.${dbPlugin.extension}"""

    new File(s"$pluginsDir${File.separator}${dbPlugin.source}${File.separator}$fileName")
  }

  def cleanupFromFilesystem(fsPlugin: FilePlugin): Unit = {
    info(s"Removing plugin ${fsPlugin.name} from filesystem")
    FileUtils.forceDelete(fsPlugin.filePath)
  }

  def initProductSpecifics(product: XLProduct): Unit = {
    ConfigWrapper.initWith(product)
  }

}
