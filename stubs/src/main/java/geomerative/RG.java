// REMPLACANT (stand-in) de la bibliotheque geomerative, qu'aucun depot ne sert :
// seuls les membres qu'appellent les sketchs.
package geomerative;

import processing.core.PApplet;

public class RG {
  static PApplet parent;

  public static void init(PApplet parent) {
    RG.parent = parent;
  }
}
