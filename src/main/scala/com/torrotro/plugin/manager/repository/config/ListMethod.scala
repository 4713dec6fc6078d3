/*
 * Describes how a repository's plugins are listed, and checks a repository configuration for the
 * one listing method defined here, listing by group id.
 */
package com.torrotro.plugin.manager.repository.config

import com.torrotro.plugin.manager.config.Repository

import scala.util.{Failure, Success, Try}

/**
  * How the plugins of a repository are listed.
  */
sealed trait ListMethod

object ListMethod {

  case class ByGroupId(groupId: String, classifier: Option[String]) extends ListMethod

  object ByGroupId {
    def fromConfig(repository: Repository): Try[ByGroupId] =
      // The type is checked first, so a wrong type is reported even when nexus-group-id is also
      // missing. The classifier is always None here.
      if ("nexus-by-group-id" != repository.getRepositoryType) {
        Failure(new IllegalArgumentException(s"Repository configuration '${repository.getName}' must have a 'nexus-by-group-id' repository-type."))
      } else if (repository.getNexusGroupId == null) {
        Failure(new IllegalArgumentException(s"Repository configuration '${repository.getName}' is missing a nexus-group-id property."))
      } else Success(ByGroupId(repository.getNexusGroupId, None))
  }
}
