/*
 * A single message-only engine exception, annotated with HTTP status code 500.
 */
package com.torrotro.plugin.manager.exception

import com.torrotro.deployit.engine.spi.exception.{DeployitException, HttpResponseCodeResult}

@HttpResponseCodeResult(statusCode = 500)
class PluginsVerificationException(msg: String) extends DeployitException(msg)
