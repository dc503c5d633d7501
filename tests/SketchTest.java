/*
 * Runs the Processing sketch whose class name is given by the "sketch" system property in a real
 * window, then drives it with posted key and mouse events and checks its state by reflection on
 * its fields, the printed console and the image the layers composite. All tests share one running
 * sketch started once in start(). Each posted event is followed by waiting on frameCount, so the
 * sketch handles it before the test reads anything. A Probe registered for "post" samples the
 * sketch time at the end of each frame. After each test, 'q' brings the sketch back to the
 * selection screen, so every test starts there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nootropic.processing.layers.AppletLayers;
import com.nootropic.processing.layers.Layer;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Les taches de chaque sketch, lance comme son main le lance. Chaque partie passe ce meme test
 * sur son sketch, nomme par la propriete "sketch".
 */
public class SketchTest {
  static PApplet sketch;
  /**
   * Holds all output printed since the class started and is never cleared, so a message printed by
   * an earlier test still matches later.
   */
  static final ByteArrayOutputStream console = new ByteArrayOutputStream();

  @BeforeClass
  public static void start() throws Exception {
    final PrintStream out = System.out;
    // Each byte goes both to the buffer and to the original stdout; autoflush is on.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        console.write(b);
        out.write(b);
      }
    }, true));
    String name = System.getProperty("sketch");
    sketch = (PApplet) Class.forName(name).getDeclaredConstructor().newInstance();
    // Registered before runSketch, so the probe sees the end of every frame the sketch draws.
    sketch.registerMethod("post", probe);
    PApplet.runSketch(new String[] { name }, sketch);
    // Waits three frames so the sketch's setup has run before any test reads its fields.
    frames(3);
  }

  @AfterClass
  public static void stop() {
    sketch.noLoop();
    sketch.frame.dispose();
  }

  @After
  public void backToTheSelectionScreen() throws Exception {
    // Initialisation is true while a voice is selected; 'q' returns to the selection screen so the
    // next test finds Tete at 0.
    if ((Boolean) get("Initialisation")) key('q', 0);
  }

  static void frames(int count) throws InterruptedException {
    int end = sketch.frameCount + count;
    // Polls every 20 ms, at most 500 times, which is about 10 seconds; for example frameCount 100
    // and count 3 wait until 103.
    for (int i = 0; i < 500 && sketch.frameCount < end; i++) Thread.sleep(20);
    assertTrue("le sketch ne dessine plus", sketch.frameCount >= end);
  }

  static Object get(String field) throws Exception {
    // There is no setAccessible here, so this only works for fields this class can reach; a
    // private field would throw IllegalAccessException.
    return sketch.getClass().getDeclaredField(field).get(sketch);
  }

  static void set(String field, Object value) throws Exception {
    sketch.getClass().getDeclaredField(field).set(sketch, value);
  }

  /** Le temps du sketch, lu a la fin d'une image (en secondes) */
  public static class Probe {
    /**
     * Volatile because the animation thread writes it and the test thread reads it.
     */
    volatile float temps;

    public void post() throws Exception {
      temps = (Float) get("temps");
    }
  }

  static final Probe probe = new Probe();

  static float temps() throws Exception {
    // Waiting one frame first means the value comes from a frame that ended after this call.
    frames(1);
    return probe.temps;
  }

  static AudioPlayer player() throws Exception {
    return (AudioPlayer) get("MonPlayer");
  }

  static void key(char key, int keyCode) throws Exception {
    // Each press and each release is followed by three frames, so the sketch handles one before
    // the next arrives.
    for (int action : new int[] { KeyEvent.PRESS, KeyEvent.RELEASE }) {
      sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
      frames(3);
    }
  }

  /**
   * Clique la tete 1, la seule voix de 20voix, et attend qu'elle joue depuis une seconde; rend
   * l'ecran juste apres le clic, avant que le spectre n'avance. Le sketch garde un seul Minim.
   */
  static BufferedImage play() throws Exception {
    int[] d = (int[]) get("d");
    Object minim = get("minim");
    // Offsets 17 and 26 from the first x,y pair reach the centre of head 1's hole, the same point
    // hole() reads.
    click(d[0] + 17, d[1] + 26);
    BufferedImage chosen = screen();
    assertEquals(1, get("Tete"));
    assertTrue((Boolean) get("Initialisation"));
    // Either no Minim existed before the click, or the click kept the same instance.
    assertTrue(minim == null || minim == get("minim"));
    while (temps() < 1) frames(1);
    return chosen;
  }

  static void click(int x, int y) throws Exception {
    for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE }) {
      sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
      frames(3);
    }
  }

  /** Les points non transparents des images des calques */
  static int layerPixels() throws Exception {
    Field field = AppletLayers.class.getDeclaredField("layers");
    field.setAccessible(true);
    int count = 0;
    // Reads the private layer list of the AppletLayers object held in the sketch's "layers" field.
    for (Layer layer : (List<Layer>) field.get(get("layers"))) {
      BufferedImage image = (BufferedImage) layer.g.image;
      for (int x = 0; x < image.getWidth(); x++)
        for (int y = 0; y < image.getHeight(); y++) if (image.getRGB(x, y) >>> 24 != 0) count++;
    }
    return count;
  }

  /**
   * Ce que la fenetre montre: l'image que les calques composent et y copient. Sous Xvfb, AWT
   * situe parfois la fenetre en (0, 0) quand elle n'y est pas, et une capture de l'ecran la manque.
   */
  static BufferedImage screen() throws Exception {
    Field field = AppletLayers.class.getDeclaredField("composite");
    field.setAccessible(true);
    BufferedImage screen = new BufferedImage(sketch.width, sketch.height, BufferedImage.TYPE_INT_RGB);
    // Locks the same AppletLayers object that synchronized paint locks, so the copy never sees a
    // half-composed image.
    synchronized (get("layers")) {
      screen.getGraphics().drawImage((BufferedImage) field.get(get("layers")), 0, 0, null);
    }
    return screen;
  }

  /** Le point au centre du trou de la tete, a l'ecran */
  static int hole(BufferedImage screen, int tete) throws Exception {
    int[] d = (int[]) get("d");
    // d holds one x,y pair per head: head 20 reads d[38] and d[39]. The mask drops alpha before
    // the colour comparison.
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
    // (?s) lets .* span line breaks in the console text; \w+ stands for the rest of the folder and
    // file names.
    assertTrue(console.toString().matches("(?s).*Le fichier \\.\\./20voix/2\\w+/2\\w+\\.xml n'existe pas.*"));
    assertEquals(0, get("Tete"));
    assertEquals(0xffffff, hole(screen(), 2));
  }

  @Test
  public void voiceKeysDoNothingOnTheSelectionScreen() throws Exception {
    AudioPlayer before = player();
    for (char k : new char[] { ' ', 'p', 'q' }) key(k, 0);
    key((char) PApplet.CODED, PApplet.LEFT);
    assertEquals(0, get("Tete"));
    assertEquals(false, get("Pause"));
    assertTrue(player() == before);
  }

  @Test
  public void headOnePlaysItsVoiceAndComesBack() throws Exception {
    set("TempsBackGround1", 2);
    BufferedImage chosen = play();
    // The blue channel at head 1's hole must drop below 200 while head 7's hole stays above 200.
    assertTrue((hole(chosen, 1) & 0xff) < 200 && (hole(chosen, 7) & 0xff) > 200);
    assertTrue(console.toString().contains("Ouverture de: ../20voix/1jeunessechalette2_Y/1jeunessechalette2_Y.mp3"));
    assertEquals(5.47f, (Float) get("DureeFichier"), 0.001f);
    assertTrue(player().isPlaying());
    while (temps() < 2.5f) frames(1);
    assertTrue(player().position() > 0);
    assertEquals(1, get("BGI"));
    int background = ((PImage) get("BackGroundImage1")).get(5, 5) & 0xffffff;
    assertEquals(background, screen().getRGB(5, 5) & 0xffffff);
    BufferedImage canvas = (BufferedImage) sketch.g.image;
    int spectrum = 0;
    for (int x = 0; x < 800; x++)
      for (int y = 0; y < 600; y++) if ((canvas.getRGB(x, y) & 0xffffff) != background) spectrum++;
    assertTrue("spectre: " + spectrum, spectrum > 5000);
    assertTrue(layerPixels() > 0);
    assertTrue((Integer) get("IndexXMLHaut") > 0);
    while (temps() < 5.47f && (Integer) get("Tete") == 1) frames(1);
    frames(3);
    assertEquals(0, get("Tete"));
    // When the voice ends, the spectrum index must have reached the number of children.
    assertEquals(get("NombreDeChild2"), get("IndexXMLSpectre"));
    assertEquals(0, layerPixels());
    Field sources = Minim.class.getDeclaredField("sources");
    sources.setAccessible(true);
    // An empty "sources" list in Minim means the player was closed when the voice ended.
    assertTrue("le lecteur reste ouvert", ((List<?>) sources.get(get("minim"))).isEmpty());
    assertEquals(0xffffff, hole(screen(), 1));
  }

  @Test
  public void spacePausesAndResumes() throws Exception {
    play();
    key(' ', 0);
    float paused = temps();
    // Sums both word indices, which must not move while paused.
    int words = (Integer) get("IndexXMLHaut") + (Integer) get("IndexXMLSpectre");
    Thread.sleep(1500);
    assertEquals(paused, temps(), 0.001f);
    assertEquals(words, (Integer) get("IndexXMLHaut") + (Integer) get("IndexXMLSpectre"));
    assertTrue(!player().isPlaying());
    key(' ', 0);
    assertTrue(player().isPlaying());
    // After resuming, time continues from the paused value instead of jumping.
    assertTrue(temps() - paused < 1);
  }

  @Test
  public void tierKeysChooseTheSpectrumWordsAndRestart() throws Exception {
    play();
    char[] keys = { 'p', 'y', 'm', 'h', 'o' };
    for (int tier = 0; tier < keys.length; tier++) {
      AudioPlayer before = player();
      key(keys[tier], 0);
      assertEquals(tier, get("CoucheSpectre"));
      assertTrue(player() != before && player().isPlaying());
    }
  }

  @Test
  public void leftAndRightHalveAndDoubleFacteurX() throws Exception {
    play();
    float facteur = (Float) get("FacteurX");
    key((char) PApplet.CODED, PApplet.LEFT);
    // Delta 0 works because halving a float is exact.
    assertEquals(facteur / 2, (Float) get("FacteurX"), 0);
    // Changing FacteurX restarts playback, so time falls back below one second.
    assertTrue(temps() < 1);
    while (temps() < 1) frames(1);
    key((char) PApplet.CODED, PApplet.RIGHT);
    assertEquals(facteur, (Float) get("FacteurX"), 0);
    assertTrue(temps() < 1);
  }

  @Test
  public void sSavesTheFrameInTheSketchFolder() throws Exception {
    play();
    key('s', 0);
    // Matches six digits, an underscore, six digits, an underscore, two or more digits and .png in
    // the working directory.
    File[] saved = new File(".").listFiles((dir, name) -> name.matches("\\d{6}_\\d{6}_\\d{2,}\\.png"));
    assertEquals(1, saved.length);
    assertTrue(saved[0].delete());
  }

  @Test
  public void qStopsTheVoice() throws Exception {
    play();
    while (temps() < 2.5f) frames(1);
    key('q', 0);
    assertEquals(0, get("Tete"));
    int position = player().position();
    Thread.sleep(500);
    assertEquals(position, player().position());
    assertEquals(0xffffff, hole(screen(), 1));
  }

  @Test
  public void aVoiceWithoutItsMp3StaysOnTheSelectionScreen() throws Exception {
    // Head 20 gets a copy of head 1's xml, pitch and intensity files but no mp3.
    File voice = new File("../20voix/20apageh_X"), head = new File("../20voix/1jeunessechalette2_Y");
    voice.mkdir();
    for (String file : new String[] { ".xml", "_Pitch.txt", "_Intensity.txt" }) {
      Files.copy(new File(head, head.getName() + file).toPath(), new File(voice, voice.getName() + file).toPath());
    }
    try {
      int[] d = (int[]) get("d");
      click(d[38] + 17, d[39] + 26);
      assertTrue(console.toString().contains("Le fichier ../20voix/20apageh_X/20apageh_X.mp3 n'existe pas"));
      assertEquals(0, get("Tete"));
      assertEquals(0xffffff, hole(screen(), 20));
    } finally {
      // Runs even when an assertion fails; the files go first because File.delete does not remove
      // a non-empty directory.
      for (File file : voice.listFiles()) file.delete();
      voice.delete();
    }
  }
}
