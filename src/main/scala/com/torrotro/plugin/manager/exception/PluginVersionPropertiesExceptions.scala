/*
 * Two message-only error cases share one sealed parent, and each is annotated with HTTP status
 * code 500.
 */
package com.torrotro.plugin.manager.exception

import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult}

/**
 * Sealed, so all subclasses live in this file and matches on it can be checked for exhaustiveness.
 */
sealed abstract class PluginVersionPropertiesException(message: String) extends DeployitException(message)

@HttpResponseCodeResult(statusCode = 500)
case class MissingPluginVersionPropertiesException(message: String) extends PluginVersionPropertiesException(message)

@HttpResponseCodeResult(statusCode = 500)
case class InvalidPluginVersionPropertiesException(message: String) extends PluginVersionPropertiesException(message)
