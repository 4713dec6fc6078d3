/*
 * Exercises the repository endpoints against an ArtifactoryStandIn server that serves a temporary
 * folder. The companion object builds that folder once per JVM: jars under
 * plugins/com/example/<artifact>/<version>, matching nexus-repository-id plugins and group
 * com.example, plus a metadata zip. It then starts the server and builds the settings with its
 * port. All tests share the folder, server and plugin manager, so they use distinct artifacts and
 * check listings by containment.
 */
package com.torrotro.plugin.manager.rest

import java.io.FileOutputStream
import java.nio.file.{Files, Path}
import java.util.zip.{ZipEntry, ZipOutputStream}

import artifactory.ArtifactoryStandIn
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.util.Using

object RepositoryEndpointsTest {
  val repositoryFolder: Path = Files.createTempDirectory("artifactory")

  def publish(artifactId: String, version: String): Unit = {
    val folder = Files.createDirectories(repositoryFolder.resolve(s"plugins/com/example/$artifactId/$version"))
    // Each jar holds "<artifact> <version>" as text under the name <artifact>-<version>.jar, the
    // path a repository install downloads.
    Files.writeString(folder.resolve(s"$artifactId-$version.jar"), s"$artifactId $version")
  }

  Seq("alpha" -> "1.0", "alpha" -> "1.1", "beta" -> "1.0", "gamma" -> "1.0", "gamma" -> "2.0", "delta" -> "1.0", "delta" -> "2.0")
    .foreach { case (artifactId, version) => publish(artifactId, version) }
  /**
   * The metadata artifact sits beside the plugins in the same group; its file name carries the
   * classifier data and the zip extension, which the gavc search separates from artifact and
   * version.
   */
  private val metadata = Files.createDirectories(repositoryFolder.resolve("plugins/com/example/metadata/10.1.2"))
  // Closing the stream through Using finishes the zip before the server can serve it; there is an
  // alpha.png but no beta logo, which getLogoServesTheCachedLogo relies on.
  Using.resource(new ZipOutputStream(new FileOutputStream(metadata.resolve("metadata-10.1.2-data.zip").toFile))) { zip =>
    Seq("alpha.json" -> """{"name":"Alpha","description":"Sends MAIL"}""".getBytes, "alpha.png" -> "alpha logo".getBytes,
      "beta.json" -> """{"name":"Beta","description":"Runs scripts"}""".getBytes).foreach { case (name, bytes) =>
      zip.putNextEntry(new ZipEntry(name))
      zip.write(bytes)
    }
  }

  /**
   * Port 0 lets the system pick a free port; this val must stay above settings, since object vals
   * initialize in order and settings reads it.
   */
  private val port = ArtifactoryStandIn.start(0, repositoryFolder, "admin", "secret").getAddress.getPort

  val settings: String =
    s"""servers.artifactory { server-type = artifactory, url = "http://127.0.0.1:$port", credentials { username = admin, password = secret } }
       |repositories {
       |  official { enabled = true, server-ref = artifactory, repository-type = nexus-by-group-id, nexus-repository-id = plugins,
       |             nexus-group-id = com.example, nexus-metadata-artifact { group-id = com.example, artifact-id = metadata } }
       |}""".stripMargin
}

class RepositoryEndpointsTest extends ServerFixture(RepositoryEndpointsTest.settings) {

  import RepositoryEndpointsTest._

  /**
   * Turns a list response into artifactId:version strings, in that order because getFields returns
   * values in the order asked.
   */
  private def repositoryPlugins(response: String): Seq[String] = response.parseJson.asJsObject.fields("plugins")
    .asInstanceOf[JsArray].elements.map(_.asJsObject.getFields("artifactId", "version").map(_.convertTo[String](DefaultJsonProtocol.StringJsonFormat)).mkString(":"))

  @Test
  def listRepositoryListsThePluginFiles(): Unit = {
    val response = call("GET", "repositories/official/list")
    assertEquals(JsString("official"), response.body.parseJson.asJsObject.fields("repositoryId"))
    // Containment, not equality: epsilon, published by another test, may already be listed.
    assertTrue(Seq("alpha:1.0", "alpha:1.1", "beta:1.0").forall(repositoryPlugins(response.body).contains))
    // The metadata artifact shares the plugins' group yet must not be listed as a plugin.
    assertFalse(repositoryPlugins(response.body).exists(_.startsWith("metadata")))
    assertEquals(404, call("GET", "repositories/nowhere/list").statusCode)
  }

  @Test
  def installFromRepositoryStoresTheDownloadOnceOnly(): Unit = {
    assertEquals(200, call("POST", "repositories/official/install/com.example/beta/1.0").statusCode)
    assertEquals("""{"artifactId":"beta","availableVersions":["1.0"],"failedToInstall":false,"groupId":"com.example","installed":false,"repositoryId":"official","version":"1.0"}""",
      listed("beta").get.compactPrint)
    assertEquals(409, call("POST", "repositories/official/install/com.example/beta/1.0").statusCode)
  }

  @Test
  def updateFromRepositoryReplacesTheInstalledVersionAndItsFile(): Unit = {
    // Update before any install has nothing to replace, so it answers 404.
    assertEquals(404, call("POST", "repositories/official/update/com.example/gamma/2.0").statusCode)
    call("POST", "repositories/official/install/com.example/gamma/1.0")
    val oldFile = pluginFile("official", "gamma-1.0.jar")
    assertEquals(200, call("POST", "repositories/official/update/com.example/gamma/2.0").statusCode)
    assertEquals(JsString("2.0"), listed("gamma").get.fields("version"))
    assertFalse(Files.exists(oldFile))
  }

  @Test
  def installOrUpdateFromRepositoryInstallsThenUpdates(): Unit = {
    call("POST", "repositories/official/install-or-update/com.example/delta/1.0")
    assertEquals(JsString("1.0"), listed("delta").get.fields("version"))
    call("POST", "repositories/official/install-or-update/com.example/delta/2.0")
    assertEquals(JsString("2.0"), listed("delta").get.fields("version"))
  }

  @Test
  def searchFindsTheQueryInNameOrDescriptionIgnoringCase(): Unit = {
    // Only alpha's description contains mail, in another case; pluginId carries its highest
    // version 1.1 while availableVersions lists both, and no test installs alpha, so NOT_INSTALLED
    // holds in any test order.
    val results = call("GET", "search/mail").body.parseJson.asInstanceOf[JsArray].elements
    assertEquals(Vector(JsObject("name" -> JsString("Alpha"), "description" -> JsString("Sends MAIL"),
      "pluginId" -> JsString("com.example:alpha:1.1"), "repositoryId" -> JsString("official"),
      "logo" -> JsString("/plugin-manager/repositories/official/logo/com.example/alpha"),
      "installedVersion" -> JsString("NOT_INSTALLED"), "availableVersions" -> JsArray(JsString("1.0"), JsString("1.1")))), results)
    assertEquals("[]", call("GET", "search/nothing").body)
  }

  @Test
  def updateRepositoryRefreshesTheCachedList(): Unit = {
    call("GET", "repositories/official/list")
    publish("epsilon", "1.0")
    // The first list call filled the cache, so the new epsilon jar stays hidden until the update
    // endpoint, whose response is the refreshed list.
    assertFalse(repositoryPlugins(call("GET", "repositories/official/list").body).contains("epsilon:1.0"))
    assertTrue(repositoryPlugins(call("POST", "repositories/official/update").body).contains("epsilon:1.0"))
  }

  @Test
  def getLogoServesTheCachedLogo(): Unit = {
    // Refreshes first so the logo is in the cache whichever test ran before.
    call("POST", "repositories/official/update")
    val response = call("GET", "repositories/official/logo/com.example/alpha")
    assertEquals(200, response.statusCode)
    assertEquals("image/png", response.headers.firstValue("Content-Type").get)
    assertEquals("alpha logo", response.body)
    assertEquals(404, call("GET", "repositories/official/logo/com.example/beta").statusCode)
  }

  @Test
  def aRepositoryFailureAnswers503WithItsMessage(): Unit = {
    val response = call("POST", "repositories/official/install/com.example/alpha/9.9")
    assertEquals(503, response.statusCode)
    // alpha 9.9 was never published; the server's 404 status and body come back inside a 503
    // message, and nothing is stored.
    assertEquals("Artifact com.example:alpha:9.9: failed to download artifact: 404) Not found: plugins/com/example/alpha/9.9/alpha-9.9.jar", response.body)
    assertEquals(None, listed("alpha"))
  }
}
