/*
 * Defines the errors raised when downloading plugin artifacts, their SHA1 checksums and metadata
 * from a plugin repository, or when searching it. Each case class builds its own message from its
 * fields, such as the artifact id, the HTTP status and the response payload. Every case carries a
 * 503 HttpResponseCodeResult annotation.
 */
package com.torrotro.plugin.manager.exception

import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult}
import com.torrotro.plugin.manager.PluginId.Artifact
import com.torrotro.plugin.manager.metadata.Version
import com.torrotro.plugin.manager.repository.config.MetadataId
import org.apache.pekko.http.scaladsl.model.StatusCode

/**
 * Being sealed, every subclass must live in this file, so a match over these errors can be checked
 * for exhaustiveness; the message is passed through to DeployitException.
 */
sealed abstract class PluginRepositoryException(msg: String) extends DeployitException(msg)

object PluginRepositoryException extends Serializable {
  @HttpResponseCodeResult(statusCode = 503)
  case class DownloadArtifactException(pluginId: Artifact, statusCode: StatusCode, payload: String)
    extends PluginRepositoryException(s"Artifact ${pluginId.id}: failed to download artifact: ${statusCode.intValue}) $payload")

  @HttpResponseCodeResult(statusCode = 503)
  case class DownloadChecksumException(pluginId: Artifact, statusCode: StatusCode, payload: String)
    extends PluginRepositoryException(s"Artifact ${pluginId.id}: failed to download the SHA1 checksum: (${statusCode.intValue}) $payload")

  /**
   * found is the computed SHA1 and expected is the value from the downloaded checksum.
   */
  @HttpResponseCodeResult(statusCode = 503)
  case class ChecksumMismatch(pluginId: Artifact, found: String, expected: String)
    extends PluginRepositoryException(s"Artifact ${pluginId.id}: SHA1 checksum mismatch: found: $found, expected: $expected")

  @HttpResponseCodeResult(statusCode = 503)
  case class ContentLengthMismatch(pluginId: Artifact, found: Long, expected: Long)
    extends PluginRepositoryException(s"Artifact ${pluginId.id}: content-length mismatch: found: $found, expected: $expected")

  /**
   * With no query the message reads "List query failed: (...)"; Some("db") gives "Searching for
   * 'db' failed: (...)".
   */
  @HttpResponseCodeResult(statusCode = 503)
  case class QueryFailed(query: Option[String], statusCode: StatusCode, payload: String)
    extends PluginRepositoryException(s"${query.fold("List query") {q => s"Searching for '$q'"}} failed: (${statusCode.intValue}) $payload")

  /**
   * A classifier adds a dash suffix, so id "core", Some("x") and packaging "jar" give
   * "core-x.jar"; None gives "core.jar".
   */
  @HttpResponseCodeResult(statusCode = 503)
  case class SearchMetadataFailed(metadataId: MetadataId, packaging: String, classifier: Option[String], statusCode: StatusCode, payload: String)
    extends PluginRepositoryException(s"Searching metadata version for ${metadataId.id}${classifier.fold("")("-" + _)}.${packaging} failed: (${statusCode.intValue}) $payload")

  /**
   * A None query prints empty quotes.
   */
  @HttpResponseCodeResult(statusCode = 503)
  case class TooManyResults(query: Option[String], results: Int)
    extends PluginRepositoryException(s"Too many results for query '${query.getOrElse("")}': $results")

  /**
   * Versions are joined by commas without spaces; an empty list leaves nothing after "Available
   * versions: ".
   */
  @HttpResponseCodeResult(statusCode = 503)
  case class NoMetadataVersions(metadataId: MetadataId, packaging: String, classifier: Option[String], pv: Version, versions: Seq[Version])
    extends PluginRepositoryException(s"No metadata versions found matching ${pv.id}. Metadata artifact ${metadataId.id}${classifier.fold("")("-" + _)}.$packaging. Available versions: ${versions.map(_.id).mkString(",")}")
}
