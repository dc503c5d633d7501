/*
 * Plays one recorded voice chosen from a start screen of twenty clickable ellipses, drawing its
 * sound spectrum, pitch curve and transcribed words in time with the audio. After a click, draw()
 * builds a path from the chosen index, loads an XML file of timed word intervals, two
 * whitespace-separated text tables (pitch and intensity rows of time and value) and an mp3, then
 * starts playback. Each frame, draw() paints one FFT column, swaps background images at fixed
 * times and places a word from one XML tier; three layers painted by AppletLayers draw the pitch
 * curve, the pitch-tier words and the intensity data. Every part shares this applet's fields: the
 * elapsed time temps, one read cursor per data source, and the last parsed rows. Keys pause,
 * restart with another tier, change the time scale, save a frame or return to the start screen.
 */
import com.nootropic.processing.layers.AppletLayers;
import com.nootropic.processing.layers.Layer;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import geomerative.RFont;
import geomerative.RG;

import java.awt.Graphics;
import java.util.Calendar;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.xml.XMLElement;

public class TDM5 extends PApplet {

/**
 * maFonte sizes the spectrum words and the chrono; maFonte2 is used only by the pitch-text layer.
 */
PFont maFonte;
PFont maFonte2;
/**
 * BackGroundImage is the start screen; images 1 to 4 replace it as playback passes
 * TempsBackGround1 to TempsBackGround4.
 */
PImage BackGroundImage;
PImage BackGroundImage1; 
PImage BackGroundImage2; 
PImage BackGroundImage3; 
PImage BackGroundImage4; 
/**
 * Outline fonts chosen by PitchActuel: below 100 uses 40, below 150 uses 60, otherwise 80.
 */
RFont MaFontOutline40;
RFont MaFontOutline60;
RFont MaFontOutline80;
/**
 * Scales the time axis of the pitch and intensity layers as x = FacteurX*width*t/DureeFichier, so
 * with 16 the drawing wraps the screen 16 times over one file; LEFT halves it and RIGHT doubles
 * it.
 */
float FacteurX=16;  // ralentisseur

// Taille des textes
int CoucheSpectre=2; // entre 0=pitch, 1=schema, 2=schema4, 3=fraction, 4=activation
/**
 * Like CoucheSpectre and CoucheBas, an index into kidkid1Data that must be below the number of
 * tiers in the XML file.
 */
int CoucheHaut=0; // entre 0=pitch, 1=schema, 2=schema4, 3=fraction, 4=activation
int CoucheBas=2; // entre 0=pitch, 1=schema, 2=schema4, 3=fraction, 4=activation
boolean FlagLigneHaut=true; // pour couper la courbe du pitch si necessaire
boolean FlagTexteHaut=true; // pour afficher ou non le texte du pitch
boolean FlagLigneBas=false; // pour couper la courbe de l'intensity si necessaire
boolean FlagTexteBas=false; // pour afficher ou non le texte de l'intensity
int PitchMini=75; // bas et haut de l'echelle du pitch
int PitchMaxi=500;
int EpaisseurCourbe=2;

// Gestion du spectre
int AdjustBlurSpectrum=5; // ajuste blur du spectre de 10 (pas de blur) à 1 (grande blur
int AdjustBlurTextSpectrum=5; // ajuste blur du texte spectre de 10 (pas de blur) à 1 (grande blur
/**
 * When false, the spectrum column follows the frame counter col instead of the playback time.
 */
boolean FlagSpectreEntier=true; // true defile de gauche a droite sinon dessine le spectre de haut en bas sur l'ecran
boolean FlagSpectreVertical=true; // true pour avec un spectre vertical False avec un spectre horizontal
// Gestion du blur du pitch, de l'intensity et du spectre
boolean FlagBlurPitch=false; // pour mettre le blur sur le pitch
int AdjustBlurPitch=4; // ajuste blur de 10 (pas de blur) à 1 (grande blur
boolean FlagBlurIntensity=true; // pour mettre le blur sur l'intensity
/**
 * Used as a modulus of frameCount, so 8 blurs the intensity layer every 8th frame; 0 would throw
 * an ArithmeticException.
 */
int AdjustBlurIntensity=8; // ajuste blur de 10 (pas de blur) à 1 (grande blur

// Fond d'ecran
String NomFichierBackGround="trousdememoire.jpg";

// Gestion du timer
boolean FlagChrono=false;

// Gestion des backgrounds
int TempsBackGround1=10;   
/**
 * Thresholds in seconds, compared with temps after its conversion from milliseconds.
 */
int TempsBackGround2=30;
int TempsBackGround3=45;
int TempsBackGround4=180;

// Declaration des fichiers
String NomFichierAudio;
String NomFichierPitch; 
String NomFichierIntensity;
String NomFichierXML;
/**
 * Becomes the path prefix "../20voix/<base>/<base>" to which each file suffix is appended.
 */
String Nom; // base des noms de fichiers

/**
 * Last pitch value read, reset to PitchMini on undefined rows; it also sets the size of the
 * spectrum words.
 */
float PitchActuel=PitchMini; // pour affichage du texte
String[] LignesPitch; 
String[] LignesIntensity; 
int IndexPitch=0; 
int IndexIntensity=0; 
/**
 * Segment end points; x values are unwrapped and taken modulo width when drawn, so a drop of
 * x%width marks a wrap to the left edge.
 */
float xAvantPitch; 
float xApresPitch; 
float yAvantPitch;
float yApresPitch;
float xAvantIntensity;
float xApresIntensity; 
float yAvantIntensity; 
float yApresIntensity;
int LigneText;
int x;

AudioPlayer MonPlayer;

Minim minim;

/**
 * Set each frame as milliseconds since TempsPause, frozen while paused, then divided to seconds
 * before any comparison with file times.
 */
float temps; // en millisecondes puis en sec
float DureeFichier; // en sec
/**
 * Set when any of the four files is missing; draw() then returns to the start screen.
 */
boolean Probleme=false;
boolean Fin=false;
boolean ToucheEspace=false;
boolean Pause=false;
boolean Trace=false;

/**
 * Last parsed table rows: [0] is the time in seconds and [1] the value, split on three spaces.
 */
float[] LignePitch;
float[] LigneIntensity;

/**
 * Millisecond baseline of playback; resuming from pause adds the paused span so temps continues
 * where it stopped.
 */
float TempsPause; 
float TempsDebutPause = 0; 

// gestion du fonctionnement avec le xml
XMLElement xml1, kid1, kid2;
/**
 * kid1Data holds the root's children and kidkid1Data the children of the first of them; the Couche
 * indices select among the latter.
 */
XMLElement[] kid1Data, kidkid1Data;
int NombreDeChild1, NombreDeChild2;
/**
 * One cursor per tier, only moved forward while playing and reset to 0 by Debut().
 */
int IndexXMLSpectre =0, IndexXMLCouche4=0, IndexXMLHaut=0, IndexXMLBas=0;
float xmin, xmax;
String s1, s2, Content1, Content2;

/**
 * colmax is the screen extent along the spectrum axis; the spectrum paints colmax/2 bands of two
 * pixels each.
 */
int colmax,colFixe;

// gestion du spectre
FFT Mafft;
/**
 * Tete is 0 on the start screen and 1 to 20 once a head is chosen.
 */
int col=0, Gris, XSpectre, Tete;
int LargeurEllipse=34, HauteurEllipse=53;
/**
 * Twenty x,y pairs, each the top-left corner of one ellipse in CORNER mode; pair i/2 maps to Tete
 * i/2+1.
 */
int [] d= {46, 250, 58, 78, 137, 19, 134, 146, 209, 213, 206, 82, 335, 88, 294, 218, 330, 301, 378, 231, 376, 112, 459, 66, 475, 193, 555, 90, 554,220,601, 30, 646, 98, 652, 250, 722, 78, 713, 229 } ;

/**
 * True once all files are loaded; gates per-frame drawing in draw() and in every layer.
 */
boolean Initialisation=false;

/**
 * Index of the background currently shown, 0 to 4, so each image is painted once instead of every
 * frame.
 */
int BGI=0;

String Separateur = System.getProperty("file.separator");
String Entete=".."+Separateur+"20voix"+Separateur;

/**
 * Columns beyond this limit get their word placed on the other side of the column.
 */
int LimitTextSpectre;

//Vertex 
int formResolution = 4;  
/**
 * Ring of the last formResolution curve points, the newest at the last index, shifted left once
 * per PitchLayer frame.
 */
float[] XVertex = new float[formResolution];
float[] YVertex = new float[formResolution];
int IVertex=0;
/**
 * frameCount at load time, so the pitch points rise one pixel per six frames since the start.
 */
int TrameCompteZero=0;

AppletLayers layers;

// La boucle de lancement
public void setup() {
  size(800, 600);
  maFonte= loadFont("Helvetica-50.vlw");
  maFonte2= loadFont("ArialRoundedMTBold-48.vlw");
  smooth();
  stroke(160);
  textAlign(LEFT, TOP);
  textFont(maFonte, 16);
  fill(0.0f, 0.0f, 0.0f);
  // A vertical spectrum stacks bands along the height, a horizontal one along the width.
  if (FlagSpectreVertical==true) { 
    colmax = height;
  }
  else { 
    colmax = width;
  } 

  RG.init(this);
  smooth();

  MaFontOutline40 = new RFont ("arial.ttf", 40, CENTER); 
  MaFontOutline60 = new RFont ("arial.ttf", 60, CENTER); 
  MaFontOutline80 = new RFont ("arial.ttf", 80, CENTER); 

  Tete=0;
  BackGroundImage=loadImage(NomFichierBackGround);
  BackGroundImage1=loadImage("BackGround1.jpg"); 
  BackGroundImage2=loadImage("BackGround2.jpg"); 
  BackGroundImage3=loadImage("BackGround3.jpg"); 
  BackGroundImage4=loadImage("BackGround4.jpg"); 


  if (FlagSpectreVertical==true) { 
    LimitTextSpectre=width-200;
  }
  else { 
    LimitTextSpectre=height-100;
  } 

  // The three layers are added in this order, and AppletLayers paints them over the applet through
  // paint().
  layers = new AppletLayers(this);
  layers.addLayer(new PitchLayer(this));
  layers.addLayer(new PitchTextLayer(this));
  layers.addLayer(new IntensityLayer(this));
}

/**
 * Before setup() creates the layers, painting falls back to the plain applet.
 */
@Override
public void paint(Graphics g)
{
  if(layers!=null)
    layers.paint(this);
  else
    super.paint(g);
}

public void draw() {

  // Tete 0 means no voice is chosen, so only the start screen is drawn.
  if (Tete==0) {
    Initialisation=false;
    Lancement();
  } 
// Fin de mon lancement

  else { // cest parti pour louverture dun fichier
    // One-time load after a click; Initialisation stays true until the voice ends or is quit.
    if (Initialisation==false) {

      Probleme=false;

      // Tete 1 to 20 picks a folder base name; any other value leaves Nom empty.
      Nom="";
      if (Tete==1) {
        Nom="1jeunessechalette2_Y";
      }
      else if (Tete==2) {
        Nom="2thomas_gendarme_auxiliaire_X";
      }
      else if (Tete==3) {
        Nom="3missmontargis_Y";
      }
      else if (Tete==4) {
        Nom="4DenXiaoPing_X";
      }
      else if (Tete==5) {
        Nom="5sebastien_petrole_vin_X";
      }
      else if (Tete==6) {
        Nom="6FAP_Brian_X";
      }
      else if (Tete==7) {
        Nom="7lesmaries_mr_Y";
      }
      else if (Tete==8) {
        Nom="8mmeprieux_X";
      }
      else if (Tete==9) {
        Nom="9millesourires_X";
      }
      else if (Tete==10) {
        Nom="10mllecentreafrik_Y";
      }
      else if (Tete==11) {
        Nom="11lesmaries_mme_X";
      }
      else if (Tete==12) {
        Nom="12domoafrica_X";
      }
      else if (Tete==13) {
        Nom="13missmilsaveur_Y";
      }
      else if (Tete==14) {
        Nom="14jouineau_sport_X";
      }
      else if (Tete==15) {
        Nom="15jeunessechalette1_X";
      }
      else if (Tete==16) {
        Nom="16rondatipica_X";
      }
      else if (Tete==17) {
        Nom="17fatidiop_Y";
      }
      else if (Tete==18) {
        Nom="18ama_pergamano_Y";
      }
      else if (Tete==19) {
        Nom="19FAP_darfour_Y";
      }
      else if (Tete==20) {
        Nom="20apageh_X";
      }

      // The path is joined with "/" rather than Separateur.
      Nom="../20voix/"+Nom+"/"+Nom;
      NomFichierXML=Nom+".xml";
      println("NomFichierXML = "+NomFichierXML);

      // A null from loadStrings is the existence test for every file, the mp3 included; a missing
      // file sets Probleme but the later checks still run.
      if (loadStrings(NomFichierXML) == null) {
        println("Le fichier "+NomFichierXML+" n'existe pas");
        Probleme=true;
      } 
      else {
        xml1 = new XMLElement(this, NomFichierXML);

        NombreDeChild1=xml1.getChildCount();
        kid1Data=xml1.getChildren();
        // Expects the root to have at least one child and that child at least two.
        s1  = kid1Data[0].getName();
        kidkid1Data = kid1Data[0].getChildren(); 
        s2  = kidkid1Data[1].getName();

        println("Ouverture de: " + NomFichierXML);

        NomFichierPitch=Nom+"_Pitch.txt";
        if (loadStrings(NomFichierPitch) == null) {
          println("Le fichier "+NomFichierPitch+" n'existe pas");
          Probleme=true;
        } 
        else {  
          LignesPitch = loadStrings(NomFichierPitch);
          println("Ouverture de: " + NomFichierPitch+"  "+LignesPitch.length+" lignes");
        }

        NomFichierIntensity=Nom+"_Intensity.txt";
        if (loadStrings(NomFichierIntensity) == null) {
          println("Le fichier "+NomFichierIntensity+" n'existe pas");
          Probleme=true;
        } 
        else {  
          LignesIntensity = loadStrings(NomFichierIntensity);
          println("Ouverture de: " + NomFichierIntensity+"  "+LignesIntensity.length+" lignes");
        }

        NomFichierAudio=Nom+".mp3";
        if (loadStrings(NomFichierAudio) == null) {
          println("Le fichier "+NomFichierAudio+" n'existe pas");
          Probleme=true;
        } 
        else {  
          println("Ouverture de: " + NomFichierAudio);
          // Minim is created once and reused for every later voice.
          if (minim==null) minim = new Minim(this);
          MonPlayer = minim.loadFile(NomFichierAudio, 1024);
        }
      }

      if (Probleme==false) {
      
        TempsPause=millis();
      
        MonPlayer.play();

        // The duration is read from the first column of the last row, e.g. a last line "12.5
        // 63.2" gives 12.5 s; the intensity value read next replaces the pitch value.
        LignePitch = parseFloat( split(LignesPitch[LignesPitch.length-1], "   ") );
        DureeFichier=LignePitch[0]; 
        println("Duree "+NomFichierPitch+" = "+DureeFichier+" sec");

// la duree retenue est celle de l'intensity
        LigneIntensity = parseFloat( split(LignesIntensity[LignesIntensity.length-1], "   ") );
        DureeFichier=LigneIntensity[0]; 
        println("Duree "+NomFichierIntensity+" = "+DureeFichier+" sec");

        // FFT sized to the player's buffer of 1024 samples and its sample rate, with a Hamming
        // window.
        Mafft = new FFT( MonPlayer.bufferSize(), MonPlayer.sampleRate() );
        Mafft.window(FFT.HAMMING);

        // Debut() closes the player started above and reloads it, so playback restarts with temps
        // at 0.
        Debut();
        
        Initialisation=true;
        
        TrameCompteZero=frameCount;
        
      }
      else {  // Probleme
        // Returning Tete to 0 shows the start screen again on the next frame.
        Tete=0; 
        Initialisation=false;
      }
    }

// chaque img
    if (Initialisation) {

      // While paused, the time stays at the moment the pause began.
      temps=(Pause ? TempsDebutPause : millis())-TempsPause;

      Mafft.forward( MonPlayer.mix );

      if (FlagSpectreEntier) { 
        if (FlagSpectreVertical) { 
          // temps is still in milliseconds here: with width 800, temps 30000 and a 60 s file,
          // XSpectre = 800*30000/60/1000 = 400.
          XSpectre=parseInt(width*temps/DureeFichier/1000.0f);
        }
        else { 
          XSpectre=parseInt(height*temps/DureeFichier/1000.0f);
        }
      } 
      else { 
        XSpectre=col;
      }

      // With a vertical spectrum on a 600-pixel height, 300 bands are drawn from the bottom up,
      // two pixels each.
      for (int i = 0; i < colmax / 2; i++) {

// taille du spectre
        Gris = (int)Math.round( Math.max( 0, 120*Math.log10( 100*Mafft.getBand(i) ) ) );
        if (Gris>255) Gris=255;

        stroke(Gris);

        if (FlagSpectreVertical==true) { 
          point(XSpectre, height-2*i-1);
          point(XSpectre, height-2*i-2);
        }
        else { 
          point(2*i, height-XSpectre);
          point(2*i+1, height-XSpectre);
        }      }

      // col wraps to 0 at colmax so the frame-driven column restarts at the left.
      col++;
      if (col == colmax) {
        col = 0;
      }

      // AdjustBlurSpectrum works as a modulus, so it must not be 0.
      if (frameCount%AdjustBlurSpectrum==0) filter(BLUR,0.572f);
      
      // From here on, and in the layers, temps is in seconds.
      temps/=1000.0f;

// gestion des backgrounds
      if (temps>TempsBackGround4) {
        if (!(BGI==4)) { 
          background(BackGroundImage4);
          BGI=4;
        }
      }
      else {
        if (temps>TempsBackGround3) {
          if (!(BGI==3)) { 
            background(BackGroundImage3);
            BGI=3;
          }
        }
        else {
          if (temps>TempsBackGround2) {
            if (!(BGI==2)) { 
              background(BackGroundImage2);
              BGI=2;
            }
          }
          else {
            if (temps>TempsBackGround1) {
              if (!(BGI==1)) { 
                background(BackGroundImage1);
                BGI=1;
              }
            }
          }
        }
      }

        // Fini() ends the voice, but the rest of this frame still runs because Initialisation was
        // already tested.
        if (temps>DureeFichier) Fini();


// affiche le texte de la couche CoucheSpectre

        NombreDeChild2=kidkid1Data[CoucheSpectre].getChildCount();
        if (IndexXMLSpectre<NombreDeChild2) {

          kid1= kidkid1Data[CoucheSpectre].getChild(IndexXMLSpectre);
          xmin=kid1.getFloat("xmin");
          xmax=kid1.getFloat("xmax");
          Content1=kid1.getContent();

          if (Content1==null) {      // element XML vide
            IndexXMLSpectre++;
          } 
          else {
            if (Content1.equals("_")) {
              IndexXMLSpectre++;
            }
            else {
              if ((temps>(xmin+xmax)/2)&&(!Pause)) {

                // Word size is a third of the current pitch.
                textFont(maFonte,PitchActuel/3);
                stroke(0); 
                IndexXMLSpectre++;
         
// COLONNE
                 colFixe=XSpectre;   
                 
                // Grey level derived from the scaled intensity through YIntensity.
                fill(255-YIntensity(LigneIntensity[1]*3));
              
                // Processing resets the transform at each draw(), so these translations last only
                // for this frame.
                if (colFixe>LimitTextSpectre) {
                  if (FlagSpectreVertical==true) { 
                    translate(colFixe-55, 278+YIntensity(LigneIntensity[1]*3.3f));
                  }
                  else { 
                    translate(578+YIntensity(LigneIntensity[1]*5), height-colFixe+50);
                  }
                }
                else {
                  if (FlagSpectreVertical==true) { 
                    translate(colFixe+55, 278+YIntensity(LigneIntensity[1]*3.3f));
                  }
                  else { 
                    translate(578+YIntensity(LigneIntensity[1]*5), height-colFixe+10+random(-50,50));
                  }
                }
                
                if (PitchActuel<100) {
                    MaFontOutline40.draw(Content1);
                }
                else 
                {
                    if (PitchActuel<150) {
                      MaFontOutline60.draw(Content1);
                    }
                    else {
                      MaFontOutline80.draw(Content1);
                    }
                  }   
                
              } // valide (temps>(xmin+xmax)/2)

            }  // not(Content1.equals("_"))
          }  // not(Content1==null)
        }            // (IndexXMLSpectre<NombreDeChild2) {

    }  // Initialisation
  }
} // draw()

// a afficher sur Lancement un image  avec les tetes cliquables
public void Lancement() {
  // The start screen is redrawn every frame; the ellipses are only hit-tested while the mouse is
  // pressed.
  BackGroundTrou();

  if (mousePressed) {
    for (int i=0;i<40;i=i+2) {
      ellipse(d[i], d[i+1], LargeurEllipse, HauteurEllipse);
      // Tests the bounding rectangle of each ellipse, 34 by 53 from its corner; when rectangles
      // overlap the last match wins, and a miss leaves Tete unchanged.
      if (mouseX>=d[i]&&mouseX<=d[i]+LargeurEllipse&&mouseY>=d[i+1]&&mouseY<=d[i+1]+HauteurEllipse) {
        Tete=(i/2+1);
      }
    }
    println("Tete = "+Tete);
    // Redrawing hides the chosen ellipse, since BackGroundTrou skips it.
    BackGroundTrou();
  }
}

// dessine les ellipses sur le background
public void BackGroundTrou() {
  background(BackGroundImage);
  ellipseMode(CORNER);
  noStroke();
  fill(255);
  for (int i=0;i<40;i=i+2) {
    if (Tete!=(i/2+1)) {
      ellipse(d[i], d[i+1], LargeurEllipse, HauteurEllipse);
    }
  }
}

//  traduit le pitch en coordonnee ecran
public float YPitch(float pitch) {
  // Linear map: PitchMaxi 500 gives y 100 and PitchMini 75 gives 312.5.
  return (PitchMaxi-pitch)/2+100;
}

//  traduit l'intensity en coordonnee ecran 
// par defaut l'intensity est entre 40 et  100
public float YIntensity(float intensity) {
  // Values below 40 are raised to 40, so y ranges from 592 at 40 to 412 at 100.
  if (intensity<40) intensity=40; 
  return (100-intensity)*3+412;
}

// affiche le temps
public void AfficheTemps(float T) {
  // T is in milliseconds; the box is only drawn when FlagChrono is set.
  if (FlagChrono==true) {
    float t=T/1000;
    x=728;
    fill(0);
    rect(x-3, 587, 100, 15);
    fill(255); 
    textFont(maFonte,12);             
    text(t+" sec", x, 590);
  }
}

/**
 * Moves the previous points to the left edge at the lowest values; an x of 0 also stops the
 * intensity layer from drawing a connecting segment.
 */
public void EffaceEcran() {
  xAvantPitch=0; 
  yAvantPitch=YPitch(PitchMini);
  xAvantIntensity=0;
  yAvantIntensity=YIntensity(40);
}

/**
 * Shared reset for loading, tier keys and zoom keys: zeroes the time baseline, every cursor, the
 * background index and the column, then restarts the audio.
 */
public void Debut() {
  TempsPause=millis();
  ToucheEspace=false; // la voix repart, sans pause
  Pause=false;
  IndexPitch=0;
  IndexIntensity=0;
  IndexXMLSpectre=0; 
  IndexXMLCouche4=0; 
  IndexXMLBas=0; 
  IndexXMLHaut=0; 
  EffaceEcran();   
  PlayerAudioDebut();
  BGI=0;
  col=0;
  IVertex=0;
}

/**
 * Returns to the start screen and closes the audio.
 */
public void Fini() {
  Fin=true; 
  Tete=0; 
  Initialisation=false;
  MonPlayer.close();
}

// * * K E Y B O A R D * *


// re-demarre la track audio
public void PlayerAudioDebut() {
  // Close then reload from NomFichierAudio so playback starts at 0; needs minim and MonPlayer
  // already created.
  MonPlayer.close();
  MonPlayer = minim.loadFile(NomFichierAudio, 1024);
  MonPlayer.play();
}

public void keyPressed() {
  // With no voice loaded, only the save key passes through.
  if ((!Initialisation)&&(key != 's')&&(key != 'S')) return; // pas de voix en cours
  if (key == ' ') {
    // Toggles pause; on resume the baseline moves by the pause length, e.g. a pause from 10000 to
    // 13000 ms adds 3000.
    ToucheEspace=!ToucheEspace;
    Pause=ToucheEspace;
    if (Pause) {
      MonPlayer.pause();
      TempsDebutPause=millis();
    } 
    else {
      MonPlayer.play();
      TempsPause=TempsPause+millis()-TempsDebutPause;
    }
  } 
  else if ((key == 'p')||(key == 'P')) {
    // Each tier key sets the spectrum word tier and restarts the voice from the start.
    CoucheSpectre=0; // couche pitch
    Debut();
    } 
    else if ((key == 'y')||(key == 'Y')) {
      CoucheSpectre=1; // couche schema
      Debut();
      } 
      else if ((key == 'm')||(key == 'M')) {
        CoucheSpectre=2; // couche schema4
        Debut();
        } 
        else if ((key == 'h')||(key == 'H')) {
          CoucheSpectre=3; // couche fraction
          Debut();
          } 
          else if ((key == 'o')||(key == 'O')) {
            CoucheSpectre=4; // couche activation
            Debut();
          } 
          else if ((key == 'q')||(key == 'Q')) {
            // Back to the start screen without calling Fini().
            Tete=0; 
            Initialisation=false;
            MonPlayer.close();
          } 
          else if ((key == 's')||(key == 'S')) {      // sauvegarde de l'image
            // The ## in the file name is replaced with the frame number.
            saveFrame(timestamp()+"_##.png");
          }
          else if ((keyPressed == true)&&(key==CODED)){
            if (keyCode == LEFT) {
              FacteurX/=2;
              Debut();
            } 
            else if (keyCode == RIGHT) {
              FacteurX*=2;
              Debut();
            }
          }
        }

        // The following function returns a "nice" string depending on the date.
        // Useful for saving unique files.
        public String timestamp() {
          Calendar now = Calendar.getInstance();
          println("Frame saved");
          // Two-digit year, month, day, then hour, minute and second, e.g. 240315_142530.
          return String.format("%1$ty%1$tm%1$td_%1$tH%1$tM%1$tS", now);
        } 

        @Override
        public void stop() {

          // Close the player before stopping Minim.
          if (MonPlayer!=null) MonPlayer.close();
          if (minim!=null) minim.stop();

          super.stop();
        }

        /**
         * Reads at most one intensity row per frame, draws an optional segment and text, and blurs
         * the layer periodically.
         */
        class IntensityLayer extends Layer
        {
          IntensityLayer(PApplet parent)
          {
           super(parent);
           }

          public void setup()
          {

            smooth();
            noStroke();

            }

public void draw()
            {
              
              if (Initialisation) { 

// ---- AFFICHE LINTENSITY ----

                if (IndexIntensity<LignesIntensity.length) {
                  
                LigneIntensity = PApplet.parseFloat( split(LignesIntensity[IndexIntensity], "   ") );
                
                // Rows with no numeric time, such as headers, are skipped; the comparison below is
                // false for NaN.
                if (Float.isNaN(LigneIntensity[0])) IndexIntensity++;
                if (temps>LigneIntensity[0]) {
                  if (!Pause) {
                    // With FacteurX 16, width 800, t 3 s and a 60 s file, x = 16*800*3/60 = 640.
                    xApresIntensity = FacteurX*TDM5.this.width*LigneIntensity[0]/DureeFichier;
                    // A wrap clears the start points, except within the last 10 rows.
                    if ((xAvantIntensity%TDM5.this.width)>(xApresIntensity%TDM5.this.width)) {
                      if (IndexIntensity<LignesIntensity.length-10) {
                        EffaceEcran();
                        // The layer is cleared only when blur is off; with blur the old drawing
                        // fades instead.
                        if (!FlagBlurIntensity) background(0.0f, 0.0f, 0.0f, 0.0f);
                      } // (IndexIntensity<LignesIntensity.length-10)
                    } // ((xAvantIntensity%width)>(xApresIntensity%width))
                    // An undefined intensity moves x forward without drawing.
                    if (Float.isNaN(LigneIntensity[1])) {
                      IndexIntensity++;
                      xAvantIntensity = xApresIntensity;
                    } // Float.isNaN(LigneIntensity[1])
                    else {
                      yApresIntensity = YIntensity(LigneIntensity[1]);
                      if (xAvantIntensity>0) { 
                        if (FlagLigneBas==true) {
                          strokeWeight(EpaisseurCourbe);
                          stroke(255, 255, 255);
                          line(xAvantIntensity%TDM5.this.width, yAvantIntensity, xApresIntensity%TDM5.this.width, yApresIntensity);
                        }
                      } // (xAvantIntensity>0)
                      xAvantIntensity=xApresIntensity;
                      yAvantIntensity=yApresIntensity;
                      Trace=true;
                      // After each drawn row five rows are skipped, thinning the data.
                      IndexIntensity+=5;  // saute des lignes
                    } // (not(Float.isNaN(LigneIntensity[1])))
                  } // (not(Pause))
                } // (temps>LigneIntensity[0])
                } 
                else {
                  Fin=true;
                }

// -- ici affiche le texte de la couche du bas (intensity)

                NombreDeChild2=kidkid1Data[CoucheBas].getChildCount();
                
                // Same midpoint rule as the spectrum words, applied to tier CoucheBas.
                if (IndexXMLBas<NombreDeChild2) {
                
                kid1= kidkid1Data[CoucheBas].getChild(IndexXMLBas);
                xmin=kid1.getFloat("xmin");
                xmax=kid1.getFloat("xmax");
                Content1=kid1.getContent();
                
                if (Content1==null) {      // element XML vide
                  IndexXMLBas++;
                } 
                else {
                  if (Content1.equals("_")) {
                    IndexXMLBas++;
                  }
                  else {
                 
                    if ((temps>(xmin+xmax)/2)&&(!Pause)) {

                      if (FlagTexteBas) {
                        
                        fill(255);
                        // Text size is the intensity minus 40, e.g. 70 gives 30.
                        textFont(maFonte,LigneIntensity[1]-40);
                        text(Content1, xApresIntensity%TDM5.this.width, YIntensity(LigneIntensity[1])-20);
                      
                      }
                      
                      IndexXMLBas++;
                      
 
                    } // valide (temps>(xmin+xmax)/2)

                  } // not(Content1.equals("_"))
                } // not(Content1==null)
                } // (IndexXMLBas<NombreDeChild2) {


                if ((TDM5.this.frameCount%AdjustBlurIntensity==0)&&(FlagBlurIntensity)) filter(BLUR,0.572f);


                // Clears the layer once the file duration is passed.
                if (temps>DureeFichier) {
                  Fin=true; 
                  background(0.0f, 0.0f, 0.0f, 0.0f);
                }

              } // (Initialisation)
            } // draw

          } // intensity        

  /**
   * Draws a short curve through the last formResolution pitch points; each point rises over time
   * and its x follows a counter rather than the file time.
   */
  class PitchLayer extends Layer {
    PitchLayer(PApplet parent) {
      super(parent);
    }

    public void setup() {

      smooth();
      noStroke();
    }

    public void draw() {
      if (Initialisation) {

        // ---- AFFICHE LE PITCH ----

        if (IndexPitch<LignesPitch.length) {

          // One row per frame, split into time and pitch.
          LignePitch = PApplet.parseFloat( split(LignesPitch[IndexPitch], "   ") );

          if (Float.isNaN(LignePitch[0])) IndexPitch++;
          if ((temps>LignePitch[0])&&(!Pause)) {
            xApresPitch = FacteurX*TDM5.this.width*LignePitch[0]/DureeFichier;
            // x steps by width/100 using integer division: 800/100 gives 8 pixels, and the counter
            // wraps after 100.
            if (IVertex>100) IVertex=0;
            XVertex[formResolution-1]=TDM5.this.width/100*IVertex;
            if (((xAvantPitch%TDM5.this.width)>(xApresPitch%TDM5.this.width))&&(IndexPitch<LignesPitch.length-10)) {
              EffaceEcran();
            }
            // An undefined pitch resets PitchActuel and leaves the ring's last point unchanged.
            if (Float.isNaN(LignePitch[1])) {
              PitchActuel=PitchMini;
              IndexPitch++;
              Trace=false;
              xAvantPitch=xApresPitch;
            } // Float.isNaN(LignePitch[1])
            else {
              PitchActuel=LignePitch[1];
              yApresPitch=YPitch(PitchActuel);
              // le point monte au fil des images
              YVertex[formResolution-1]=yApresPitch-(TDM5.this.frameCount-TrameCompteZero)/6+280;
              IVertex++;
              if ((Trace)&&(xAvantPitch%TDM5.this.width>0)&&(FlagLigneHaut)) {
                smooth();
                noStroke();
                fill(255);
              }
              xAvantPitch=xApresPitch;
              yAvantPitch=yApresPitch;
              Trace=true;
              IndexPitch++;
            } // (not(Float.isNaN(LignePitch[1])))
          } // (temps>LignePitch[0])

          // courbe passant par les derniers points
          smooth();
          // Only points whose x exceeds the previous one are added, so the counter's wrap breaks
          // the curve instead of crossing the screen.
          stroke(255, 255);
          strokeWeight(1);
          noFill();
          beginShape();
          curveVertex(XVertex[0], YVertex[0]);
          for (int i=1;i<formResolution;i++) {
            if (XVertex[i]>XVertex[i-1]) {
              curveVertex(XVertex[i], YVertex[i]);
            }
          }
          endShape();

          // decale les points d'un cran
          for (int i=0;i<formResolution-1;i++) {
            // Shifts the ring by one, dropping the oldest point so the next frame fills the last
            // slot.
            XVertex[i]=XVertex[i+1];
            YVertex[i]=YVertex[i+1];
          }
        }
        else {
          Fin=true;
        }

        // The layer is also cleared when the start screen is back.
        if ((temps>DureeFichier)||(Tete==0)) {
          Fin=true; 
          background(0.0f, 0.0f, 0.0f, 0.0f);
        }
      } // (Initialisation)
      else {
        // With no voice loaded, the layer stays transparent over the start screen.
        background(0.0f, 0.0f, 0.0f, 0.0f);
      }// (not Initialisation)
    }

  }
          
  /**
   * Shows words of tier CoucheHaut at the newest pitch point, one word at a time.
   */
  class PitchTextLayer extends Layer {
    PitchTextLayer(PApplet parent) {
      super(parent);
    }

    public void setup() {

      smooth();
      noStroke();
    }

    public void draw() {
      if (Initialisation) {

        // --------------------------
        // ------ COUCHE TEXTE ------
        // --------------------------

        // -- ici affiche le texte de la couche du haut (pitch)

        NombreDeChild2=kidkid1Data[CoucheHaut].getChildCount();  // CoucheHaut=0 Couche pitch
        
        // Same midpoint rule as the other tiers, with its own cursor IndexXMLHaut.
        if (IndexXMLHaut<NombreDeChild2) {
        
        kid1= kidkid1Data[CoucheHaut].getChild(IndexXMLHaut);
        xmin=kid1.getFloat("xmin");
        xmax=kid1.getFloat("xmax");
        Content1=kid1.getContent();
        
        if (Content1==null) {      // element XML vide
          IndexXMLHaut++;
        } 
        else {
          if (Content1.equals("_")) {
            IndexXMLHaut++;
          }
          else {
            if ((temps>(xmin+xmax)/2)&&(!Pause)) {

              if (FlagTexteHaut) {
              
                // Clearing the layer first means only the latest word stays visible.
                background(0.0f, 0.0f, 0.0f, 0.0f);
              
                fill(255);
                textFont(maFonte2,22);
                smooth();
                // The word follows the newest point of PitchLayer's ring.
                text(Content1, XVertex[formResolution-1], YVertex[formResolution-1]);
              
              }
              
              IndexXMLHaut++;
              colFixe=col;
 
            } // valide (temps>(xmin+xmax)/2)

          } // not(Content1.equals("_"))
        } // not(Content1==null)
        } // (IndexXMLHaut<NombreDeChild2) {

        // FIN DE LA COUCHE PITCH

        if (temps>DureeFichier) {
          Fin=true; 
          background(0.0f, 0.0f, 0.0f, 0.0f);
        }
      } // (Initialisation)
      else {
        background(0.0f, 0.0f, 0.0f, 0.0f);
      }// (not Initialisation)
    }

  }
  
        public static void main(String args[]) {
          // Starts this class as a Processing sketch with a fixed window background colour.
          PApplet.main(new String[] { "--bgcolor=#D4D0C8", "TDM5" });
        }
}
