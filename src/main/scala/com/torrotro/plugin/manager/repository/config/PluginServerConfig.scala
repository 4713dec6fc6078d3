package com.torrotro.plugin.manager.repository.config

import org.apache.pekko.http.scaladsl.ClientTransport
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.headers.HttpCredentials

/**
  * A server that plugin repositories live on, and how to reach it.
  */
trait PluginServerConfig {
  def uri: Uri
  def credentials: HttpCredentials
  def transport: ClientTransport
  def serviceUri: Uri
}
