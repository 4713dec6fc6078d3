package com.torrotro.plugin.manager.util

import java.nio.file.Path

import com.torrotro.plugin.manager.model.FilePlugin
import com.torrotro.plugin.manager.rest.api.PluginSource

object PluginsTraverser {

  /**
    * Hands the plugin files of each source folder under `pluginsDir` to `official`, one call per
    * source that is not local, and those of the local folder to `local`. A missing folder gives an
    * empty list.
    */
  def traverse(pluginsDir: Path, extension: String,
               official: (PluginSource.Value, List[FilePlugin]) => Unit,
               local: List[FilePlugin] => Unit): Unit = {
    PluginSource.values.toList.filter(_ != PluginSource.LOCAL)
      .foreach(source => official(source, pluginFiles(pluginsDir.resolve(source.toString), extension)))
    local(pluginFiles(pluginsDir.resolve(PluginSource.LOCAL.toString), extension))
  }

  private def pluginFiles(folder: Path, extension: String): List[FilePlugin] =
    Option(folder.toFile.listFiles()).toList.flatten
      .filter(file => file.isFile && file.getName.endsWith(s".$extension"))
      .map(FilePlugin(_))
}
