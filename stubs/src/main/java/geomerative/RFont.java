// REMPLACANT (stand-in) de la bibliotheque geomerative, qu'aucun depot ne sert :
// les contours des lettres viennent de java.awt.Font et sont dessines par le sketch.
package geomerative;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.PathIterator;
import java.io.InputStream;

import processing.core.PApplet;
import processing.core.PConstants;

public class RFont {
  private final Font font;
  private final int align;

  // Charge le fichier TrueType par le sketch
  public RFont(String ttfFile, int size, int align) {
    try (InputStream input = RG.parent.createInput(ttfFile)) {
      font = Font.createFont(Font.TRUETYPE_FONT, input).deriveFont((float) size);
    } catch (Exception e) {
      throw new RuntimeException("Lecture impossible de " + ttfFile, e);
    }
    this.align = align;
  }

  // Dessine les contours du texte a l'origine courante du sketch (apres son translate),
  // avec son fill et son stroke; centre sur l'origine pour CENTER
  public void draw(String text) {
    GlyphVector glyphs = font.createGlyphVector(new FontRenderContext(null, true, true), text);
    float x = align == PConstants.CENTER ? (float) -glyphs.getLogicalBounds().getWidth() / 2 : 0;
    Shape outline = glyphs.getOutline(x, 0);
    PApplet sketch = RG.parent;
    float[] point = new float[6];
    boolean started = false, contour = false;
    sketch.beginShape();
    for (PathIterator path = outline.getPathIterator(null, 0.5); !path.isDone(); path.next()) {
      int segment = path.currentSegment(point);
      if (segment == PathIterator.SEG_MOVETO && started) {
        if (contour) sketch.endContour();
        sketch.beginContour();
        contour = true;
      }
      if (segment != PathIterator.SEG_CLOSE) {
        sketch.vertex(point[0], point[1]);
        started = true;
      }
    }
    if (contour) sketch.endContour();
    sketch.endShape(PConstants.CLOSE);
  }
}
