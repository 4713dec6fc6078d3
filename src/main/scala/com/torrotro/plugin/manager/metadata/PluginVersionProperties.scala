/*
 * Immutable plugin and version strings; pluginType defaults to None when omitted.
 */
package com.torrotro.plugin.manager.metadata

case class PluginVersionProperties(plugin: String, version: String, pluginType: Option[String] = None)
