/*
 * A Processing applet that plays one of twenty recorded voices and draws it as a spectrogram with
 * text from the voice's XML file placed on it. A start screen shows twenty white ellipses on a
 * background image, and clicking one sets Tete. The next draw then loads that voice's .xml,
 * _Pitch.txt, _Intensity.txt and .mp3 files and starts playback. From then on draw computes the
 * elapsed time into temps and paints one spectrum row per frame. Three inner layers registered
 * with AppletLayers read temps, Pause and the shared read indices to plot pitch points, intensity
 * marks and XML words. Keys pause, switch the spectrum's XML tier, zoom, quit or save a frame.
 */
import com.nootropic.processing.layers.AppletLayers;
import com.nootropic.processing.layers.Layer;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import java.awt.Graphics;
import java.util.Calendar;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.xml.XMLElement;

// TDM2
//
//  Lit pour chaque voix: -un fichier son .mp3
//                        -un fichier pitch _Pitch.txt
//                        -un fichier intensite _Intensity.txt
//                        -un fichier de choix du texte .xml
//
// Chaque niveau de texte correspond a une couche du fichier xml


public class TDM2 extends PApplet
{
  PFont maFonte;
  PFont maFonte1;
  PFont maFonte2;
  PFont maFonte3;
  
  
  
  PImage BackGroundImage;
  PImage BackGroundImage1;
  PImage BackGroundImage2;
  PImage BackGroundImage3;
  PImage BackGroundImage4;
  
  
  /**
   * Scales the time-to-x mapping in the layers; the left and right arrow keys halve or double it
   * and restart the voice.
   */
  float FacteurX=16.f;  // facteur de grossissement
  
  //***************** Parametres des injections d'infos (xml) *******************
  int CoucheSpectre=2; // couche xml affichee avec le spectre
  /**
   * Indices into kidkid1Data, the tiers under the XML root's first child; the keys p, y, m, h and
   * o set CoucheSpectre to 0 through 4.
   */
  int CoucheHaut=1; // couche xml affichee avec le pitch
  int CoucheBas=0; // couche xml affichee avec l'intensite
  boolean FlagLigneHaut=true;   // true pour afficher la ligne
  boolean FlagTexteHaut=true;    // true pour afficher le texte
  boolean FlagLigneBas=false;
  boolean FlagTexteBas=true;
  
  //**************** Parametres generaux du spectre *****************************
  int PitchMini=75;
  /**
   * With PitchMaxi 500, YPitch maps pitch 75 to 312.5 and pitch 500 to 100.
   */
  int PitchMaxi=500;
  int EpaisseurCourbe=2;
  
  int AdjustBlurSpectrum=5;  // flou toutes les AdjustBlurSpectrum images
  int AdjustBlurTextSpectrum=5;
  /**
   * When false, the spectrum row comes from the wrapping counter col instead of elapsed time.
   */
  boolean FlagSpectreEntier=true;  //true: position du spectre proportionnelle au temps ecoule
  boolean FlagBlurPitch=true;  //true=Flou des lignes de PitchCurve
  int AdjustBlurPitch=4;  // flou toutes les AdjustBlurPitch images
  boolean FlagBlurIntensity=true; // true= trainees (intensity)
  int AdjustBlurIntensity=8;
  
  //**************** Fonds selon le temps ecoule (en sec) ************************
  String NomFichierBackGround="trousdememoire.jpg";
  /**
   * Thresholds in seconds, checked from the largest down in draw to pick the background image.
   */
  int TempsBackGround1=15;
  int TempsBackGround2=30;
  int TempsBackGround3=45;
  int TempsBackGround4=400;
  
    //****************************************************************************
  
  String NomFichierAudio;
  String NomFichierPitch;
  String NomFichierIntensity;
  String NomFichierXML;
  String Nom;
  /**
   * Last readable pitch, reset to PitchMini on an undefined value; it sets font sizes and colours
   * in draw and PitchTextLayer.
   */
  float PitchActuel=PitchMini;
  
  String[] LignesPitch;
  String[] LignesIntensity;
  /**
   * Next line to read in each text file; each layer advances its own index as time passes, and
   * Debut resets both.
   */
  int IndexPitch=0;
  int IndexIntensity=0;
  
  /**
   * Previous and current plot positions, so each mark is drawn at the previous point once the next
   * one is known.
   */
  float xAvantPitch, xApresPitch, yAvantPitch, yApresPitch;
  float xAvantIntensity, xApresIntensity, yAvantIntensity, yApresIntensity;
  int LigneText, x;
  
  AudioPlayer MonPlayer;  
  Minim minim;
  
  
  /**
   * Holds milliseconds at the start of draw's main branch and seconds after it is divided by 1000,
   * which is the unit the layers compare against.
   */
  float temps;              
  float DureeFichier;
  
  /**
   * Set when any of the four voice files is missing; draw then returns to the start screen.
   */
  boolean Probleme=false;
  
  boolean Fin=false;
  boolean ToucheEspace=false;
  boolean Pause=false;
  
  /**
   * False after an undefined pitch, so PitchLayer skips the next point.
   */
  boolean Trace=false;
  
  float[] LignePitch;
  float[] LigneIntensity;
  
  /**
   * Time base of playback in milliseconds; resuming from a pause adds the pause length so temps
   * does not jump.
   */
  float TempsPause;
  float TempsDebutPause=0;
  
// GESTION DU XML************************************************
  XMLElement xml1;
  XMLElement kid1;
  XMLElement kid2;
  
  XMLElement[] kid1Data;
  XMLElement[] kidkid1Data;
  int NombreDeChild1;
  int NombreDeChild2 ; 
  /**
   * Next entry to show in each XML tier; each tier is read in order, one entry per frame at most.
   */
  int IndexXMLSpectre=0;
  int IndexXMLCouche4=0;
  int IndexXMLHaut=0;
  int IndexXMLBas=0;
  float xmin;
  float xmax;
  String s1,s2;
  String Content1,Content2;

// FIN GESTION DU XML*****************************************

// GESTION SPECTRE********************************************

  int colmax, colFixe, rowmax;
  FFT Mafft;
  
  int col=0;
  int Gris;
  int XSpectre;
  
  /**
   * Selected voice, 0 on the start screen and 1 to 20 once an ellipse is clicked.
   */
  int Tete=0;
  int LargeurEllipse=34;
  int HauteurEllipse=53;

  /**
   * Twenty x,y pairs giving the top-left corner of each ellipse (ellipseMode CORNER); pair i/2
   * selects voice i/2+1.
   */
  int [] d={46,250,58,78,137,19,134,146,209,213,206,82,335,88,294,218,330,301,378,231,376,112,459,66,
  475,193,555,90,554,220,601,30,646,98,652,250,722,78,713,229 };
  /**
   * True once the selected voice's files are loaded; draw and every layer test it before using the
   * loaded data.
   */
  boolean Initialisation=false;  
  
  /**
   * Number of the background image last painted, so each threshold image is painted once rather
   * than every frame.
   */
  int BGI=0;

  AppletLayers layers;

  /**
   * Loads the fonts and images from the sketch's data, and registers the three layers that
   * AppletLayers paints over the main canvas.
   */
  public void setup()
  {
    size(800, 600);
    maFonte=loadFont("Helvetica-50.vlw");      
    maFonte1=loadFont("ACaslonPro-Semibold-48.vlw"); 
    maFonte2=loadFont("AmericanTypewriter-48.vlw");       
    maFonte3=loadFont("AmericanTypewriter-CondensedBold-48.vlw");       

    smooth();
    stroke(160);
    textAlign(LEFT, TOP);
    textFont(maFonte, 16);   // 16=taille
    fill(0, 0, 0);
    colmax = width;
    rowmax = height;
    Tete=0;
    BackGroundImage=loadImage(NomFichierBackGround);
    BackGroundImage1=loadImage("BackGround1.jpg");
    BackGroundImage2=loadImage("BackGround2.jpg");
    BackGroundImage3=loadImage("BackGround3.jpg");
    BackGroundImage4=loadImage("BackGround4.jpg");

    layers = new AppletLayers(this);
    layers.addLayer(new PitchLayer(this));
    layers.addLayer(new PitchTextLayer(this));
    layers.addLayer(new IntensityLayer(this));
  }

  @Override
	public void paint(Graphics g) {
		if (layers != null)
			layers.paint(this);
		else
			super.paint(g);
	}

  /**
   * Runs as a small state machine: start screen while Tete is 0, a one-time file load when a voice
   * is chosen, then the playback loop each frame.
   */
  public void draw()
  {
    if (Tete==0) {
      Initialisation=false;
      Lancement();  
    }
    else {
      if (Initialisation==false) {

        Nom="";
        Probleme=false;

        if (Tete==1) { Nom="1jeunessechalette2_Y";}
		else if (Tete==2) { Nom="2thomas_gendarme_auxiliaire_X";}
	       else if (Tete==3) { Nom="3missmontargis_Y";}
	       else if (Tete==4) { Nom="4DenXiaoPing_X";}
	       else if (Tete==5) { Nom="5sebastien_petrole_vin_X";}
	       else if (Tete==6) { Nom="6FAP_Brian_X";}
	       else if (Tete==7) { Nom="7lesmaries_mr_Y";}
	       else if (Tete==8) { Nom="8mmeprieux_X";}
	       else if (Tete==9) { Nom="9millesourires_X";}
	       else if (Tete==10) { Nom="10mllecentreafrik_Y";}
	       else if (Tete==11) { Nom="11lesmaries_mme_X";}
	       else if (Tete==12) { Nom="12domoafrica_X";}
	       else if (Tete==13) { Nom="13missmilsaveur_Y";}
	       else if (Tete==14) { Nom="14jouineau_sport_X";}
	       else if (Tete==15) { Nom="15jeunessechalette1_X";}
	       else if (Tete==16) { Nom="16rondatipica_X";}
	       else if (Tete==17) { Nom="17fatidiop_Y";}
	       else if (Tete==18) { Nom="18ama_pergamano_Y";}
	       else if (Tete==19) { Nom="19FAP_darfour_Y";}
  	       else if (Tete==20) { Nom="20apageh_X";}



        // Tete 3, for example, gives ../20voix/3missmontargis_Y/3missmontargis_Y, and the four
        // file names add their suffixes to it.
        Nom="../20voix/"+Nom+"/"+Nom;

        NomFichierXML=Nom+".xml";     
        println("NomFichierXML = "+NomFichierXML);
        // loadStrings returns null for a missing file, so it doubles as an existence check here
        // and for the mp3 below.
        if (loadStrings(NomFichierXML)== null) {
          println("Le fichier "+NomFichierXML+" n'existe pas");
          Probleme=true;
        }
        else {
          // gestion du XML
          xml1=new XMLElement(this, NomFichierXML);   
          NombreDeChild1=xml1.getChildCount();
          kid1Data=xml1.getChildren();
          s1=kid1Data[0].getName();

            // Index 1 of this child list must exist, as must every tier index the keys and Couche
            // fields can select.
            kidkid1Data=kid1Data[0].getChildren(); 
            s2=kidkid1Data[1].getName();
         println("Ouverture de: "+NomFichierXML);

          NomFichierPitch=Nom+"_Pitch"+".txt";
          if (loadStrings(NomFichierPitch)== null) {
            println("Le fichier "+NomFichierPitch+" n'existe pas");
            Probleme=true;
          }
          else
          {
            LignesPitch=loadStrings(NomFichierPitch);
            println("Ouverture de: "+NomFichierPitch+"  "+LignesPitch.length+" lignes");
          }
          NomFichierIntensity=Nom+"_Intensity"+".txt";
          if (loadStrings(NomFichierIntensity)== null) {
            println("Le fichier "+NomFichierIntensity+" n'existe pas");
            Probleme=true;
          }
          else
          {
            LignesIntensity=loadStrings(NomFichierIntensity);
            println("Ouverture de: "+NomFichierIntensity+"  "+LignesIntensity.length+" lignes");
          }
          NomFichierAudio=Nom+".mp3";
          if (loadStrings(NomFichierAudio)== null) {        
            println("Le fichier "+NomFichierAudio+" n'existe pas");
            Probleme=true;
          }
          else
          {
            println("Ouverture de: "+NomFichierAudio);
            if (minim==null) minim = new Minim(this);
            MonPlayer = minim.loadFile(NomFichierAudio, 1024);
          }
        }
      
      // MonPlayer and both line arrays are only used on this branch, where all files were found.
      if (Probleme==false) // tous les fichiers sont ouverts avec succes
      {
        TempsPause=millis();
        MonPlayer.play();

        // Lines are split on three spaces and column 0 is time in seconds, so the last line gives
        // the duration; the intensity file's value overwrites it below.
        LignePitch=parseFloat(split(LignesPitch[LignesPitch.length-1],"   ")); // pour avoir temps du fichier     
        DureeFichier=LignePitch[0];
        println("Duree "+NomFichierPitch+" = "+DureeFichier+" sec");

        LigneIntensity=parseFloat(split(LignesIntensity[LignesIntensity.length-1],"   ")); // pour avoir temps du fichier     
        DureeFichier=LigneIntensity[0];
        println("Duree "+NomFichierIntensity+" = "+DureeFichier+" sec");

        // The FFT size follows the player's buffer, 1024 samples as loaded.
        Mafft=new FFT(MonPlayer.bufferSize(), MonPlayer.sampleRate());
        Mafft.window(FFT.HAMMING);
        // Debut closes the player just started and reloads it, and resets the time base and every
        // read index.
        Debut();
        Initialisation=true;
        
      }
      else               // on a un probleme
      {
        // A missing file sends the next frame back to the start screen.
        Tete=0;
        Initialisation=false;
      }
    } // fin if (Initialisation==false) 


 //******************************************************************************************************
 
      if (Initialisation==true) {        // on est dans le process principal
        
        // Elapsed time stays frozen at the pause start while paused. Starting at 1000 ms, pausing
        // at 5000 and resuming at 8000 moves TempsPause to 4000, so at 9000 temps is 5000.
        temps=(Pause ? TempsDebutPause : millis())-TempsPause;    
      Mafft.forward(MonPlayer.mix);
      
      // The row rises with the fraction of the file played: height 600, 30000 ms of a 60 s file
      // gives row 300, drawn at y = 600-300.
      if (FlagSpectreEntier==true) { XSpectre=parseInt(height*temps/DureeFichier/1000.0f); }
      else XSpectre=col;

        // colmax/2 bands, each drawn two pixels wide, fill the width.
        for(int i = 0; i < colmax/2; i++)       // on fait 2 pixels par band
        {
          // Grey is 120·log10(100·band) clamped to 0..255: band 1 gives 240, band 0.01 or below
          // gives 0, and a zero band's negative infinity also becomes 0.
          Gris=(int)Math.round(Math.max(0.0, 120 * Math.log10(100f * Mafft.getBand(i))));
          if (Gris>255) Gris=255;
          stroke(Gris);
          point(2*i, height-XSpectre);
          point(2*i+1, height-XSpectre);
        }
        // col wraps at the canvas width and is only used for the row when FlagSpectreEntier is
        // false.
        col++;
        if (col == colmax) {
          col = 0;
        }

        // Blurring every fifth frame softens the rows already drawn.
        if (frameCount % AdjustBlurSpectrum == 0) {        
          filter(BLUR,0.572f);
        }
        
        temps/=1000;  // en secondes

         // Highest threshold first, so 50 s selects image 3; before 15 s the image painted at the
         // start screen stays.
         if (temps > TempsBackGround4) 
         { 
           if (BGI!=4) { background(BackGroundImage4); BGI=4; }
         } else if (temps > TempsBackGround3) 
         { 
           if (BGI!=3) { background(BackGroundImage3); BGI=3; }
         } else if (temps > TempsBackGround2) 
         { 
           if (BGI!=2) { background(BackGroundImage2); BGI=2; }
           
         } else if (temps > TempsBackGround1)
         {
           if (BGI!=1) { background(BackGroundImage1); BGI=1; }
           
         }
         
        // Fini closes the player and returns to the start screen, but the rest of this frame still
        // runs.
        if (temps>DureeFichier) Fini();
        
        // GESTION DU SPECTRE EN XML
        
        NombreDeChild2=kidkid1Data[CoucheSpectre].getChildCount();
        // An entry with no content or "_" is skipped, one per frame, without drawing.
        if (IndexXMLSpectre<NombreDeChild2)
        {
          kid1=kidkid1Data[CoucheSpectre].getChild(IndexXMLSpectre);
          xmin=kid1.getFloat("xmin");
          xmax=kid1.getFloat("xmax");
          Content1=kid1.getContent();
          if (Content1 == null) IndexXMLSpectre++;
          else
          if (Content1.equals("_")) IndexXMLSpectre++;
          else 
          {
            // A word appears once time passes the middle of its interval: xmin 2.0 and xmax 3.0
            // show it after 2.5 s.
            if ((temps>((xmin+xmax)/2)) && (Pause==false)     )    // milieu de l'intervalle atteint
            { 
              textFont(maFonte,20+PitchActuel/4);
              smooth();
              IndexXMLSpectre++;
              colFixe=XSpectre;
              // Colour uses the intensity mapped through YIntensity and the current pitch as blue;
              // with intensity 60 the x is YIntensity(300)+578 = -188+578 = 390.
              fill(YIntensity(LigneIntensity[1]*1.9f),YIntensity(LigneIntensity[1]*3),PitchActuel);
              // Rows above 500 put the word 50 pixels lower; other rows jitter it up to 40 pixels
              // either way.
              if (colFixe>500) text(Content1,YIntensity(LigneIntensity[1]*5)+578,height-colFixe+50);
              else   text(Content1,YIntensity(LigneIntensity[1]*5)+578,height-colFixe-10+random(-40,40));
            }
          } // else
        } // if (IndexXMLSpectre<NombreDeChild2) 
      }  // fin if Initialisation==true
    }
  } // fin draw

  /**
   * While the mouse is held, each ellipse's bounding box is tested; a click inside box i/2 gives
   * Tete i/2+1, and a later box wins where boxes overlap.
   */
  public void Lancement()
  {
 
    BackGroundTrou();
    if (mousePressed==true){   
 
      for (int i=0; i<40; i+=2) {      
        ellipse(d[i],d[i+1],LargeurEllipse,HauteurEllipse);
        if ( (mouseX>=d[i])&&(mouseX<=(d[i]+LargeurEllipse))&&(mouseY>=d[i+1])&&(mouseY<=(d[i+1]+HauteurEllipse)) ) {
          Tete=i/2+1;
        }
      }
      println("Tete = "+Tete);
      BackGroundTrou();      
    }
  } // fin Lancement  

  /**
   * Repaints the start screen and leaves out the ellipse of the selected voice.
   */
  public void BackGroundTrou()
  {
    background(BackGroundImage);
    ellipseMode(CORNER);
    noStroke();
    fill(255);
    for (int i=0; i<40; i+=2) {      
      if (Tete!=i/2+1)  {
        ellipse(d[i],d[i+1],LargeurEllipse,HauteurEllipse);
      }
    }         
  }  
  
  /**
   * Higher pitch gives a smaller value; PitchLayer adds 400 and uses it as the screen x.
   */
  public float YPitch(float pitch)
  {
    return (PitchMaxi-pitch)/2+100;
  }
  
  /**
   * Values below 40 are raised to 40, so results stay at or below 592; intensity 70 gives 502.
   */
  public float YIntensity(float intensity)
  {
    if (intensity<40) intensity=40;
    return (100-intensity)*3+412;
  }
  
  public void AfficheTemps(float temps)
  {
    temps/=1000;
    
  }
  
  /**
   * Moves both pens back to the origin and baseline, so the next mark starts fresh without a line
   * from the old position.
   */
  public void EffaceEcran()
  {
    xAvantPitch=0;
    yAvantPitch=YPitch(PitchMini);
    xAvantIntensity=0;
    yAvantIntensity=YIntensity(40);
  }
  
  /**
   * Restarts the current voice from zero. It is called after loading and by the tier and zoom
   * keys; it resets BGI so backgrounds are chosen again.
   */
  public void Debut()
  {
    TempsPause= millis();
    ToucheEspace=false;  // la voix repart, sans pause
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
  }

  public void Fini()
  {
    Fin=true;
    Tete=0;
    Initialisation=false;
    MonPlayer.close();
  }

  /**
   * Needs minim and MonPlayer already set, which the file load in draw provides.
   */
  public void PlayerAudioDebut ()  // (Re)demarre le son a zero
  {
    MonPlayer.close();
    MonPlayer = minim.loadFile(NomFichierAudio, 1024);
    MonPlayer.play();
    
  }
 
  public void keyPressed()
  {
    // Without a loaded voice only s, the frame save, is handled.
    if ((Initialisation==false) && (key!='s') && (key!='S')) return;  // pas de voix en cours
    if (key==' ')
    {
      ToucheEspace=!ToucheEspace;
      Pause=ToucheEspace;
      if (Pause) 
      {
        MonPlayer.pause();
        TempsDebutPause= millis();
      }
      else 
      {
        MonPlayer.play();
        // Shifts the time base by the pause length so elapsed time resumes where it stopped.
        TempsPause+=(millis()-TempsDebutPause);
      }     
    } 
    else if ((key=='p' ) || (key=='P' )) {CoucheSpectre=0; Debut();}
    else if ((key=='y'  )|| (key=='Y')) {CoucheSpectre=1; Debut();}
    else if ((key=='m') || (key=='M')) {CoucheSpectre=2; Debut();} 
    else if ((key=='h') || (key=='H')) {CoucheSpectre=3; Debut();} 
    else if ((key=='o' ) || (key=='O')) {CoucheSpectre=4; Debut();} 
    else if ((key=='q' ) || (key=='Q')) {Tete=0; Initialisation=false; MonPlayer.close();} 
    else if ((key=='s') || (key=='S'))
    {
      // saveFrame replaces ## with the frame number.
      saveFrame(timestamp()+"_##.png");
    }
    
    else if (keyPressed){
      if (key == CODED) {
        if (keyCode == LEFT) 
        {
          FacteurX=FacteurX/2;
          Debut();            
        } 
        else if (keyCode == RIGHT)
        {
          FacteurX=FacteurX*2;
          Debut();            
        } 
      }
    }  
  }
  public String timestamp() {
  Calendar c = Calendar.getInstance();
  println("Frame saved");
  // Two-digit year, month and day, an underscore, then hour, minute and second.
  return String.format("%1$ty%1$tm%1$td_%1$tH%1$tM%1$tS", c);
}
  
  @Override
  public void stop()
  {
    // Either may be null if no voice was ever loaded.
    if (MonPlayer!=null) MonPlayer.close();  // avant toute voix, ni lecteur ni minim
    if (minim!=null) minim.stop();
    super.stop();
  }

//****************************************LAYERS***************************************************
    class PitchLayer extends Layer
	{
		PitchLayer(PApplet parent)
		{
			super(parent);
		}

		public void setup()
		{
			smooth();
			noStroke();
		}

		/**
		 * Handles at most one pitch line per frame, reading time from column 0 and pitch from
		 * column 1.
		 */
		public void draw()
		{
      if (Initialisation) {
      
        if (IndexPitch<LignesPitch.length)
        {
          LignePitch=parseFloat(split(LignesPitch[IndexPitch],"   "));     // decoupe la ligne en floats
          // A NaN time makes the comparison below false, so the index is only advanced past it.
          if (Float.isNaN(LignePitch[0]))     // ligne illisible
          {
            IndexPitch++;
          }
          if (temps>LignePitch[0])    {      
          if (Pause==false) 
          {
            // Half the duration with FacteurX 16 and width 800 gives x = 6400; taken modulo
            // height, time climbs the screen and wraps.
            xApresPitch=FacteurX*TDM2.this.width*LignePitch[0]/DureeFichier;
            // A drop in the wrapped position means a new pass began, so the pens reset, except
            // within the last 10 lines.
            if (((xAvantPitch % TDM2.this.height) >(xApresPitch % TDM2.this.height)) && (IndexPitch<LignesPitch.length-10))  
            {
              EffaceEcran();
            }

            // An undefined pitch lifts the pen: Trace goes false so no dot joins across the gap.
            if (Float.isNaN(LignePitch[1]))
            {
              PitchActuel=PitchMini;
              IndexPitch++;
              Trace=false;
              xAvantPitch=xApresPitch;
            }
            else
            {
              PitchActuel=LignePitch[1];
              yApresPitch=YPitch(PitchActuel);
              if ((Trace==true)&&(xAvantPitch % TDM2.this.width >0)&& (FlagLigneHaut==true))
              {
                smooth();                
                noStroke();                         
                fill(255);
                // The previous point is plotted with pitch as x offset by 400 and wrapped time as
                // height from the bottom.
                ellipse(yAvantPitch+400, TDM2.this.height-xAvantPitch % TDM2.this.height,3,3);                 
              }
              
              xAvantPitch=xApresPitch;
              yAvantPitch=yApresPitch;
              Trace=true;
              IndexPitch++;
            }
          } // fin Pause==false
          }     // fin if (temps>LignePitch[0])
        } // if (IndexPitch<LignesPitch.length)
        else Fin=true;

        if ((temps>DureeFichier)||(Tete==0)) {
          Fin=true;
          // Clears this layer to transparent once playback ends or the start screen returns.
          background(0, 0, 0, 0);       
        }
        
        
      } // if Initialisation
      else {
        background(0, 0, 0, 0);       
      }
     
		}
	}
    class PitchTextLayer extends Layer
	{
		PitchTextLayer(PApplet parent)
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

      
        // The tier shown with the pitch; its words follow the same midpoint rule as in draw.
        NombreDeChild2=kidkid1Data[CoucheHaut].getChildCount();
        if (IndexXMLHaut<NombreDeChild2)
        {
          kid1=kidkid1Data[CoucheHaut].getChild(IndexXMLHaut);
          xmin=kid1.getFloat("xmin");
          xmax=kid1.getFloat("xmax");
          Content1=kid1.getContent();
          if (Content1 == null) IndexXMLHaut++;
          else
          if (Content1.equals("_")) IndexXMLHaut++;
          else 
          {
            if ((temps>((xmin+xmax)/2)) && (Pause==false)     )    // milieu de l'intervalle atteint
            { 
              if (FlagTexteHaut==true)
              {
                fill(PitchActuel+9,PitchActuel+22,PitchActuel+78);
                textFont(maFonte3,4+PitchActuel/6);              
                smooth();                   
                // The word sits at the current pitch point with up to 50 pixels of vertical
                // jitter; its colour and size grow with pitch.
                text(Content1,yApresPitch+400,TDM2.this.height-(xApresPitch %TDM2.this.height  +TDM2.this.random(-50,50)));
              }              
              IndexXMLHaut++;
              colFixe=col;     // savoir ou l'on est
            }
          } // else
        } // if (IndexXMLHaut<NombreDeChild2) 









        // == binds tighter than &, so this blurs every AdjustBlurPitch frames only while
        // FlagBlurPitch is true.
        if (TDM2.this.frameCount % AdjustBlurPitch == 0&FlagBlurPitch) {        
          filter(BLUR,0.572f);
        }

        if ((temps>DureeFichier)) {
          Fin=true;
          background(0, 0, 0, 0);       
        }        
      } // if Initialisation
      else {
        background(0, 0, 0, 0);       
      }
     
		}
	}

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

		/**
		 * Like PitchLayer, but wraps on width, draws small rectangles and shows the CoucheBas tier
		 * under the curve.
		 */
		public void draw()
		{
      if (Initialisation) {
        
        if (IndexIntensity<LignesIntensity.length)
        {    
      
          LigneIntensity=parseFloat(split(LignesIntensity[IndexIntensity],"   "));     // decoupe la ligne en floats
          if (Float.isNaN(LigneIntensity[0]))     // ligne illisible
          {
            IndexIntensity++;
          }
            if (temps>LigneIntensity[0])    {          

              if (Pause==false) 
              {
                xApresIntensity=FacteurX*TDM2.this.width*LigneIntensity[0]/DureeFichier;
                if (((xAvantIntensity % TDM2.this.width) >(xApresIntensity % TDM2.this.width))&&(IndexIntensity<LignesIntensity.length-10))  
                {
                  EffaceEcran();
                  // An alpha of 1 leaves the old marks almost fully visible as trails; when
                  // FlagBlurIntensity is false they are cleared.
                  background(0, 0, 0, 1);
                  if (FlagBlurIntensity==false) {background(0, 0, 0, 0);}
                }
          
                if (Float.isNaN(LigneIntensity[1]))
                {
                  IndexIntensity++;
                  xAvantIntensity=xApresIntensity;
                }
                else {
                  yApresIntensity=YIntensity(LigneIntensity[1]);
                  if (xAvantIntensity> 0&&(FlagLigneBas==true))
                  {
                    smooth();                
                    noStroke();
                    fill(255);

                     rect(xAvantIntensity % TDM2.this.width, yAvantIntensity, 5, 13);
                  }
                  xAvantIntensity=xApresIntensity;
                  yAvantIntensity=yApresIntensity;
                  Trace=true;
                  IndexIntensity+=5;
                }
              } // if (Pause==false) 
            } // if (temps>LigneIntensity[0])
        } // if (IndexIntensity<LignesIntensity.length)
        else Fin=true;
 
        NombreDeChild2=kidkid1Data[CoucheBas].getChildCount();
        if (IndexXMLBas<NombreDeChild2)
        {
          kid1=kidkid1Data[CoucheBas].getChild(IndexXMLBas);
          xmin=kid1.getFloat("xmin");   
          xmax=kid1.getFloat("xmax"); 
          Content1=kid1.getContent();
          if (Content1 == null) IndexXMLBas++;
          else
          if (Content1.equals("_")) IndexXMLBas++;
          else 
          {
            if ((temps>((xmin+xmax)/2))&& (Pause==false))    // milieu de l'intervalle atteint
            {
              if (FlagTexteBas==true)
              {
                fill(255);
                // Font size is intensity minus 40, so 70 gives 30; the word is placed 100 pixels
                // left of the current x and 15 below the curve.
                textFont(maFonte1,LigneIntensity[1]-40);
                text(Content1,0+xApresIntensity %TDM2.this.width-100,YIntensity(LigneIntensity[1])+15);
              }
              IndexXMLBas++;
            }
          }
        }

      if (TDM2.this.frameCount % AdjustBlurIntensity == 0) {        
      }

        if (temps>DureeFichier) {
          Fin=true;
          background(0, 0, 0, 0);       
        }
      } // if Initialisation
      else  {
        background(0, 0, 0, 0);       
      }
    } // FunctionDraw
  }










  
  static public void main(String args[]) 
  {
    // Launches the sketch with a window background colour argument.
    PApplet.main(new String[] { "--bgcolor=#D4D0C8", "TDM2" });
  }
}
