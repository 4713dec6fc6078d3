// Stand-in for an Artifactory server, to try and test the plugin manager's repository endpoints.
// It serves the files of a folder laid out as <repositoryId>/<maven path> under /artifactory/,
// answers the gavc search (/artifactory/api/search/gavc?g=&a=&v=&c=&repos=) from those files, and
// answers 401 to a request without the given username and password.
// Run: mvn compile exec:java -Dexec.mainClass=artifactory.ArtifactoryStandIn -Dexec.args="<port> <folder> <username> <password>"
package artifactory

import java.net.{InetSocketAddress, URI, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths}
import java.util.Base64

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import spray.json.{JsArray, JsObject, JsString}

import scala.jdk.CollectionConverters.IteratorHasAsScala
import scala.util.Using

object ArtifactoryStandIn {

  def main(args: Array[String]): Unit = {
    val Array(port, folder, username, password) = args
    val server = start(port.toInt, Paths.get(folder), username, password)
    println(s"Artifactory stand-in serves http://127.0.0.1:${server.getAddress.getPort}/artifactory")
  }

  def start(port: Int, folder: Path, username: String, password: String): HttpServer = {
    val authorization = "Basic " + Base64.getEncoder.encodeToString(s"$username:$password".getBytes(UTF_8))
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/artifactory/", (exchange: HttpExchange) => {
      val path = exchange.getRequestURI.getPath.stripPrefix("/artifactory/")
      val file = folder.resolve(path).normalize()
      val (status, body) =
        if (exchange.getRequestHeaders.getFirst("Authorization") != authorization) (401, "Bad credentials".getBytes(UTF_8))
        else if (path == "api/search/gavc")
          (200, gavc(folder, parameters(exchange.getRequestURI), s"http://${exchange.getRequestHeaders.getFirst("Host")}/artifactory/api/storage/"))
        else if (file.startsWith(folder) && Files.isRegularFile(file)) (200, Files.readAllBytes(file))
        else (404, s"Not found: $path".getBytes(UTF_8))
      exchange.sendResponseHeaders(status, if (body.isEmpty) -1 else body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    server
  }

  private def parameters(uri: URI): Map[String, String] =
    Option(uri.getRawQuery).toSeq.flatMap(_.split('&')).map(_.split("=", 2)).collect {
      case Array(key, value) => key -> URLDecoder.decode(value, UTF_8)
    }.toMap

  /**
    * The files of the `repos` folders whose group, artifact id, version and classifier are those
    * asked for, as storage uris.
    */
  private def gavc(folder: Path, parameters: Map[String, String], storageUri: String): Array[Byte] = {
    def asked(key: String, value: String) = parameters.get(key).forall(_ == value)
    val uris = for {
      repository <- parameters.get("repos").toSeq.flatMap(_.split(','))
      root = folder.resolve(repository) if Files.isDirectory(root)
      file <- Using.resource(Files.walk(root))(_.iterator.asScala.filter(Files.isRegularFile(_)).toList)
      path = root.relativize(file).iterator.asScala.map(_.toString).toSeq if path.size >= 4
      Seq(artifactId, version, name) = path.takeRight(3)
      classifier = name.stripPrefix(s"$artifactId-$version").takeWhile(_ != '.').stripPrefix("-")
      if asked("g", path.dropRight(3).mkString(".")) && asked("a", artifactId) && asked("v", version) && asked("c", classifier)
    } yield JsObject("uri" -> JsString(s"$storageUri$repository/${path.mkString("/")}"))
    JsObject("results" -> JsArray(uris.toVector)).compactPrint.getBytes(UTF_8)
  }
}
