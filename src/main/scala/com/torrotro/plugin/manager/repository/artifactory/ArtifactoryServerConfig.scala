/*
 * Builds the connection settings for an Artifactory plugin server from a loaded Server
 * configuration: a URI, basic-auth credentials and a Pekko client transport. fromConfig checks the
 * server type, URL, credentials and proxy in that order and returns a Failure for the first check
 * that fails. It then uses getProxyTransport to pick an HTTPS-proxy transport, or the default TCP
 * transport when no proxy is set. The Protocol trait writes only the server type and URL as JSON.
 */
package com.torrotro.plugin.manager.repository.artifactory

import java.net.InetSocketAddress

import com.torrotro.plugin.manager.repository.config.PluginServerConfig
import com.torrotro.plugin.manager.config.{Credentials, Proxy, Server}
import org.apache.pekko.http.scaladsl.ClientTransport
import org.apache.pekko.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import org.apache.pekko.http.scaladsl.model.Uri
import org.apache.pekko.http.scaladsl.model.headers.{BasicHttpCredentials, HttpCredentials}
import spray.json.{DefaultJsonProtocol, JsObject, RootJsonWriter, enrichAny}

import scala.util.{Failure, Success, Try}

case class ArtifactoryServerConfig(override val uri: Uri, override val credentials: HttpCredentials, override val transport: ClientTransport = ClientTransport.TCP) extends PluginServerConfig {
  override def serviceUri: Uri = uri.withPath(uri.path / "artifactory")
}

object ArtifactoryServerConfig {
  def apply(uri: Uri, credentials: HttpCredentials, proxyUri: Uri, proxyCredentialsOpt: Option[HttpCredentials]): ArtifactoryServerConfig = {
    // The proxy host and port come from the proxy URI's authority and feed the HTTPS-proxy
    // transport.
    val proxyAddress = new InetSocketAddress(proxyUri.authority.host.address(), proxyUri.authority.port)
    val transport = proxyCredentialsOpt match {
      case None => ClientTransport.httpsProxy(proxyAddress)
      case Some(proxyCredentials) => ClientTransport.httpsProxy(proxyAddress, proxyCredentials)
    }
    new ArtifactoryServerConfig(uri, credentials, transport)
  }

  def fromConfig(serverConfig: Server): Try[ArtifactoryServerConfig] = {
    if ("artifactory" != serverConfig.getServerType) {
      return Failure(new IllegalArgumentException(s"Plugin server ${serverConfig.getName} must have a 'artifactory' server type"))
    }
    // The null check must run before parsing, and Try turns a parse exception from Uri into a
    // validation Failure.
    if (serverConfig.getUrl == null || Try {
      Uri(serverConfig.getUrl)
    }.isFailure) {
      return Failure(new IllegalArgumentException(s"Invalid url for plugin server ${serverConfig.getName}"))
    }
    if (serverConfig.getCredentials == null || serverConfig.getCredentials.getPassword == null || serverConfig.getCredentials.getUsername == null) {
      return Failure(new IllegalArgumentException(s"Both username and password must be present in the '${serverConfig.getName}' plugin server configuration"))
    }
    // A missing proxy passes; a present proxy is rejected if it lacks a host or port, or if it has
    // credentials with only one of username and password.
    if (serverConfig.getProxy != null && !isValid(serverConfig.getProxy)) {
      return Failure(new IllegalArgumentException(s"Invalid proxy configured for plugin server '${serverConfig.getName}''"))
    }

    val credentials: BasicHttpCredentials = new BasicHttpCredentials(serverConfig.getCredentials.getUsername, serverConfig.getCredentials.getPassword)
    val uri: Uri = Uri(serverConfig.getUrl)

    // fromConfig has already validated the proxy, so getProxyTransport's fallback to an
    // unauthenticated proxy only matters when it is called directly.
    getProxyTransport(serverConfig) match {
      case Some(proxy) => Success(ArtifactoryServerConfig(uri, credentials, proxy))
      case None => Success(ArtifactoryServerConfig(uri, credentials))
    }
  }

  def getProxyTransport(serverConfig: Server): Option[ClientTransport] = {
    if (serverConfig.getProxy != null) {
      val proxy: Proxy = serverConfig.getProxy
      val address: InetSocketAddress = new InetSocketAddress(proxy.getHost, proxy.getPort)
      // Credentials that are missing or incomplete are dropped here rather than rejected, so the
      // proxy is used without authentication.
      if (proxy.getCredentials != null && hasValidCredentials(proxy.getCredentials)) {
        val credentials: Credentials = proxy.getCredentials
        Some(ClientTransport.httpsProxy(address, new BasicHttpCredentials(credentials.getUsername, credentials.getPassword)))
      } else {
        Some(ClientTransport.httpsProxy(address))
      }
    } else {
      None
    }
  }

  trait Protocol extends SprayJsonSupport with DefaultJsonProtocol {
    implicit val ArtifactoryServerConfigWriter: RootJsonWriter[ArtifactoryServerConfig] = {
      // The credentials and transport are not written, so the JSON never contains the username or
      // password.
      case ArtifactoryServerConfig(uri, _, _) =>
        JsObject(
          "server-type" -> "artifactory".toJson,
          "url" -> uri.toString().toJson
        )
    }
  }

  def isValid(proxy: Proxy): Boolean = {
    // Null credentials count as valid and mean an unauthenticated proxy.
    val validCredentials: Boolean = proxy.getCredentials == null || (proxy.getCredentials.getUsername != null && proxy.getCredentials.getPassword != null)
    val validAddress: Boolean = proxy.getHost != null && proxy.getPort != null

    validCredentials && validAddress
  }

  def hasValidCredentials(credentials: Credentials): Boolean = {
    credentials.getPassword != null && credentials.getUsername != null
  }
}
