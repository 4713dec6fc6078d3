/*
 * Drives the plugin REST endpoints over HTTP against one server started for the whole class,
 * covering listing, upload install, update, install-or-update, delete and rejected requests. The
 * server, database and plugins folder are shared by every test. Each test therefore works on its
 * own artifact id, so its results do not depend on test order.
 */
package com.torrotro.plugin.manager.rest

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

class PluginResourceTest extends ServerFixture(
  """servers.artifactory { server-type = artifactory, url = "http://127.0.0.1:9", credentials { username = admin, password = secret } }
    |repositories {
    |  official { enabled = true, server-ref = artifactory, repository-type = nexus-by-group-id, nexus-repository-id = plugins,
    |             nexus-group-id = com.example, nexus-metadata-artifact { group-id = com.example, artifact-id = metadata } }
    |  broken { enabled = true, server-ref = nowhere }
    |}""".stripMargin) {

  @Test
  def listShowsAStoredPlugin(): Unit = {
    upload("install?pluginId=com.example:listed:1.0", "listed")
    // An uploaded plugin takes its group, artifact and version from pluginId and is listed under
    // the local repository, with no available versions.
    assertEquals("""{"artifactId":"listed","availableVersions":[],"failedToInstall":false,"groupId":"com.example","installed":false,"repositoryId":"local","version":"1.0"}""",
      listed("listed").get.compactPrint)
  }

  @Test
  def repositoriesNamesTheRepositoriesReadWithoutFailure(): Unit =
    // broken refers to a server that is not configured, so only official is read and named.
    assertEquals("""["official"]""", call("GET", "repositories").body)

  @Test
  def installStoresTheUploadOnceOnly(): Unit = {
    assertEquals(200, upload("install?pluginId=com.example:installed:1.0", "installed").statusCode)
    assertEquals(JsString("1.0"), listed("installed").get.fields("version"))
    // A second install of the same group and artifact is refused with 409 even with a new version,
    // and the stored 1.0 stays.
    val again = upload("install?pluginId=com.example:installed:2.0", "installed again")
    assertEquals(409, again.statusCode)
    assertEquals(JsString("1.0"), listed("installed").get.fields("version"))
  }

  @Test
  def updateReplacesTheInstalledVersionAndItsFile(): Unit = {
    upload("install?pluginId=com.example:updated:1.0", "updated 1.0")
    // Puts a jar named after the installed version on disk, so the update can be seen to delete
    // it.
    val oldFile = pluginFile("local", "updated-1.0.jar")
    assertEquals(200, upload("update?pluginId=com.example:updated:1.0&pluginVersion=2.0", "updated 2.0").statusCode)
    assertEquals(JsString("2.0"), listed("updated").get.fields("version"))
    assertFalse(Files.exists(oldFile))
    // The installed version is now 2.0, so an update naming 1.0 finds no match and answers 404.
    assertEquals(404, upload("update?pluginId=com.example:updated:1.0&pluginVersion=3.0", "updated 3.0").statusCode)
  }

  @Test
  def installOrUpdateInstallsThenUpdates(): Unit = {
    upload("install-or-update?pluginId=com.example:either:1.0", "either 1.0")
    assertEquals(JsString("1.0"), listed("either").get.fields("version"))
    upload("install-or-update?pluginId=com.example:either:1.1", "either 1.1")
    assertEquals(JsString("1.1"), listed("either").get.fields("version"))
  }

  @Test
  def uninstallRemovesThePluginAndItsFile(): Unit = {
    upload("install?pluginId=com.example:removed:1.0", "removed")
    val file = pluginFile("local", "removed-1.0.jar")
    assertEquals(200, call("DELETE", "delete/local/com.example/removed/1.0").statusCode)
    assertEquals(None, listed("removed"))
    assertFalse(Files.exists(file))
    assertEquals(404, call("DELETE", "delete/local/com.example/removed").statusCode)
  }

  @Test
  def harmlessMistakesAnswer400(): Unit = {
    assertEquals(400, upload("install?pluginId=com.example:twice:1.0", "one", "two").statusCode)
    assertEquals(400, upload("install?pluginId=com.example:noversion", "one").statusCode)
    // Neither rejected request stores anything.
    assertEquals(None, listed("twice"))
  }
}
