/*
 * A plugin as stored in the database, with its install status, source, checksum and optional
 * bytes.
 */
package com.torrotro.plugin.manager.model

import com.torrotro.plugin.manager.rest.api.{PluginSource, PluginStatus}

case class DbPlugin(id: Long, name: String, version: Option[String], extension: String, groupId: String,
                    installationStatus: PluginStatus.Value, source: PluginSource.Value, checksum: String,
                    pluginBytesId: Option[Long], bytes: Option[Array[Byte]]) extends Plugin
