/*
 * Bridge class whose member here is an exception for missing call arguments.
 */
package io.alrinix.flutter

class AlrinixPlatformBridge {

  /** Thrown when a required call argument is missing. */
  class InvalidArgument(message: String) : Exception(message)
}
