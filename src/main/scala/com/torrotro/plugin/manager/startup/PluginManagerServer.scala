/*
 * Starts the plugin manager from the `plugin-manager` config. It creates the plugins folder,
 * applies the database schema and materializes plugins from the database before any repository
 * client exists. It then builds one repository client per valid repository configuration and logs
 * and skips the others. The REST resource and the exception mapper go into a RESTEasy deployment,
 * served by the JDK HTTP server on the loopback address.
 */
package com.torrotro.plugin.manager.startup

import java.nio.file.{Files, Paths}

import com.torrotro.deployit.server.api.upgrade
import com.torrotro.plugin.manager.config.ConfigWrapper
import com.torrotro.plugin.manager.repository.artifactory.{ArtifactoryRepository, ArtifactoryRepositoryConfig, ArtifactoryServerConfig}
import com.torrotro.plugin.manager.rest.{DeployitExceptionMapper, PluginResourceImpl}
import com.torrotro.plugin.manager.service.ProductConfig
import com.torrotro.plugin.manager.sql.SqlPluginRepository
import com.typesafe.config.{Config, ConfigFactory}
import grizzled.slf4j.Logging
import org.apache.pekko.actor.ActorSystem
import org.jboss.resteasy.core.ResteasyDeploymentImpl
import org.jboss.resteasy.plugins.server.sun.http.SunHttpJaxrsServer
import org.springframework.core.io.ClassPathResource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator

import scala.util.{Failure, Success}

/**
  * Starts the plugin manager: syncs the plugins folder with the database, then serves the REST API
  * at http://127.0.0.1:<port>/plugin-manager. Reads the `plugin-manager` section of the settings.
  */
object PluginManagerServer extends Logging {

  def main(args: Array[String]): Unit = start(ConfigFactory.load().getConfig("plugin-manager"))

  def start(config: Config): SunHttpJaxrsServer = {
    val product = config.getString("product")
    // createDirectories does nothing for an existing folder and returns its path, so a restart
    // reuses the folder.
    val pluginsDir = Files.createDirectories(Paths.get(config.getString("plugins-dir")))
    val pluginRepository = sqlPluginRepository(config.getConfig("database"))
    val materializer = new PluginMaterializer(pluginRepository, product, pluginsDir)
    // Runs before any repository client or server is created, so a failure here stops startup.
    materializer.materializePlugins()

    implicit val system: ActorSystem = ActorSystem("plugin-manager")
    // The platform version built from the product name and product-version is passed implicitly to
    // the repository configs built below.
    implicit val productConfig: ProductConfig = ProductConfig(new upgrade.Version(product, config.getString("product-version")))
    val servers = ConfigWrapper.servers(config).map { case (name, server) => name -> ArtifactoryServerConfig.fromConfig(server) }
    val repositories = ConfigWrapper.repositories(config).flatMap { case (name, repository) =>
      // A bad repository entry is logged and dropped, so it does not stop startup.
      ArtifactoryRepositoryConfig.fromConfig(name)(repository, servers) match {
        case Success(repositoryConfig) => Some(name -> new ArtifactoryRepository(name, repositoryConfig))
        case Failure(exception) =>
          error(s"Repository '$name' is left out: ${exception.getMessage}")
          None
      }
    }

    val deployment = new ResteasyDeploymentImpl()
    deployment.getResources.add(new PluginResourceImpl(pluginRepository, materializer, repositories))
    deployment.getProviders.add(new DeployitExceptionMapper)
    val server = new SunHttpJaxrsServer().setDeployment(deployment).setHostname("127.0.0.1").setPort(config.getInt("port"))
    server.start()
    info(s"Plugin manager serves http://127.0.0.1:${server.getPort}/plugin-manager")
    server
  }

  def sqlPluginRepository(database: Config): SqlPluginRepository = {
    val dataSource = new DriverManagerDataSource(database.getString("url"), database.getString("username"), database.getString("password"))
    // Runs schema.sql from the classpath on every start, so its statements must work against an
    // existing schema.
    new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource)
    new SqlPluginRepository(new JdbcTemplate(dataSource))
  }
}
