// Stand-in for the host platform's PathSugar: only the `exists` that the plugin manager calls.
package com.torrotro.xlplatform.sugar

import java.nio.file.{Files, Path}

object PathSugar {
  implicit class PathOps(val path: Path) extends AnyVal {
    def exists: Boolean = Files.exists(path)
  }
}
