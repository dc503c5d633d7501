// REMPLACANT (stand-in) de la classe XMLElement de Processing 1, qu'aucun depot ne sert :
// seuls les membres qu'appellent les sketchs, l'analyse confiee au parseur XML du JDK.
package processing.xml;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import processing.core.PApplet;

public class XMLElement {
  private final Element element;
  private final XMLElement[] children;

  // Lit le fichier par le sketch, la ou loadStrings le trouve
  public XMLElement(PApplet parent, String file) {
    this(parse(parent, file));
  }

  private XMLElement(Element element) {
    this.element = element;
    // seuls les elements sont des enfants, pas le texte entre eux
    ArrayList<XMLElement> kids = new ArrayList<XMLElement>();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element) kids.add(new XMLElement((Element) nodes.item(i)));
    }
    children = kids.toArray(new XMLElement[0]);
  }

  private static Element parse(PApplet parent, String file) {
    try (InputStream input = parent.createInput(file)) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
    } catch (Exception e) {
      throw new RuntimeException("Lecture impossible de " + file, e);
    }
  }

  public int getChildCount() {
    return children.length;
  }

  public XMLElement[] getChildren() {
    return children;
  }

  public XMLElement getChild(int index) {
    return children[index];
  }

  public String getName() {
    return element.getTagName();
  }

  public float getFloat(String attribute) {
    return Float.parseFloat(element.getAttribute(attribute));
  }

  // Le texte de l'element, null s'il n'en a pas
  public String getContent() {
    StringBuilder text = new StringBuilder();
    for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(node.getNodeValue());
      }
    }
    return text.length() == 0 ? null : text.toString();
  }
}
