import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;

/**
 * Les taches de chaque sketch, lance comme son main le lance. Chaque partie passe ce meme test
 * sur son sketch, nomme par la propriete "sketch".
 */
public class SketchTest {
  static PApplet sketch;
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    final PrintStream out = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        console.write(b);
        out.write(b);
      }
    }, true));
    String name = System.getProperty("sketch");
    sketch = (PApplet) Class.forName(name).getDeclaredConstructor().newInstance();
    PApplet.runSketch(new String[] { name }, sketch);
    frames(3);
  }

  @AfterClass
  public static void stop() {
    sketch.noLoop();
    sketch.frame.dispose();
  }

  static void frames(int count) throws InterruptedException {
    int end = sketch.frameCount + count;
    for (int i = 0; i < 500 && sketch.frameCount < end; i++) Thread.sleep(20);
    assertTrue("le sketch ne dessine plus", sketch.frameCount >= end);
  }

  static Object get(String field) throws Exception {
    return sketch.getClass().getDeclaredField(field).get(sketch);
  }

  static void click(int x, int y) throws Exception {
    for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE }) {
      sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
      frames(3);
    }
  }

  /** Ce que la fenetre montre */
  static BufferedImage screen() throws Exception {
    return new Robot().createScreenCapture(new Rectangle(sketch.getLocationOnScreen(), sketch.getSize()));
  }

  /** Le point au centre du trou de la tete, a l'ecran */
  static int hole(BufferedImage screen, int tete) throws Exception {
    int[] d = (int[]) get("d");
    return screen.getRGB(d[2 * tete - 2] + 17, d[2 * tete - 1] + 26) & 0xffffff;
  }

  @Test
  public void startShowsTheHolesOnThePicture() throws Exception {
    assertTrue(sketch.frame.isVisible());
    assertEquals(800, sketch.width);
    assertEquals(600, sketch.height);
    assertEquals(0, get("Tete"));
    BufferedImage screen = screen();
    for (int tete = 1; tete <= 20; tete++) assertEquals(0xffffff, hole(screen, tete));
    PImage picture = (PImage) get("BackGroundImage");
    assertEquals(picture.get(5, 590) & 0xffffff, screen.getRGB(5, 590) & 0xffffff);
  }

  @Test
  public void aHeadWithoutItsVoiceStaysOnTheSelectionScreen() throws Exception {
    int[] d = (int[]) get("d");
    click(d[2] + 17, d[3] + 26);
    assertTrue(console.toString().matches("(?s).*Le fichier \\.\\./20voix/2\\w+/2\\w+\\.xml n'existe pas.*"));
    assertEquals(0, get("Tete"));
    assertEquals(0xffffff, hole(screen(), 2));
  }
}
