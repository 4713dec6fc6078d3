package com.torrotro.plugin.manager.model

import java.io.File

import org.apache.commons.io.{FileUtils, FilenameUtils}

/**
  * A plugin file under the plugins folder.
  */
case class FilePlugin(name: String, version: Option[String], extension: String, filePath: File, checksum: String) extends Plugin

object FilePlugin {
  // The name ends at the first dash that a digit follows: "foo-bar-1.2" is "foo-bar" and "1.2".
  private val NameAndVersion = "(.+?)-(\\d.*)".r

  /**
    * The inverse of the file name the materializer writes: "foo-1.2.jar" is name "foo" and version
    * "1.2", and "foo.jar" has no version.
    */
  def apply(file: File): FilePlugin = {
    val checksum = Plugin.checksum(FileUtils.readFileToByteArray(file))
    val extension = FilenameUtils.getExtension(file.getName)
    FilenameUtils.getBaseName(file.getName) match {
      case NameAndVersion(name, version) => FilePlugin(name, Some(version), extension, file, checksum)
      case name => FilePlugin(name, None, extension, file, checksum)
    }
  }
}
