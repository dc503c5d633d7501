// REMPLACANT (stand-in) de la bibliotheque de calques (layers), qu'aucun depot ne sert.
// A chaque image, apres le draw() du sketch, le draw() de chaque calque (son setup() une fois
// avant), dans l'ordre d'ajout; la fenetre montre l'image du sketch et les calques par-dessus,
// composes hors ecran puis copies d'un coup. L'image du sketch n'est jamais touchee.
package com.nootropic.processing.layers;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import processing.core.PApplet;

public class AppletLayers {
  private final PApplet parent;
  private final ArrayList<Layer> layers = new ArrayList<Layer>();
  private BufferedImage composite;

  public AppletLayers(PApplet parent) {
    this.parent = parent;
    // Processing 2 n'appelle paint(Graphics) que si la fenetre est exposee
    parent.registerMethod("draw", this);
    parent.registerMethod("post", this);
  }

  public void addLayer(Layer layer) {
    layers.add(layer);
  }

  public void draw() {
    for (Layer layer : layers) {
      layer.g.beginDraw();
      if (layer.frameCount == 0) layer.setup();
      layer.draw();
      layer.g.endDraw();
      layer.frameCount++;
    }
  }

  public void post() {
    paint(parent);
  }

  public synchronized void paint(PApplet applet) {
    if (applet.g == null || applet.g.image == null) return;
    if (composite == null) composite = new BufferedImage(applet.width, applet.height, BufferedImage.TYPE_INT_RGB);
    Graphics image = composite.getGraphics();
    image.drawImage(applet.g.image, 0, 0, applet.width, applet.height, null);
    for (Layer layer : layers) image.drawImage(layer.g.image, 0, 0, null);
    image.dispose();
    Graphics screen = applet.getGraphics();
    if (screen != null) {
      screen.drawImage(composite, 0, 0, null);
      screen.dispose();
    }
  }
}
