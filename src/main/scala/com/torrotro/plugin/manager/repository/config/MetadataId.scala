package com.torrotro.plugin.manager.repository.config

import spray.json.{DefaultJsonProtocol, JsObject, RootJsonWriter, enrichAny}

/**
  * The artifact that holds the metadata (descriptions and logos) of a repository's plugins.
  */
case class MetadataId(groupId: String, artifactId: String) {
  def id: String = s"$groupId:$artifactId"
}

object MetadataId {
  trait Protocol extends DefaultJsonProtocol {
    implicit val metadataIdWriter: RootJsonWriter[MetadataId] =
      (metadataId: MetadataId) => JsObject(
        "group-id" -> metadataId.groupId.toJson,
        "artifact-id" -> metadataId.artifactId.toJson
      )
  }
}
