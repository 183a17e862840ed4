/*
 * Holds a parsed version as a list of core parts and a list of pre-release parts. The constructor
 * stores both references as given.
 */
package io.nekohasekai.sagernet.update;

import java.util.ArrayList;
import java.util.List;

public final class Semver$Version {
   public final ArrayList core;
   public final List pre;

   public Semver$Version(ArrayList core, List pre) {
      this.core = core;
      this.pre = pre;
   }
}
