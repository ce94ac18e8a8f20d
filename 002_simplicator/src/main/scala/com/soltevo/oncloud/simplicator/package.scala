/*
 * Package-wide helpers for file extensions and for closing resources after use.
 */
package com.soltevo.oncloud

package object simplicator {

  def getExtension(fileName: String): String = {
    fileName.lastIndexOf('.') match {
      // No dot yields null; otherwise the extension includes the dot.
      case -1 => null
      case index => fileName.substring(index)
    }
  }

  def using[T <: {def close()}, U](resource: T)(block: T => U): U = {
    try {
      block(resource)
    } finally {
      if (resource != null) resource.close()
    }
  }
}
