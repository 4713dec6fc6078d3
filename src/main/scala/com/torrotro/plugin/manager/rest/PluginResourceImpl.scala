/*
 * Implements the plugin manager's REST operations on top of the database repository, the
 * materializer and the configured repositories. Most handlers chain lookups as Either[Response, _]
 * and merge the result, so the first failing step's text/plain answer becomes the response, and
 * success is JSON. Installs insert a READY_FOR_INSTALL row. Updates replace the current row and
 * delete its materialized file, and uninstall deletes both. search and listRepository read each
 * repository's cached list and metadata, which are fetched on first use.
 */
package com.torrotro.plugin.manager.rest

import com.torrotro.plugin.manager.PluginId.Artifact
import com.torrotro.plugin.manager.config.ConfigWrapper
import com.torrotro.plugin.manager.metadata.Version
import com.torrotro.plugin.manager.model.{DbPlugin, Plugin}
import com.torrotro.plugin.manager.repository.artifactory.ArtifactoryRepository
import com.torrotro.plugin.manager.rest.api.{PluginResource, PluginSource, PluginStatus}
import com.torrotro.plugin.manager.sql.SqlPluginRepository
import com.torrotro.plugin.manager.startup.PluginMaterializer
import javax.ws.rs.core.Response.Status
import javax.ws.rs.core.{MediaType, Response}
import org.apache.commons.io.FileUtils
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput
import spray.json._

import scala.jdk.CollectionConverters.ListHasAsScala
import scala.util.Try

/**
  * Uploads are stored as local plugins, and downloads as plugins of their repository, ready for
  * install: the next start writes them to the plugins folder.
  */
class PluginResourceImpl(pluginRepository: SqlPluginRepository, materializer: PluginMaterializer,
                         repositories: Map[String, ArtifactoryRepository]) extends PluginResource {
  import PluginResourceImpl._

  /**
   * Rows are read without their bytes, and each is paired with the versions its repository offers.
   */
  override def list(): Response = json(pluginRepository.getAllWithoutBytes.map(installedPlugin).toJson)

  override def listRepositories(): Response = json(repositories.keys.toSeq.sorted.toJson)

  override def listRepository(repositoryId: String): Response = repository(repositoryId).map(repositoryPlugins).merge

  override def installOrUpdateFromRepository(repositoryId: String, groupId: String, artifactId: String, version: String): Response =
    // Installs when no source has this group and artifact id; otherwise it updates the row that
    // was found.
    installed(groupId, artifactId).fold(installFromRepository(repositoryId, groupId, artifactId, version))(_ =>
      updateFromRepository(repositoryId, groupId, artifactId, version))

  override def installFromRepository(repositoryId: String, groupId: String, artifactId: String, version: String): Response =
    repository(repositoryId).map { repository =>
      val artifact = Artifact(repositoryId, groupId, artifactId, version)
      // download is passed by name and only runs in install's None branch, so an installed plugin
      // gets CONFLICT without contacting the repository.
      install(artifact, repository.download(artifact))
    }.merge

  override def updateFromRepository(repositoryId: String, groupId: String, artifactId: String, newVersion: String): Response = (for {
    repository <- repository(repositoryId)
    // The current plugin may come from any source, while the new row's source is repositoryId.
    current <- installed(groupId, artifactId).toRight(notInstalled(groupId, artifactId))
  } yield {
    val artifact = Artifact(repositoryId, groupId, artifactId, newVersion)
    update(current, artifact, repository.download(artifact))
  }).merge

  override def installOrUpdate(form: MultipartFormDataInput, pluginId: String): Response = (for {
    artifact <- uploadedArtifact(pluginId)
    // The id and the single form part are both checked before the database is read.
    bytes <- uploadedBytes(form)
  } yield installed(artifact.groupId, artifact.artifactId).fold(install(artifact, bytes))(update(_, artifact, bytes))).merge

  override def install(form: MultipartFormDataInput, pluginId: String): Response = (for {
    artifact <- uploadedArtifact(pluginId)
    bytes <- uploadedBytes(form)
  } yield install(artifact, bytes)).merge

  override def update(form: MultipartFormDataInput, pluginId: String, pluginVersion: String): Response = (for {
    artifact <- uploadedArtifact(pluginId)
    // A null or empty target version gets 400 before the database is read.
    newVersion <- Option(pluginVersion).filter(_.nonEmpty).toRight(answer(Status.BAD_REQUEST, "The pluginVersion to update to is missing"))
    // Unlike the other handlers, the current plugin must also match the version inside pluginId;
    // the new row then takes newVersion.
    current <- installed(artifact.groupId, artifact.artifactId, Some(artifact.version)).toRight(notInstalled(artifact.groupId, artifact.artifactId))
    bytes <- uploadedBytes(form)
  } yield update(current, artifact.copy(version = newVersion), bytes)).merge

  override def uninstall(repositoryId: String, groupId: String, artifactId: String, version: String): Response =
    // An unknown source name gets 404. A leading slash is stripped from version, and a null or
    // empty version is passed as None.
    PluginSource.values.find(_.toString == repositoryId)
      .flatMap(pluginRepository.getPluginBy(_, groupId, artifactId, Option(version).map(_.stripPrefix("/")).filter(_.nonEmpty)))
      .fold(answer(Status.NOT_FOUND, s"No plugin $groupId:$artifactId$version is installed from $repositoryId")) { plugin =>
        pluginRepository.delete(plugin)
        // The row is deleted first, then the file; deleteQuietly does not throw when the file is
        // missing.
        FileUtils.deleteQuietly(materializer.fileOf(plugin))
        json(installedPlugin(plugin).toJson)
      }

  /**
    * Each artifact of every repository once, with the metadata object of its plugin, kept when the
    * query is found in its name or description.
    */
  override def search(query: String): Response = json(JsArray(for {
    (repositoryId, repository) <- repositories.toVector.sortBy(_._1)
    ((groupId, artifactId), artifacts) <- repository.plugins.groupBy(plugin => (plugin.groupId, plugin.artifactId)).toVector.sortBy(_._1)
    // Artifacts without a metadata entry for their artifact id are left out of the results.
    metadata <- repository.metadata.get(artifactId)
    // Case-insensitive substring match on name or description, and non-string fields never match.
    // For example, the query "SQL" matches the description "Adds sql support".
    if Seq("name", "description").flatMap(metadata.fields.get).exists {
      case JsString(text) => text.toLowerCase.contains(query.toLowerCase)
      case _ => false
    }
  } yield JsObject(metadata.fields ++ Map(
    "pluginId" -> artifacts.maxBy(artifact => Version(artifact.version)).id.toJson,
    "repositoryId" -> repositoryId.toJson,
    "logo" -> s"/plugin-manager/repositories/$repositoryId/logo/$groupId/$artifactId".toJson,
    "installedVersion" -> installed(groupId, artifactId).flatMap(_.version).getOrElse("NOT_INSTALLED").toJson,
    "availableVersions" -> availableVersions(artifacts, groupId, artifactId).toJson))))

  /**
   * Refetches the list and the metadata before answering in the same shape as listRepository.
   */
  override def updateRepository(repositoryId: String): Response = repository(repositoryId).map { repository =>
    repository.updateRepository()
    repositoryPlugins(repository)
  }.merge

  /**
   * Reads only the logo cache, so this gets 404 until search, listRepository or updateRepository
   * has filled the metadata.
   */
  override def getLogo(repositoryId: String, groupId: String, artifactId: String): Response = repository(repositoryId)
    .flatMap(_.logo(artifactId).toRight(answer(Status.NOT_FOUND, s"No logo of $groupId:$artifactId is cached for $repositoryId")))
    .map(Response.ok(_, "image/png").build()).merge

  private def repository(repositoryId: String): Either[Response, ArtifactoryRepository] =
    repositories.get(repositoryId).toRight(answer(Status.NOT_FOUND, s"Repository $repositoryId is not configured"))

  private def repositoryPlugins(repository: ArtifactoryRepository): Response =
    json(JsObject("repositoryId" -> repository.name.toJson, "plugins" -> repository.plugins.toJson))

  /**
    * A plugin's versions in its repository's list: none for a local plugin, or where the list can't
    * be had.
    */
  private def installedPlugin(plugin: DbPlugin): InstalledPlugin =
    // failedToInstall is always false, and installed is true only for status INSTALLED. Try turns
    // a failing list fetch into no available versions, so one unreachable repository does not fail
    // the whole list.
    InstalledPlugin(plugin.source.toString, plugin.groupId, plugin.name, plugin.version,
      installed = plugin.installationStatus == PluginStatus.INSTALLED, failedToInstall = false,
      availableVersions = repositories.get(plugin.source.toString).fold(Seq.empty[String])(repository =>
        availableVersions(Try(repository.plugins).getOrElse(Seq.empty), plugin.groupId, plugin.name)))

  /**
    * The plugin with this group and artifact id, in any source; with a version, only in that one.
    */
  private def installed(groupId: String, artifactId: String, version: Option[String] = None): Option[DbPlugin] =
    // Asks each source in enumeration order and takes the first hit, so a local plugin is found
    // before an official one with the same ids.
    PluginSource.values.toSeq.flatMap(pluginRepository.getPluginBy(_, groupId, artifactId, version)).headOption

  private def newPlugin(artifact: Artifact, bytes: Array[Byte]): DbPlugin =
    // Id 0 and no bytes id. PluginSource.withName throws NoSuchElementException when repositoryId
    // names no source, for example a configured repository called other.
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
    // fileOf(current) names the old version's file; the new one is only written on the next start.
    FileUtils.deleteQuietly(materializer.fileOf(current))
    json(installedPlugin(plugin).toJson)
  }
}

object PluginResourceImpl extends DefaultJsonProtocol {

  case class InstalledPlugin(repositoryId: String, groupId: String, artifactId: String, version: Option[String],
                             installed: Boolean, failedToInstall: Boolean, availableVersions: Seq[String])

  implicit val installedPluginFormat: RootJsonFormat[InstalledPlugin] = jsonFormat7(InstalledPlugin)
  /**
   * The four Artifact fields, as used in listRepository's plugins array.
   */
  implicit val artifactFormat: RootJsonFormat[Artifact] = jsonFormat4(Artifact)

  /**
   * Sorts numerically, so 1.10, 1.9, 1.2 become 1.2, 1.9, 1.10. The sort is stable, so versions
   * that compare equal, such as 1.0 and 1, keep their input order.
   */
  def availableVersions(artifacts: Seq[Artifact], groupId: String, artifactId: String): Seq[String] =
    artifacts.filter(artifact => artifact.groupId == groupId && artifact.artifactId == artifactId)
      .map(artifact => Version(artifact.version)).sorted.map(_.id)

  def json(value: JsValue): Response = Response.ok(value.compactPrint, MediaType.APPLICATION_JSON).build()

  def answer(status: Status, message: String): Response = Response.status(status).entity(message).`type`(MediaType.TEXT_PLAIN).build()

  def notInstalled(groupId: String, artifactId: String): Response = answer(Status.NOT_FOUND, s"Plugin $groupId:$artifactId is not installed")

  /**
    * An upload's pluginId is groupId:artifactId:version.
    */
  def uploadedArtifact(pluginId: String): Either[Response, Artifact] =
    // split with limit -1 keeps trailing empty parts, so "g:a:" gives three parts and fails the
    // nonEmpty check instead of yielding two parts.
    Option(pluginId).map(_.split(":", -1).toSeq) match {
      case Some(Seq(groupId, artifactId, version)) if Seq(groupId, artifactId, version).forall(_.nonEmpty) =>
        // Uploads always take the local source.
        Right(Artifact(PluginSource.LOCAL.toString, groupId, artifactId, version))
      case _ => Left(answer(Status.BAD_REQUEST, s"Plugin id '$pluginId' is not groupId:artifactId:version"))
    }

  def uploadedBytes(form: MultipartFormDataInput): Either[Response, Array[Byte]] =
    form.getParts.asScala.toSeq match {
      // getBody with a null generic type reads the part as a byte array.
      case Seq(part) => Right(part.getBody(classOf[Array[Byte]], null))
      // Zero or several parts get 400, with the count in the message.
      case parts => Left(answer(Status.BAD_REQUEST, s"The form must hold exactly one plugin file, it holds ${parts.size}"))
    }
}
