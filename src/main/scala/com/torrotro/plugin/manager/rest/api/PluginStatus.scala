/*
 * States of a stored plugin: ready for install, or installed.
 */
package com.torrotro.plugin.manager.rest.api

object PluginStatus extends Enumeration {
  val READY_FOR_INSTALL, INSTALLED = Value
}
