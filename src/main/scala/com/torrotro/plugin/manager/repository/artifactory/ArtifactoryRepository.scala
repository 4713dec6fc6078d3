/*
 * Lists a repository's plugins and fetches its metadata and artifacts over HTTP. The list and the
 * metadata are cached in volatile fields: plugins and metadata fill the caches on first read, and
 * updateRepository refetches both. Both fetches use search, which runs a gavc query and splits
 * each result uri into an Artifact and a file name. Every request goes through get, which blocks
 * for up to Timeout. The metadata is a downloaded zip whose .json and .png entries become
 * descriptions and logos, keyed by file name.
 */
package com.torrotro.plugin.manager.repository.artifactory

import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.ZipInputStream

import com.torrotro.plugin.manager.PluginId.Artifact
import com.torrotro.plugin.manager.config.ConfigWrapper
import com.torrotro.plugin.manager.exception.PluginRepositoryException
import com.torrotro.plugin.manager.exception.PluginRepositoryException._
import com.torrotro.plugin.manager.metadata.Version
import com.torrotro.plugin.manager.repository.config.ListMethod.ByGroupId
import grizzled.slf4j.Logging
import org.apache.pekko.actor.ActorSystem
import org.apache.pekko.http.scaladsl.Http
import org.apache.pekko.http.scaladsl.model.Uri.Query
import org.apache.pekko.http.scaladsl.model.headers.Authorization
import org.apache.pekko.http.scaladsl.model.{HttpRequest, StatusCode, Uri}
import org.apache.pekko.http.scaladsl.settings.ConnectionPoolSettings
import spray.json._

import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Using

/**
  * Talks to the Artifactory repository of a configuration, named `name` in the settings. The plugin
  * list and the metadata are fetched on first use, and again by updateRepository.
  */
class ArtifactoryRepository(val name: String, config: ArtifactoryRepositoryConfig)(implicit system: ActorSystem) extends Logging {

  import ArtifactoryRepository._

  private val server = config.server
  /**
   * Every request uses these settings, so the server's transport applies to all of them.
   */
  private val poolSettings = ConnectionPoolSettings(system).withTransport(server.transport)

  /**
   * Volatile, so a refresh on one thread is seen by readers on other threads. Two threads that
   * both find None each fetch, and the last write is kept.
   */
  @volatile private var pluginsCache: Option[Seq[Artifact]] = None
  @volatile private var metadataCache: Option[Metadata] = None

  def plugins: Seq[Artifact] = pluginsCache.getOrElse(updatePlugins())

  /**
    * The metadata object of each plugin, by artifact id.
    */
  def metadata: Map[String, JsObject] = metadataCache.getOrElse(updateMetadata()).descriptions

  /**
    * Served from the cache only: this never fetches the metadata.
    */
  def logo(artifactId: String): Option[Array[Byte]] = metadataCache.flatMap(_.logos.get(artifactId))

  def updateRepository(): Unit = {
    updatePlugins()
    updateMetadata()
  }

  def download(artifact: Artifact, suffix: String = s".${ConfigWrapper.extension}"): Array[Byte] = {
    // Dots in the group become slashes. For example, com.example:foo:1.2 in repository R with
    // extension xldp gives <serviceUri>/R/com/example/foo/1.2/foo-1.2.xldp. The repository comes
    // from the config, not from artifact.repositoryId.
    val (status, body) = get(Uri(s"${server.serviceUri}/${config.repositoryId}/${artifact.groupId.replace('.', '/')}/" +
      s"${artifact.artifactId}/${artifact.version}/${artifact.artifactId}-${artifact.version}$suffix"))
    if (status.isFailure) throw DownloadArtifactException(artifact, status, new String(body, UTF_8))
    body
  }

  private def updatePlugins(): Seq[Artifact] = {
    // Only ByGroupId matches this pattern; any other ListMethod throws a MatchError here.
    val ByGroupId(groupId, classifier) = config.listMethod
    // Keeps only files with the product's extension, so other files of the same artifact drop out,
    // and distinct removes repeated artifacts.
    val plugins = search(Seq("g" -> groupId) ++ classifier.map("c" -> _))(QueryFailed(None, _, _))
      .collect { case (artifact, file) if file.endsWith(s".${ConfigWrapper.extension}") => artifact }.distinct
    pluginsCache = Some(plugins)
    plugins
  }

  private def updateMetadata(): Metadata = {
    val metadataId = config.metadataArtifactId
    val versions = search(Seq("g" -> metadataId.groupId, "a" -> metadataId.artifactId, "c" -> "data"))(
      SearchMetadataFailed(metadataId, "zip", Some("data"), _, _))
      .collect { case (artifact, file) if file.endsWith("-data.zip") => Version(artifact.version) }
    // Picks the highest version whose major.minor matches the product version. When none matches,
    // NoMetadataVersions reports the versions that were found.
    val version = metadataVersion(config.productVersion, versions)
      .getOrElse(throw NoMetadataVersions(metadataId, "zip", Some("data"), config.productVersion, versions))
    val zip = download(Artifact(name, metadataId.groupId, metadataId.artifactId, version.id), "-data.zip")
    val files = Using.resource(new ZipInputStream(new ByteArrayInputStream(zip))) { entries =>
      // readAllBytes stops at the end of the current entry, so each entry name is paired with its
      // own bytes.
      Iterator.continually(entries.getNextEntry).takeWhile(_ != null).map(_.getName -> entries.readAllBytes()).toMap
    }
    val metadata = Metadata(
      files.collect { case (file, bytes) if file.endsWith(".json") => file.stripSuffix(".json") -> new String(bytes, UTF_8).parseJson.asJsObject },
      files.collect { case (file, bytes) if file.endsWith(".png") => file.stripSuffix(".png") -> bytes })
    metadataCache = Some(metadata)
    metadata
  }

  /**
    * The files a gavc search finds in the repository, each with the artifact it belongs to. Result
    * uris end in .../api/storage/<repositoryId>/<group path>/<artifactId>/<version>/<file>.
    */
  private def search(query: Seq[(String, String)])(failed: (StatusCode, String) => PluginRepositoryException): Seq[(Artifact, String)] = {
    val (status, body) = get(server.serviceUri.withPath(server.serviceUri.path / "api" / "search" / "gavc")
      .withQuery(Query(query :+ ("repos" -> config.repositoryId): _*)))
    if (status.isFailure) throw failed(status, new String(body, UTF_8))
    new String(body, UTF_8).parseJson.convertTo[SearchResults].results.map { result =>
      // Keeps the part after /api/storage/<repositoryId>/. For example,
      // .../api/storage/R/com/example/foo/1.2/foo-1.2.jar gives group com.example, artifact foo,
      // version 1.2 and file foo-1.2.jar.
      val path = result.uri.split(s"/api/storage/${config.repositoryId}/").last.split('/').toSeq
      val Seq(artifactId, version, file) = path.takeRight(3)
      (Artifact(name, path.dropRight(3).mkString("."), artifactId, version), file)
    }
  }

  private def get(uri: Uri): (StatusCode, Array[Byte]) = {
    import system.dispatcher
    debug(s"GET $uri")
    // Blocks the caller: both the response and the toStrict read of its entity are bounded by
    // Timeout, and a slow server ends in a TimeoutException.
    Await.result(Http().singleRequest(HttpRequest(uri = uri, headers = List(Authorization(server.credentials))), settings = poolSettings)
      .flatMap(response => response.entity.toStrict(Timeout).map(entity => (response.status, entity.data.toArray))), Timeout)
  }
}

object ArtifactoryRepository extends DefaultJsonProtocol {

  val Timeout: FiniteDuration = 30.seconds

  case class Metadata(descriptions: Map[String, JsObject], logos: Map[String, Array[Byte]])

  case class SearchResult(uri: String)

  case class SearchResults(results: Seq[SearchResult])

  implicit val searchResultFormat: RootJsonFormat[SearchResult] = jsonFormat1(SearchResult)
  implicit val searchResultsFormat: RootJsonFormat[SearchResults] = jsonFormat1(SearchResults)

  /**
    * The highest metadata version of the product's major.minor version.
    */
  def metadataVersion(productVersion: Version, versions: Seq[Version]): Option[Version] =
    // For example, product 10.3.2 with versions 10.3.0, 10.3.5 and 10.4.0 gives 10.3.5. When no
    // version matches, the result is None.
    versions.filter(_.majorMinor == productVersion.majorMinor).maxOption
}
