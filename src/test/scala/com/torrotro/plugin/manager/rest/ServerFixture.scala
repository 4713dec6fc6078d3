package com.torrotro.plugin.manager.rest

import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.{Files, Path}

import com.torrotro.plugin.manager.startup.PluginManagerServer
import com.typesafe.config.ConfigFactory
import org.apache.commons.io.FileUtils
import org.jboss.resteasy.plugins.server.sun.http.SunHttpJaxrsServer
import org.junit.jupiter.api.{AfterAll, BeforeAll, TestInstance}
import spray.json._

/**
  * Starts the plugin manager as its main does, on a free port, an H2 in-memory database and a
  * temporary plugins folder, with the `plugin-manager` settings of `settings` on top.
  */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ServerFixture(settings: String) {

  val pluginsDir: Path = Files.createTempDirectory("plugins")
  private var server: SunHttpJaxrsServer = _
  private val client = HttpClient.newHttpClient()

  @BeforeAll
  def startServer(): Unit = server = PluginManagerServer.start(ConfigFactory.parseString(settings)
    .withFallback(ConfigFactory.parseString(
      s"""port = 0, plugins-dir = "$pluginsDir", database.url = "jdbc:h2:mem:${getClass.getSimpleName};DB_CLOSE_DELAY=-1""""))
    .withFallback(ConfigFactory.load().getConfig("plugin-manager")))

  // The server is left to end with the test JVM: its stop waits for open connections.
  @AfterAll
  def removePluginsDir(): Unit = FileUtils.deleteDirectory(pluginsDir.toFile)

  def call(method: String, path: String, body: HttpRequest.BodyPublisher = BodyPublishers.noBody(),
           contentType: String = "text/plain"): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${server.getPort}/plugin-manager/$path"))
      .method(method, body).header("Content-Type", contentType).build(), BodyHandlers.ofString())

  /**
    * Posts a multipart form with one file part of `content` per element.
    */
  def upload(path: String, contents: String*): HttpResponse[String] = {
    val parts = contents.map(content =>
      s"--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plugin.jar\"\r\n\r\n$content\r\n")
    call("POST", path, BodyPublishers.ofString(parts.mkString + "--part--\r\n"), "multipart/form-data; boundary=part")
  }

  /**
    * Writes a plugin file under `<plugins-dir>/<source>/`, as an earlier start would have.
    */
  def pluginFile(source: String, name: String): Path =
    Files.writeString(Files.createDirectories(pluginsDir.resolve(source)).resolve(name), "written at an earlier start")

  def listed(artifactId: String): Option[JsObject] =
    call("GET", "list").body.parseJson.asInstanceOf[JsArray].elements.map(_.asJsObject)
      .find(_.fields("artifactId") == JsString(artifactId))
}
