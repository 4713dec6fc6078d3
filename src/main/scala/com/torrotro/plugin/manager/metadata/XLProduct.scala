package com.torrotro.plugin.manager.metadata

/**
  * A product the plugin manager runs in, with the file extension of its plugins.
  */
sealed abstract class XLProduct(val name: String, val extension: String)

object XLProduct {
  case object Deploy extends XLProduct("deploy", "xldp")
  case object Release extends XLProduct("release", "jar")

  val products: Seq[XLProduct] = Seq(Deploy, Release)

  /**
    * Case-insensitive; an unknown name throws IllegalArgumentException.
    */
  def fromString(product: String): XLProduct =
    products.find(_.name.equalsIgnoreCase(product))
      .getOrElse(throw new IllegalArgumentException(s"Unknown product '$product', expected one of ${products.map(_.name).mkString(", ")}"))
}
