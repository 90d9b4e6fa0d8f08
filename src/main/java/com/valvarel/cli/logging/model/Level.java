/*
 * Five log levels whose ordinals run from TRACE (0) to ERROR (4).
 */
package com.valvarel.cli.logging.model;

public enum Level {
  TRACE, DEBUG, INFO, WARN, ERROR
}
