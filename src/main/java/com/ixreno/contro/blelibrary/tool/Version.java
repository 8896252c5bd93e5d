/*
 * Helper for version checks; the Marshmallow check is fixed to a constant instead of reading the
 * device API level.
 */
package com.ixreno.contro.blelibrary.tool;

public class Version {

  /**
   * Always returns true, so callers always take their Marshmallow-and-later branch.
   */
  public static boolean isMarshmallow() {
    return true;
  }
}
