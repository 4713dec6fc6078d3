package com.torrotro.plugin.manager.model

import java.security.MessageDigest

import com.torrotro.plugin.manager.metadata.Version

import scala.math.Ordering.Implicits._

/**
  * What a plugin in the database and a plugin file have in common. A match is a plugin with the
  * same name; versions compare as [[Version]]s, and a plugin without a version is the lowest.
  */
trait Plugin {
  def name: String
  def version: Option[String]
  def checksum: String

  private def comparableVersion: Option[Version] = version.map(Version(_))

  private def matchesIn(others: Seq[Plugin]): Seq[Plugin] = others.filter(_.name == name)

  def doesntExistIn(others: Seq[Plugin]): Boolean = matchesIn(others).isEmpty

  def higherVersionExistsIn(others: Seq[Plugin]): Boolean =
    matchesIn(others).exists(_.comparableVersion > comparableVersion)

  def isHigherVersionThanAMatchIn(others: Seq[Plugin]): Boolean =
    matchesIn(others).exists(comparableVersion > _.comparableVersion)

  def hasDifferentContentThanAVersionMatchIn(others: Seq[Plugin]): Boolean =
    matchesIn(others).exists(other => other.version == version && other.checksum != checksum)

  def hasDifferentContentAndVersionThanAMatchIn(others: Seq[Plugin]): Boolean =
    matchesIn(others).exists(other => other.version != version && other.checksum != checksum)

  def shouldReplaceAMatchIn(others: Seq[Plugin]): Boolean =
    matchesIn(others).exists(_.checksum != checksum)
}

object Plugin {
  /**
    * The SHA-1 of the bytes in lower-case hex, the same for a file and for a database row.
    */
  def checksum(bytes: Array[Byte]): String =
    MessageDigest.getInstance("SHA-1").digest(bytes).map(byte => f"$byte%02x").mkString
}
