package com.torrotro.plugin.manager

object PluginId {

  /**
    * A plugin in a configured repository, for example "official" and "com.example:foo:1.2".
    */
  case class Artifact(repositoryId: String, groupId: String, artifactId: String, version: String) {
    def id: String = s"$groupId:$artifactId:$version"
  }
}
