/*
 * Turns the `servers` and `repositories` sections of a Typesafe Config into Server and Repository
 * objects, and holds the product whose plugin extension other code reads. Each child object of a
 * section becomes one wrapper under its name. Each wrapper keeps its Config and reads a getter
 * only when it is called, through string or section, so a missing key gives null instead of
 * throwing. repositories builds the server map first and gives it to every ConfigRepository, which
 * resolves its server-ref against that map.
 */
package com.torrotro.plugin.manager.config

import com.torrotro.plugin.manager.metadata.XLProduct
import com.typesafe.config.{Config, ConfigObject}

import scala.jdk.CollectionConverters.MapHasAsScala

/**
  * Holds the product the plugin manager runs for, and reads the `servers` and `repositories`
  * sections of the settings. Keys are the getters in kebab case; a missing key reads as null.
  */
object ConfigWrapper {

  /**
   * Unset until initWith runs, and extension reads through it, so initWith must be called before
   * extension.
   */
  private var product: XLProduct = _

  def initWith(product: XLProduct): Unit = this.product = product

  def extension: String = product.extension

  def servers(config: Config): Map[String, Server] =
    entries(config, "servers").map { case (name, server) => name -> new ConfigServer(name, server) }

  def repositories(config: Config): Map[String, Repository] = {
    val configuredServers = servers(config)
    entries(config, "repositories").map { case (name, repository) =>
      name -> new ConfigRepository(name, repository, configuredServers)
    }
  }

  /**
   * A missing section gives an empty map, and the collect drops children that are not objects,
   * such as a plain string under servers.
   */
  private def entries(config: Config, path: String): Map[String, Config] =
    if (!config.hasPath(path)) Map.empty
    else config.getObject(path).asScala.collect { case (name, entry: ConfigObject) => name -> entry.toConfig }.toMap

  private def string(config: Config, path: String): String =
    if (config.hasPath(path)) config.getString(path) else null

  private def section[T](config: Config, path: String)(read: Config => T): T =
    // For the reference types read here, null.asInstanceOf[T] is null, so an absent sub-section
    // reads as null, just like an absent string.
    if (config.hasPath(path)) read(config.getConfig(path)) else null.asInstanceOf[T]

  class ConfigCredentials(config: Config) extends Credentials {
    override def getUsername: String = string(config, "username")
    override def getPassword: String = string(config, "password")
  }

  class ConfigProxy(config: Config) extends Proxy {
    override def getHost: String = string(config, "host")
    /**
     * The Integer box lets an absent port be null instead of 0.
     */
    override def getPort: Integer = if (config.hasPath("port")) Integer.valueOf(config.getInt("port")) else null
    override def getCredentials: Credentials = section(config, "credentials")(new ConfigCredentials(_))
  }

  class ConfigServer(name: String, config: Config) extends Server {
    override def getName: String = name
    override def getServerType: String = string(config, "server-type")
    override def getUrl: String = string(config, "url")
    override def getCredentials: Credentials = section(config, "credentials")(new ConfigCredentials(_))
    override def getProxy: Proxy = section(config, "proxy")(new ConfigProxy(_))
  }

  class ConfigNexusMetadataArtifact(config: Config) extends NexusMetadataArtifact {
    override def getGroupId: String = string(config, "group-id")
    override def getArtifactId: String = string(config, "artifact-id")
  }

  class ConfigRepository(name: String, config: Config, servers: Map[String, Server]) extends Repository {
    override def getName: String = name
    override def getEnabled: String = string(config, "enabled")
    override def getNexusGroupId: String = string(config, "nexus-group-id")
    override def getNexusPackagingType: String = string(config, "nexus-packaging-type")
    override def getNexusRepositoryId: String = string(config, "nexus-repository-id")
    override def getRepositoryType: String = string(config, "repository-type")
    override def getServerRef: String = string(config, "server-ref")
    override def getXlComponent: String = string(config, "xl-component")
    override def getNexusMetadataArtifact: NexusMetadataArtifact =
      section(config, "nexus-metadata-artifact")(new ConfigNexusMetadataArtifact(_))
    /**
     * An unknown server-ref gives null. With no server-ref key, getServerRef is null, no map key
     * matches it, and the result is null too.
     */
    override def getServer: Server = servers.get(getServerRef).orNull
  }
}
