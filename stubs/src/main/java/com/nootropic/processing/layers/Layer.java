// REMPLACANT (stand-in) de la bibliotheque de calques (layers), qu'aucun depot ne sert.
// Un calque est un PApplet qui dessine sur sa propre image transparente, de la taille du
// sketch; l'image garde son contenu d'une image a l'autre. AppletLayers le fait tourner.
package com.nootropic.processing.layers;

import processing.core.PApplet;

public class Layer extends PApplet {
  public Layer(PApplet parent) {
    width = parent.width;
    height = parent.height;
    g = parent.createGraphics(width, height);
  }
}
