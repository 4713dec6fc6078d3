/*
 * Reads repository settings through ArtifactoryRepositoryConfig.fromConfig from one HOCON text.
 * The text holds a complete repository and variants that each copy it and change a single
 * property, so each variant is rejected by exactly one check, whose message the test names. The
 * helper converts every server entry into a server config and passes that map, with the named
 * repository's block, to fromConfig. The tests then unwrap the returned Try as a success or a
 * failure.
 */
package com.torrotro.plugin.manager.repository.artifactory

import com.torrotro.deployit.server.api.upgrade
import com.torrotro.plugin.manager.config.ConfigWrapper
import com.torrotro.plugin.manager.metadata.Version
import com.torrotro.plugin.manager.repository.config.{ListMethod, MetadataId}
import com.torrotro.plugin.manager.service.ProductConfig
import com.typesafe.config.ConfigFactory
import org.apache.pekko.http.scaladsl.model.Uri
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

class ArtifactoryConfigTest {

  /**
   * fromConfig takes the product version from this implicit, which is why 10.1.0 comes back as
   * productVersion in the first test.
   */
  implicit val productConfig: ProductConfig = ProductConfig(new upgrade.Version("release", "10.1.0"))

  /**
   * Each ${...} substitution copies a block, and the braces after it are merged over the copy, so
   * nexus is the artifactory server with its url and credentials but another server type;
   * resolve() must run before any value is read, because unresolved substitutions cannot be read.
   */
  private val settings = ConfigFactory.parseString(
    """servers {
      |  artifactory { server-type = artifactory, url = "http://127.0.0.1:8081", credentials { username = admin, password = secret } }
      |  nexus = ${servers.artifactory} { server-type = nexus }
      |  anonymous { server-type = artifactory, url = "http://127.0.0.1:8081" }
      |}
      |repositories {
      |  official { enabled = true, server-ref = artifactory, repository-type = nexus-by-group-id, nexus-repository-id = plugins,
      |             nexus-group-id = com.example, nexus-metadata-artifact { group-id = com.example, artifact-id = metadata } }
      |  disabled = ${repositories.official} { enabled = false }
      |  unreferenced = ${repositories.official} { server-ref = "" }
      |  unknown = ${repositories.official} { server-ref = nowhere }
      |  nexus = ${repositories.official} { server-ref = nexus }
      |  anonymous = ${repositories.official} { server-ref = anonymous }
      |}""".stripMargin).resolve()

  private def repository(name: String): Try[ArtifactoryRepositoryConfig] = {
    val servers = ConfigWrapper.servers(settings).map { case (serverName, server) => serverName -> ArtifactoryServerConfig.fromConfig(server) }
    ArtifactoryRepositoryConfig.fromConfig(name)(ConfigWrapper.repositories(settings)(name), servers)
  }

  @Test
  def aValidRepositoryReadsItsServerAndArtifacts(): Unit = {
    val config = repository("official").get
    // The configured url gains an /artifactory path in the service uri.
    assertEquals(Uri("http://127.0.0.1:8081/artifactory"), config.server.serviceUri)
    assertEquals("plugins", config.repositoryId)
    assertEquals(MetadataId("com.example", "metadata"), config.metadataArtifactId)
    assertEquals(ListMethod.ByGroupId("com.example", None), config.listMethod)
    assertEquals(Version("10.1.0"), config.productVersion)
  }

  @Test
  def anInvalidRepositoryReportsTheFirstFailingCheck(): Unit = {
    // failed.get throws when the Try succeeded, so a variant that passes every check fails the
    // test here rather than returning a message.
    def failure(name: String): String = repository(name).failed.get.getMessage
    assertEquals("Repository configuration 'disabled' is not enabled.", failure("disabled"))
    assertEquals("Repository configuration 'unreferenced' is missing a server-ref property.", failure("unreferenced"))
    assertEquals("servers.nowhere is missing.", failure("unknown"))
    assertEquals("Plugin server nexus must have a 'artifactory' server type", failure("nexus"))
    assertEquals("Both username and password must be present in the 'anonymous' plugin server configuration", failure("anonymous"))
  }
}
