/*
 * Outcome of a plugin compatibility check: accepted, or rejected with a reason.
 */
package com.torrotro.plugin.manager.compatibility

sealed trait PluginCompatibilityResult

object PluginCompatibilityResult {
  final case class Rejected(reason: String) extends PluginCompatibilityResult
  case object Accepted extends PluginCompatibilityResult
}
