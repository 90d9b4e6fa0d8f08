package com.valvarel.cli.flags;

/**
 * Whether a {@link Flag} must be given.
 */
public enum Requirement {
  OPTIONAL, REQUIRED
}
