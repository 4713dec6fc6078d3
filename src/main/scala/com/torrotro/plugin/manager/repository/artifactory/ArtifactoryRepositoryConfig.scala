/*
 * Builds an Artifactory-backed plugin repository config from a parsed configuration entry, and
 * writes it out as JSON. fromConfig checks the enabled flag, server reference, listing method,
 * repository id and metadata artifact in that order inside one Try comprehension, so the caller
 * gets the error of the first failing step. Servers arrive already parsed, each as its own Try,
 * and the product version comes from the implicit ProductConfig.
 */
package com.torrotro.plugin.manager.repository.artifactory

import com.torrotro.plugin.manager.config.Repository
import com.torrotro.plugin.manager.metadata.Version
import com.torrotro.plugin.manager.repository.config.ListMethod.ByGroupId
import com.torrotro.plugin.manager.repository.config._
import com.torrotro.plugin.manager.service.ProductConfig
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import spray.json._

import scala.util.{Failure, Success, Try}

case class ArtifactoryRepositoryConfig(override val server: ArtifactoryServerConfig, override val productVersion: Version,
                                  override val repositoryId: String, override val metadataArtifactId: MetadataId,
                                  override val listMethod: ByGroupId)
  extends PluginRepositoryConfig(server, productVersion, repositoryId, metadataArtifactId, listMethod)

object ArtifactoryRepositoryConfig {
  /**
   * Shortcut that builds the ByGroupId list method itself; the classifier defaults to None.
   */
  def byGroupId(server: ArtifactoryServerConfig, productVersion: Version, repositoryId: String, metadataId: MetadataId,
                      groupId: String, classifier: Option[String] = None) =
    apply(server, productVersion, repositoryId, metadataId, ListMethod.ByGroupId(groupId, classifier))

  def fromConfig(name: String)(repositoryConfig: Repository,
                               servers: Map[String, Try[PluginServerConfig]])
                (implicit productConfig: ProductConfig): Try[ArtifactoryRepositoryConfig] = {
    def metadataIdFromConfig(config: com.torrotro.plugin.manager.config.NexusMetadataArtifact): Try[MetadataId] = {
      for {
        // A null getter result makes Option(...).get throw, which Try turns into a Failure.
        groupId <- Try(Option(config.getGroupId).get)
        artifactId <- Try(Option(config.getArtifactId).get)
      } yield MetadataId(groupId, artifactId)
    }

    for {
      // Only the exact string "true" passes; null, "false" or "TRUE" all stop the chain here.
      _ <- Try(Option(repositoryConfig.getEnabled).get) flatMap {
        case "true" => Success(())
        case _ => Failure(new IllegalArgumentException(s"Repository configuration '$name' is not enabled."))
      }
      server <- {
        // A null or empty server-ref is rejected before any lookup in servers.
        if (Option(repositoryConfig.getServerRef).exists(_.nonEmpty)) {
          val serverRefName = repositoryConfig.getServerRef
          servers.get(serverRefName) match {
            case None => Failure(new RuntimeException(s"servers.$serverRefName is missing."))
            // The stored Try is returned as is, so a server that failed to parse earlier passes on
            // its own failure.
            case Some(serverConfig) => serverConfig
          }
        } else Failure(new IllegalArgumentException(s"Repository configuration '$name' is missing a server-ref property."))
      }
      listMethod <- ListMethod.ByGroupId.fromConfig(repositoryConfig)
      repositoryId <- Try(Option(repositoryConfig.getNexusRepositoryId).get)
      metadataId <- Try(Option(repositoryConfig.getNexusMetadataArtifact).get) flatMap metadataIdFromConfig
    } yield {
      // The cast runs inside Try.map, so a server of another type ends as a Failure, not a thrown
      // exception.
      ArtifactoryRepositoryConfig(
        server = server.asInstanceOf[ArtifactoryServerConfig],
        productVersion = productConfig.version,
        repositoryId = repositoryId,
        metadataArtifactId = metadataId,
        listMethod = listMethod
      )
    }
  }

  /**
   * Mixes in the server and metadata id formats that the writer's toJson calls rely on.
   */
  trait Protocol extends SprayJsonSupport with DefaultJsonProtocol with ArtifactoryServerConfig.Protocol with MetadataId.Protocol {
    implicit val artifactoryConfigWriter: RootJsonWriter[ArtifactoryRepositoryConfig] =
      (config: ArtifactoryRepositoryConfig) => JsObject(
        "server" -> config.server.toJson,
        "repository-id" -> config.repositoryId.toJson,
        "nexus-metadata-artifact" -> config.metadataArtifactId.toJson,
        "repository-type" -> "nexus-by-group-id".toJson,
        "nexus-group-id" -> config.listMethod.groupId.toJson
      )
  }
}
