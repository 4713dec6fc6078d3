/*
 * Checks that ArtifactoryRepository.metadataVersion picks the highest version sharing the
 * product's major and minor, or None when no version does.
 */
package com.torrotro.plugin.manager.repository.artifactory

import com.torrotro.plugin.manager.metadata.Version
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ArtifactoryRepositoryTest {

  @Test
  def theMetadataVersionIsTheHighestOfTheProductsMajorMinor(): Unit = {
    val versions = Seq("10.0.9", "10.1.2", "10.1.10", "10.1", "10.2.0", "11.1.5").map(Version(_))
    // 10.1.10 beats 10.1.2, so version parts compare as numbers, not as text.
    assertEquals(Some(Version("10.1.10")), ArtifactoryRepository.metadataVersion(Version("10.1.0"), versions))
    assertEquals(None, ArtifactoryRepository.metadataVersion(Version("9.8.0"), versions))
  }
}
