package com.torrotro.plugin.manager.rest

import com.torrotro.plugin.manager.PluginId.Artifact
import com.torrotro.plugin.manager.config.ConfigWrapper
import com.torrotro.plugin.manager.model.{DbPlugin, Plugin}
import com.torrotro.plugin.manager.repository.artifactory.ArtifactoryRepositoryConfig
import com.torrotro.plugin.manager.rest.api.{PluginResource, PluginSource, PluginStatus}
import com.torrotro.plugin.manager.sql.SqlPluginRepository
import com.torrotro.plugin.manager.startup.PluginMaterializer
import grizzled.slf4j.Logging
import javax.ws.rs.core.Response.Status
import javax.ws.rs.core.{MediaType, Response}
import org.apache.commons.io.FileUtils
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput
import spray.json._

import scala.jdk.CollectionConverters.ListHasAsScala

/**
  * Uploads are stored as local plugins, ready for install: the next start writes them to the
  * plugins folder.
  */
class PluginResourceImpl(pluginRepository: SqlPluginRepository, materializer: PluginMaterializer,
                         repositories: Map[String, ArtifactoryRepositoryConfig]) extends PluginResource with Logging {
  import PluginResourceImpl._

  override def list(): Response = json(pluginRepository.getAllWithoutBytes.map(installedPlugin).toJson)

  override def listRepositories(): Response = json(repositories.keys.toSeq.sorted.toJson)

  override def listRepository(repositoryId: String): Response = ???

  override def installOrUpdateFromRepository(repositoryId: String, groupId: String, artifactId: String, version: String): Response = ???

  override def installFromRepository(repositoryId: String, groupId: String, artifactId: String, version: String): Response = ???

  override def updateFromRepository(repositoryId: String, groupId: String, artifactId: String, newVersion: String): Response = ???

  override def installOrUpdate(form: MultipartFormDataInput, pluginId: String): Response = (for {
    artifact <- uploadedArtifact(pluginId)
    bytes <- uploadedBytes(form)
  } yield installed(artifact.groupId, artifact.artifactId).fold(install(artifact, bytes))(update(_, artifact, bytes))).merge

  override def install(form: MultipartFormDataInput, pluginId: String): Response = (for {
    artifact <- uploadedArtifact(pluginId)
    bytes <- uploadedBytes(form)
  } yield install(artifact, bytes)).merge

  override def update(form: MultipartFormDataInput, pluginId: String, pluginVersion: String): Response = (for {
    artifact <- uploadedArtifact(pluginId)
    newArtifact <- uploadedArtifact(s"${artifact.groupId}:${artifact.artifactId}:$pluginVersion")
    current <- installed(artifact.groupId, artifact.artifactId, Some(artifact.version)).toRight(notInstalled(artifact))
    bytes <- uploadedBytes(form)
  } yield update(current, newArtifact, bytes)).merge

  override def uninstall(repositoryId: String, groupId: String, artifactId: String, version: String): Response =
    PluginSource.values.find(_.toString == repositoryId)
      .flatMap(pluginRepository.getPluginBy(_, groupId, artifactId, Option(version).map(_.stripPrefix("/")).filter(_.nonEmpty)))
      .fold(answer(Status.NOT_FOUND, s"No plugin $groupId:$artifactId$version is installed from $repositoryId")) { plugin =>
        pluginRepository.delete(plugin)
        FileUtils.deleteQuietly(materializer.fileOf(plugin))
        json(installedPlugin(plugin).toJson)
      }

  override def search(query: String): Response = ???

  override def updateRepository(repositoryId: String): Response = ???

  override def getLogo(repositoryId: String, groupId: String, artifactId: String): Response = ???

  private def installedPlugin(plugin: DbPlugin): InstalledPlugin =
    InstalledPlugin(plugin.source.toString, plugin.groupId, plugin.name, plugin.version,
      installed = plugin.installationStatus == PluginStatus.INSTALLED, failedToInstall = false, availableVersions = Seq.empty)

  /**
    * The plugin with this group and artifact id, in any source; with a version, only in that one.
    */
  private def installed(groupId: String, artifactId: String, version: Option[String] = None): Option[DbPlugin] =
    PluginSource.values.toSeq.flatMap(pluginRepository.getPluginBy(_, groupId, artifactId, version)).headOption

  private def newPlugin(artifact: Artifact, bytes: Array[Byte]): DbPlugin =
    DbPlugin(0, artifact.artifactId, Some(artifact.version), ConfigWrapper.extension, artifact.groupId, PluginStatus.READY_FOR_INSTALL,
      PluginSource.withName(artifact.repositoryId), Plugin.checksum(bytes), None, Some(bytes))

  /**
    * The bytes are only read, or downloaded, when the plugin is not installed yet.
    */
  private def install(artifact: Artifact, bytes: => Array[Byte]): Response =
    installed(artifact.groupId, artifact.artifactId) match {
      case Some(plugin) =>
        answer(Status.CONFLICT, s"Plugin ${artifact.groupId}:${artifact.artifactId} is already installed in version ${plugin.version.getOrElse("")}")
      case None =>
        val plugin = newPlugin(artifact, bytes)
        pluginRepository.insert(plugin)
        json(installedPlugin(plugin).toJson)
    }

  /**
    * Replaces the current plugin's row, and removes its file: the next start writes the new one.
    */
  private def update(current: DbPlugin, artifact: Artifact, bytes: Array[Byte]): Response = {
    val plugin = newPlugin(artifact, bytes)
    pluginRepository.update(plugin, current)
    FileUtils.deleteQuietly(materializer.fileOf(current))
    json(installedPlugin(plugin).toJson)
  }
}

object PluginResourceImpl extends DefaultJsonProtocol {

  case class InstalledPlugin(repositoryId: String, groupId: String, artifactId: String, version: Option[String],
                             installed: Boolean, failedToInstall: Boolean, availableVersions: Seq[String])

  implicit val installedPluginFormat: RootJsonFormat[InstalledPlugin] = jsonFormat7(InstalledPlugin)

  def json(value: JsValue): Response = Response.ok(value.compactPrint, MediaType.APPLICATION_JSON).build()

  def answer(status: Status, message: String): Response = Response.status(status).entity(message).`type`(MediaType.TEXT_PLAIN).build()

  def notInstalled(artifact: Artifact): Response =
    answer(Status.NOT_FOUND, s"Plugin ${artifact.groupId}:${artifact.artifactId} is not installed in version ${artifact.version}")

  /**
    * An upload's pluginId is groupId:artifactId:version.
    */
  def uploadedArtifact(pluginId: String): Either[Response, Artifact] =
    Option(pluginId).map(_.split(":", -1).toSeq) match {
      case Some(Seq(groupId, artifactId, version)) if Seq(groupId, artifactId, version).forall(_.nonEmpty) =>
        Right(Artifact(PluginSource.LOCAL.toString, groupId, artifactId, version))
      case _ => Left(answer(Status.BAD_REQUEST, s"Plugin id '$pluginId' is not groupId:artifactId:version"))
    }

  def uploadedBytes(form: MultipartFormDataInput): Either[Response, Array[Byte]] =
    Option(form).fold(Seq.empty[org.jboss.resteasy.plugins.providers.multipart.InputPart])(_.getParts.asScala.toSeq) match {
      case Seq(part) => Right(part.getBody(classOf[Array[Byte]], null))
      case parts => Left(answer(Status.BAD_REQUEST, s"The form must hold exactly one plugin file, it holds ${parts.size}"))
    }
}
