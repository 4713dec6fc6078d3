package com.torrotro.plugin.manager.rest.api

/**
  * Where a plugin comes from. A source's name is its folder under the plugins folder and the id of
  * the configured repository it comes from.
  */
object PluginSource extends Enumeration {
  val LOCAL: Value = Value("local")
  val OFFICIAL: Value = Value("official")
}
