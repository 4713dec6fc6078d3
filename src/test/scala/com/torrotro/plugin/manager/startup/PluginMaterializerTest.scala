/*
 * Seeds an in-memory database with plugins marked READY_FOR_INSTALL and a plugins folder with
 * older, equal and unrelated files. It then runs materializePlugins once and checks each file
 * against the database rows.
 */
package com.torrotro.plugin.manager.startup

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}

import com.torrotro.plugin.manager.model.{DbPlugin, Plugin}
import com.torrotro.plugin.manager.rest.api.{PluginSource, PluginStatus}
import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PluginMaterializerTest {

  /**
   * The checksum is taken from the same bytes that are stored, so a file with this content counts
   * as equal to the row.
   */
  private def dbPlugin(source: PluginSource.Value, name: String, version: String, content: String): DbPlugin = {
    val bytes = content.getBytes(UTF_8)
    DbPlugin(0, name, Some(version), "jar", "com.example", PluginStatus.READY_FOR_INSTALL, source, Plugin.checksum(bytes), None, Some(bytes))
  }

  private def write(file: Path, content: String): Path = {
    Files.createDirectories(file.getParent)
    Files.write(file, content.getBytes(UTF_8))
  }

  @Test
  def materializePluginsSynchronizesTheDatabaseWithThePluginsFolder(@TempDir pluginsDir: Path): Unit = {
    val repository = PluginManagerServer.sqlPluginRepository(
      ConfigFactory.parseString("""url = "jdbc:h2:mem:materializer;DB_CLOSE_DELAY=-1", username = sa, password = "" """))
    Seq(dbPlugin(PluginSource.OFFICIAL, "missing", "1.0", "missing 1.0"),
      dbPlugin(PluginSource.OFFICIAL, "upgraded", "2.0", "upgraded 2.0"),
      dbPlugin(PluginSource.OFFICIAL, "same", "1.0", "same 1.0"),
      dbPlugin(PluginSource.LOCAL, "mine", "2.0", "mine 2.0")).foreach(repository.insert)
    val official = pluginsDir.resolve("official")
    val local = pluginsDir.resolve("local")
    write(official.resolve("upgraded-1.0.jar"), "upgraded 1.0")
    val same = write(official.resolve("same-1.0.jar"), "same 1.0")
    // A fixed modification time shows at the end whether same-1.0.jar was rewritten; its content
    // matches the row, so it must not be.
    same.toFile.setLastModified(1000000000000L)
    write(local.resolve("mine-1.0.jar"), "mine 1.0")
    // dropped.jar matches no row and must survive.
    val dropped = write(local.resolve("dropped.jar"), "dropped by hand")

    new PluginMaterializer(repository, "release", pluginsDir).materializePlugins()

    assertEquals("missing 1.0", Files.readString(official.resolve("missing-1.0.jar")))
    assertFalse(Files.exists(official.resolve("upgraded-1.0.jar")))
    assertEquals("upgraded 2.0", Files.readString(official.resolve("upgraded-2.0.jar")))
    assertEquals(1000000000000L, same.toFile.lastModified())
    // Both sources behave alike: the file of an older version is deleted and the row's version is
    // written.
    assertFalse(Files.exists(local.resolve("mine-1.0.jar")))
    assertEquals("mine 2.0", Files.readString(local.resolve("mine-2.0.jar")))
    assertTrue(Files.exists(dropped))
    // Every row, once materialized, moves to INSTALLED.
    assertEquals(Seq(PluginStatus.INSTALLED), repository.getAllWithoutBytes.map(_.installationStatus).distinct)
  }
}
