package com.torrotro.plugin.manager.metadata

import com.torrotro.deployit.server.api.upgrade.{Version => PlatformVersion}

/**
  * A version that compares numerically by its dot-separated parts, so "1.10" is higher than "1.9"
  * and "1.0" equals "1". A part's leading digits count, and a part without any counts as 0.
  */
case class Version(id: String) extends Ordered[Version] {

  val parts: Seq[Int] = id.split('.').toSeq.map(_.takeWhile(_.isDigit)).map(digits => if (digits.isEmpty) 0 else digits.toInt)

  def majorMinor: Seq[Int] = parts.padTo(2, 0).take(2)

  override def compare(that: Version): Int =
    parts.zipAll(that.parts, 0, 0).map { case (mine, theirs) => mine.compare(theirs) }.find(_ != 0).getOrElse(0)
}

object Version {
  def fromPlatform(version: PlatformVersion): Version = Version(version.getVersion)
}
