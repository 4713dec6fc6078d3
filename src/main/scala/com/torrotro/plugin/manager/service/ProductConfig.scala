/*
 * Pairs a product with a plugin-manager version, and can build both from one server upgrade
 * Version.
 */
package com.torrotro.plugin.manager.service

import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.plugin.manager.metadata.{Version => PMPVersion, XLProduct}

case class ProductConfig(product: XLProduct, version: PMPVersion)

object ProductConfig {
  /**
   * The product comes from the component name, and the version from converting the whole Version.
   */
  def apply(componentVersion: Version) = {
    new ProductConfig(XLProduct.fromString(componentVersion.getComponent), PMPVersion.fromPlatform(componentVersion))
  }
}
