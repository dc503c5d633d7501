/*
 * Plays one of twenty recorded voices, chosen by clicking a head on a menu image, and draws its
 * FFT spectrum, pitch and intensity traces and timed words as the audio runs. While Tete is 0,
 * draw() shows the menu. On the first frame after a choice, draw() loads an XML word file, pitch
 * and intensity text files and an mp3 that share one path prefix, then measures elapsed time on
 * every frame. Four inner layers registered with AppletLayers read and write the sketch's fields:
 * IntensityLayer updates LigneIntensity and PitchLayer updates PitchActuel, and both are read by
 * draw() and the text layers. Debut resets every read index and rewinds the audio, and the keys
 * that change the tier or the cursor speed go through it.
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

/**
 * Processing drives setup, draw, keyPressed, paint and stop; the inner layer classes read and
 * write this object's fields directly, so they hold no data of their own.
 */
public class TDM3 extends PApplet {
	
	PFont maFonte;
	
	// ------------------------------------------------------------------
	// Réglage des paramètres

	PImage    BackGroundImage1, BackGroundImage, BackGroundImage2, BackGroundImage3, BackGroundImage4 ;
	RFont MaFontOutline40, MaFontOutline60, MaFontOutline80 ;
	float angle, jitter  ;
	float FacteurX = 16 ; // Controle la vitesse de défilement du curseur
	int CoucheSpectre = 2, CoucheHaut = 1, CoucheBas = 1 ; // Choix de couches des paroles
	boolean FlagLigneHaut=true, FlagTexteHaut=false, FlagLigneBas=true, FlagTexteBas=true ; // Affichage des lignes et du texte
	int PitchMini=75, PitchMaxi=500, EpaisseurCourbe=2 ; // limites sur le Pitch
	int AdjustBlurSpectrum=1, AdjustBlurTextSpectrum=1 ;
	boolean FlagSpectreEntier=true, FlagSpectreVertical=true ; // Spectre entier ou progressif, et sens d'affichage
	boolean FlagBlurPitch=true, FlagBlurIntensity=true ;
	int AdjustBlurPitch=4, AdjustBlurIntensity=8 ; // (Pitch et Texte Pitch confondues) et Intensité séparée
	String NomFichierBackGround = "trousdememoire.jpg" ; // Image de fond
	boolean FlagChrono = false ; // Affiche le chrono ou pas
	int TempsBackGround1 = 20, TempsBackGround2 = 40, TempsBackGround3 = 60, TempsBackGround4 = 280 ; // temps en secondes pour changer de BG

	// ------------------------------------------------------------------

	String NomFichierAudio, NomFichierPitch, NomFichierIntensity, NomFichierXML, Nom ;
	/**
	 * Starts at PitchMini so text size and outline font choice have a value before PitchLayer
	 * reads its first voiced line.
	 */
	float PitchActuel=PitchMini ;
	/**
	 * One raw line per entry, split later on three spaces into a time in seconds (column 0) and a
	 * value (column 1).
	 */
	String[] LignesPitch, LignesIntensity ;
	/**
	 * Read positions into LignesPitch and LignesIntensity, advanced by PitchLayer and
	 * IntensityLayer and reset to 0 by Debut.
	 */
	int IndexPitch=0, IndexIntensity=0 ;
	/**
	 * Previous and current cursor points; x is kept unwrapped and taken modulo width when drawn,
	 * so a drop in x % width marks a wrap.
	 */
	float xAvantPitch, xApresPitch, yAvantPitch, yApresPitch ;
	float xAvantIntensity, xApresIntensity, yAvantIntensity, yApresIntensity ;
	int LigneText, x ;
	AudioPlayer MonPlayer ;
	Minim minim ;
	float temps, DureeFichier ;
	/**
	 * Probleme flags a file that failed to load; Fin is set once time passes the duration or a
	 * data file runs out; ToucheEspace and Pause flip together on the space bar.
	 */
	boolean Probleme = false, Fin = false, ToucheEspace=false, Pause=false, Trace=false ;
	float[] LignePitch, LigneIntensity ;
	/**
	 * TempsPause is the millis() value treated as time zero; TempsDebutPause records when a pause
	 * began so that span can be added back.
	 */
	float TempsPause, TempsDebutPause = 0 ;
	XMLElement xml1, kid1, kid2 ;
	XMLElement[] kid1Data, kidkid1Data ;
	/**
	 * One XML read index per consumer: IndexXMLSpectre for draw(), IndexXMLHaut for
	 * PitchTextLayer, IndexXMLBas for IntensityTextLayer.
	 */
	int NombreDeChild1, NombreDeChild2, IndexXMLSpectre = 0, IndexXMLCouche4 = 0, IndexXMLHaut = 0, IndexXMLBas = 0 ;
	float xmin, xmax ;
	String s1, s2, Content1, Content2 ;
	/**
	 * colmax bounds both the bands drawn (colmax/2, two pixels each) and the wrap of col, which
	 * counts frames in progressive mode.
	 */
	int colmax, colFixe, col=0, Gris, XSpectre,  Tete ;
	int LargeurEllipse=34, HauteurEllipse = 53 ;
	/**
	 * Twenty (x, y) pairs, the top-left corners of the clickable head ellipses; pair k selects
	 * Tete k+1.
	 */
	int [] d = {
		  46,    250,    58,    78,    137,    19,    134,  146,    209,   213,
		 206,     82,   335,    88,    294,   218,    330,  301,    378,   231,
		 376,    112,   459,    66,    475,   193,    555,   90,    554,   220,
		 601,     30,   646,    98,    652,   250,    722,   78,    713,   229
	} ;
	/**
	 * True while a voice is loaded and playing; every layer draws only while it is set.
	 */
	boolean Initialisation = false ;
	/**
	 * Index of the background image last painted, so each change is painted once and the spectrum
	 * drawn over it builds up.
	 */
	int BGI = 0 ;
	
	String Separateur = System.getProperty("file.separator"); // le séparateur selon l'OS
	String Entete = ".." + Separateur + "20voix" + Separateur ;
	
	/**
	 * Beyond this spectrum position, words are placed on the other side of the cursor; it is 600
	 * in the 800-pixel vertical layout.
	 */
	int LimitTextSpectre ;
	
	FFT Mafft ;

	/**
	 * paint() hands drawing to this object once setup has created it.
	 */
	AppletLayers layers;

	/**
	 * RG.init has to run before the RFont outlines are built.
	 */
	public void setup() {
		// this sketch can be bigger if you want...
		size( 800, 600 );
		maFonte = loadFont("Helvetica-50.vlw");
		smooth() ;
		stroke( 160 ) ; // grey scale from 0-255
		textAlign(LEFT,TOP);
		textFont(maFonte, 16);
		fill(0.0f, 0.0f, 0.0f) ;

		// Visualisation Spectrum
		if (FlagSpectreVertical) {
			// In vertical mode frequency bands climb the height, so the number of bands depends on
			// the window height.
			colmax = height ;
		}
		else {
			colmax = width ;
		}

		RG.init(this);
		smooth();
		MaFontOutline40 = new RFont("arial.ttf", 40, CENTER);
		MaFontOutline60 = new RFont("arial.ttf", 60, CENTER);
		MaFontOutline80 = new RFont("arial.ttf", 80, CENTER);

		Tete = 0 ;
		BackGroundImage = loadImage(NomFichierBackGround) ;  // Background image file
		BackGroundImage1 = loadImage("BackGround1.jpg") ;  // Background image file
		BackGroundImage2 = loadImage("BackGround2.jpg") ;  // Background image file
		BackGroundImage3 = loadImage("BackGround3.jpg") ;  // Background image file
		BackGroundImage4 = loadImage("BackGround4.jpg") ;  // Background image file
			

		if (FlagSpectreVertical) {
			LimitTextSpectre = width-200 ;
		}
		else {
			LimitTextSpectre = height-100 ;
		}
		
		// Each layer receives the sketch and works only on shared fields.
		layers = new AppletLayers(this);
		layers.addLayer(new PitchTextLayer(this));
		layers.addLayer(new IntensityLayer(this));
		layers.addLayer(new IntensityTextLayer(this));
		layers.addLayer(new PitchLayer(this));
	}

	/**
	 * Before setup has created the layers, the default paint is used.
	 */
	public void paint(Graphics graphics) {
		if (null != layers)
			layers.paint(this);
		else
			super.paint(graphics);
	}
	
	// ------------------------------------------------------------------

	// Processing draw() loop
	public void draw() {

		// ------------------------------------------------------------------
		// Menu de sélection des têtes

		if (Tete == 0) {
			// Clearing this makes the next chosen head load its files again.
			Initialisation = false ;
			Lancement() ;
		}
	
		// ------------------------------------------------------------------
		else {
		// On commence !
			
			// ----------------------------------------------------------------------------------------
			// Chargement des données et fichiers audio
			
			// Initialisation
			if (!Initialisation) {
				Probleme = false ;
			
				// Nom du(es) fichier(s)
				Nom = "" ;
				// Tete values 1 to 20 map to folder names; any other value leaves Nom empty.
				if (Tete==1) {
					Nom = "1jeunessechalette2_Y" ;
				}
				else if (Tete==2) {
					Nom = "2julien_gendarme_auxiliaire_X" ;
				}
				else if (Tete==3) {
					Nom = "3missmontargis_Y" ; 
				}
				else if (Tete==4) {
					Nom = "4DenXiaoPing_X" ;
				}
				else if (Tete==5) {
					Nom = "5mathieu_petrole_vin_X" ; 
				}
				else if (Tete==6) {
					Nom = "6FAP_Kevin_X" ; 
				}
				else if (Tete==7) {
					Nom = "7lesmaries_mr_Y" ; 
				}
				else if (Tete==8) {
					Nom = "8mmedurand_X" ; 
				}
				else if (Tete==9) {
					Nom = "9millesourires_X" ; 
				}
				else if (Tete==10) {
					Nom = "10mllecentreafrik_Y" ; 
				}
				else if (Tete==11) {
					Nom = "11lesmaries_mme_X" ; 
				}
				else if (Tete==12) {
					Nom = "12domoafrica_X" ; 
				}
				else if (Tete==13) {
					Nom = "13missmilsaveur_Y" ; 
				}
				else if (Tete==14) {
					Nom = "14martin_sport_X" ; 
				}
				else if (Tete==15) {
					Nom = "15jeunessechalette1_X" ; 
				}
				else if (Tete==16) {
					Nom = "16rondatipica_X" ; 
				}
				else if (Tete==17) {
					Nom = "17awamarin_Y" ; 
				}
				else if (Tete==18) {
					Nom = "18eva_lorenzini_Y" ; 
				}
				else if (Tete==19) {
					Nom = "19FAP_darfour_Y" ; 
				}
				else if (Tete==20) {
					Nom = "20apageh_X" ; 
				}
				
				// Folder and base name are the same, so each voice's files share one prefix to
				// which the extensions below are appended.
				Nom = "../20voix/" + Nom + "/" + Nom ;
			
				// Ouverture des fichiers XML, pitch, intensity, audio
				NomFichierXML = Nom + ".xml" ;
				
				println("NomFichierXML = " + NomFichierXML);
			
				// A null result from loadStrings serves as the existence test for every file, the
				// mp3 included.
				if(loadStrings(NomFichierXML) == null) {
					println("Le fichier " + NomFichierXML + " n'existe pas") ;
					Probleme = true ;
				}
				else {	
					// Parsing du XML pour sortir les valeurs de temps et mots
					xml1 = new XMLElement(this, NomFichierXML);
					NombreDeChild1 = xml1.getChildCount() ; //On se déplace niveau 1 et infos sur les children
					kid1Data = xml1.getChildren() ; 
					// The first child holds the tiers; kidkid1Data[k] is the tier chosen by
					// CoucheSpectre, CoucheHaut or CoucheBas, which the keys set from 0 to 4.
					s1 = kid1Data[0].getName() ;
					kidkid1Data = kid1Data[0].getChildren() ; 
					s2 = kidkid1Data[1].getName() ;
					println("Ouverture de: " + NomFichierXML) ;
				
					// Ouverture du fichier du pitch
					NomFichierPitch = Nom + "_Pitch.txt" ;
					if(loadStrings(NomFichierPitch) == null) {
						println("Le fichier " + NomFichierPitch + " n'existe pas") ;
						Probleme = true ;
					}
					else {
						LignesPitch = loadStrings(NomFichierPitch);
						println("Ouverture de: " + NomFichierPitch + "  " + LignesPitch.length + " lignes");
					}
				
					// Ouverture du fichier du intensity
					NomFichierIntensity = Nom + "_Intensity.txt" ;
					if(loadStrings(NomFichierIntensity) == null) {
						println("Le fichier " + NomFichierIntensity + " n'existe pas") ;
						Probleme = true ;
					}
					else {
						LignesIntensity = loadStrings(NomFichierIntensity);
						println("Ouverture de: " + NomFichierIntensity + "  " + LignesIntensity.length + " lignes");
					}
				
					// Ouverture du fichier audio
					NomFichierAudio = Nom + ".mp3" ;
					if(loadStrings(NomFichierAudio) == null) {
						println("Le fichier " + NomFichierAudio + " n'existe pas") ;
						Probleme = true ;
					}
					else {
						println("Ouverture de: " + NomFichierAudio);
						if (minim == null) minim = new Minim( this );
						// The 1024-sample buffer also fixes the FFT size below.
						MonPlayer = minim.loadFile(NomFichierAudio,1024) ;
					}
		       }

				// If any file failed, the sketch goes back to the menu instead of starting.
				if (!Probleme) {
					TempsPause = millis() ;
					MonPlayer.play() ;

					// Déclaration de la durée
					LignePitch = PApplet.parseFloat(split(LignesPitch[LignesPitch.length-1], "   ")) ;
					DureeFichier = LignePitch[0] ;					
					println("Duree " + NomFichierPitch + " = " + DureeFichier + " sec");

					// DureeFichier is overwritten, so the intensity file's last time is the one
					// used for scaling and for the end test.
					LigneIntensity = PApplet.parseFloat(split(LignesIntensity[LignesIntensity.length-1], "   ")) ;
					DureeFichier = LigneIntensity[0] ;					
					println("Duree " + NomFichierIntensity + " = " + DureeFichier + " sec");
					
					Mafft = new FFT(MonPlayer.bufferSize(), MonPlayer.sampleRate());
					Mafft.window(FFT.HAMMING); 					
					// Debut sets a new time origin and rewinds the player, so the play() call
					// above is followed by a reload.
					Debut() ;
					Initialisation = true ;
				}
				else {
					Tete = 0 ;
					Initialisation = false ;
				}
			}
			// ------------------------------------------------------------------
			// On démarre avec le fichier audio initilisé et on le suit
			if (Initialisation) {
	
				// Elapsed milliseconds. While paused it stays frozen: with origin 2000 and a pause
				// at 10000 it remains 8000.
				temps = (Pause ? TempsDebutPause : millis()) - TempsPause ;
				Mafft.forward(MonPlayer.mix);
		
				// Visualisation du Spectrum
				
				if (FlagSpectreEntier) {
					if (FlagSpectreVertical) {
						// Whole-file mode maps elapsed time across the window: 800 px, 30000 ms,
						// 120 s gives 800*30000/120/1000 = 200.
						XSpectre = PApplet.parseInt(width*temps/DureeFichier/1000) ;
					}
					else {
						XSpectre = PApplet.parseInt(height*temps/DureeFichier/1000) ;
					}
				}
				else {
					// Progressive mode advances one pixel per frame.
					XSpectre = col ;
				}
					
				for(int i = 0; i < colmax/2; i++) {
					  // Log scaling: a band value of 1.0 gives 120*log10(100) = 240 and 0.01 gives
					  // 0; below 0.01 the result is negative and clamped to 0, above about 1.33 it
					  // passes 255 and is capped.
					  Gris = (int) Math.round(Math.max(0, 120*Math.log10(100*Mafft.getBand(i)))) ;
					  if (Gris>255) {
						  Gris=255 ;
					  }
					 stroke(Gris) ;
					  if (FlagSpectreVertical) {
						  // Band i fills two pixel rows counted from the bottom: band 0 uses rows
						  // 599 and 598 when the height is 600.
						  point( XSpectre, height-(2*i)-1 ) ;
						  point( XSpectre, height-(2*i)-2 ) ;
					  }
					  else {
						  point( (2*i), height-XSpectre ) ;
						  point( (2*i)+1, height-XSpectre ) ;
					  }
				}
				
				col = col + 1;
				if(col==colmax) { 
					col=0; 
				} 
				
				// With AdjustBlurSpectrum at 1 the blur runs every frame, so older columns soften.
				if (frameCount % AdjustBlurSpectrum == 0) {
					filter(BLUR, 0.572f) ;
				}
							
				if (!Pause && !Fin) {
					AfficheTemps(temps) ;
				}
				// Conversion de temps en secondes 
				temps = temps / 1000f ;
								
				// Thresholds are tested from the largest down, so only the latest one passed
				// applies; before TempsBackGround1 nothing is repainted here.
				if (temps>TempsBackGround4) {
					if (BGI!=4) {
						background( BackGroundImage4 ) ; // don't draw your background too often.
						BGI = 4 ;
					}
				}
				else if (temps>TempsBackGround3) {
					if (BGI!=3) {
						background( BackGroundImage3 ) ; // don't draw your background too often.
						BGI = 3 ;
					}
				}
				else if (temps>TempsBackGround2) {
					if (BGI!=2) {
						background( BackGroundImage2 ) ; // don't draw your background too often.
						BGI = 2 ;
					}
				}
				else if (temps>TempsBackGround1) {
					if (BGI!=1) {
						background( BackGroundImage1 ) ; // don't draw your background too often.
						BGI = 1 ;
					}
				}
										
				// ---------------------------------------------------------
			
				if (temps > DureeFichier) {
					// Fini closes the player and sets Tete to 0, so the next frame shows the menu.
					Fini();
				}
							
				// ================================================================================
				// TEXTE DE PAROLE
				// ================================================================================

				// Lecture du fichier XML pour les spectres			
				NombreDeChild2 = kidkid1Data[CoucheSpectre].getChildCount() ;

				// Entries with no content or "_" are skipped, one per frame. A word shows once
				// time passes the midpoint of its interval: xmin 1.2 and xmax 1.6 show it after
				// 1.4 s.
				if (IndexXMLSpectre < NombreDeChild2) {
					kid1 = kidkid1Data[CoucheSpectre].getChild(IndexXMLSpectre) ;
					xmin = kid1.getFloat("xmin") ;
					xmax = kid1.getFloat("xmax") ;
					Content1 = kid1.getContent() ;
							
					if (Content1 == null) {
						IndexXMLSpectre++ ;
					}
					else if (Content1.equals("_")) {
						IndexXMLSpectre++ ;
					}
					else if (temps > (xmin+xmax)/2 && !Pause) {
						// Text size follows pitch: a pitch of 150 gives 50.
						textFont(maFonte, PitchActuel/3) ;
						stroke(0) ;
						IndexXMLSpectre++ ;

						colFixe = XSpectre ;
						// Colour mixes the current pitch with the latest intensity value read by
						// IntensityLayer.
						fill(PitchActuel/2,YIntensity(LigneIntensity[1]*1.9f), YIntensity(LigneIntensity[1]*3.0f) ) ;

						// Past LimitTextSpectre the word is placed 55 pixels before the cursor
						// instead of 55 after it.
						if (colFixe > LimitTextSpectre) {
							if (FlagSpectreVertical) {
								// Processing resets the transform at the start of each draw, so
								// this offset does not build up across frames.
								translate(colFixe-55,278 + YIntensity(LigneIntensity[1]*3.3f) );
							}
							else {
								translate(478 + YIntensity(LigneIntensity[1]*5) ,height-colFixe+50);
							}
						}
						else {
							if (FlagSpectreVertical) {
								translate(colFixe+55,278 + YIntensity(LigneIntensity[1]*3.3f) );
							}
							else {
								translate(578 + YIntensity(LigneIntensity[1]*5) ,height-colFixe+10+random(-50,50));
							}
						}
						
						// Below 100 the 40-point outline is used, below 150 the 60-point one,
						// otherwise the 80-point one.
						if(PitchActuel < 100){
							MaFontOutline40.draw(Content1);
						} else if(PitchActuel < 150){
							MaFontOutline60.draw(Content1);
						} else {
							MaFontOutline80.draw(Content1);
						}
						
		            }
				}
			}
		}
	}

	// ------------------------------------------------------------------
	
	public void Lancement() {
		// Redraws the menu every frame, with the chosen head's ellipse left out.
		BackGroundTrou() ;
		
		if (mousePressed) {
			// Choix de la tête à chanter
			for (int i=0; i<40; i=i+2) {
				ellipse(d[i],d[i+1], LargeurEllipse, HauteurEllipse) ;
				// This hit test uses the ellipse's bounding box from its top-left corner, because
				// ellipseMode(CORNER) in BackGroundTrou sets corner mode. When the press hits no
				// head, Tete stays 0.
				if ( mouseX>=d[i] && mouseX<=d[i]+LargeurEllipse
				 && mouseY>=d[i+1] && mouseY<=d[i+1]+HauteurEllipse ) {
					// Pair index i/2 gives the head number: i = 38 selects 20.
					Tete = (i/2)+1 ;
				}
			}
			println("Tete = " + Tete) ;
			
			// Redrawn after a choice so the selected head's ellipse is not drawn.
			BackGroundTrou() ;
		}
	}
	
	/**
	 * Draws the menu image and a white corner-mode ellipse for each head other than Tete.
	 */
	public void BackGroundTrou() {
		background(BackGroundImage) ;
		ellipseMode(CORNER) ;
		noStroke();
		fill(255);
		// Choix de la tête à chanter
		for (int i=0; i<40; i=i+2) {
			if (Tete != (i/2) +1) {
				ellipse(d[i],d[i+1], LargeurEllipse, HauteurEllipse) ;
			}
		}
	}
	
	/**
	 * Higher pitch maps higher on screen: 75 gives 312.5 and 500 gives 100.
	 */
	public float YPitch(float Pitch) {
		return ( (PitchMaxi - Pitch)/2 + 100 ) ;
	}

	/**
	 * Values below 40 are clamped, so y runs from 592 (at 40 or less) down to 412 at 100; 70 gives
	 * 502.
	 */
	public float YIntensity(float Intensity) {
		if (Intensity<40) {
			Intensity = 40 ;
		}
		return ( (100 - Intensity)*3 + 412 ) ;
	}

	/**
	 * The time passed in is in milliseconds and is converted here; it is drawn over a black box
	 * only when FlagChrono is set.
	 */
	public void AfficheTemps(float temps) {
		if (FlagChrono) {
			float ChronoFloat ;
			String ChronoTexte ;
			ChronoFloat = temps/1000 ;
			ChronoTexte = ChronoFloat + " sec" ;

			x = 728 ;
			fill(0) ;
			rect(x-3,587,100,15) ;
			fill(255);
			textFont(maFonte, 12);
			text(ChronoTexte, x, 590);
		}
	}
	
	/**
	 * Sends both cursors back to x 0 at their lowest drawn level, pitch at PitchMini and intensity
	 * at 40.
	 */
	public void EffaceEcran() {
		xAvantPitch = 0f ;
		yAvantPitch = YPitch(PitchMini) ;
		xAvantIntensity = 0f ;
		yAvantIntensity = YIntensity(40) ;
	}
	
	/**
	 * Restarts the current voice. Called after loading and by the keys that change the tier or the
	 * speed, while MonPlayer and minim already exist.
	 */
	public void Debut() {
		TempsPause = millis() ;
		ToucheEspace = false ; // la voix repart, sans pause
		Pause = false ;
		IndexPitch = 0 ;
		IndexIntensity = 0 ;
		IndexXMLSpectre = 0 ; 
		IndexXMLCouche4 = 0 ;
		IndexXMLBas = 0 ;
		IndexXMLHaut = 0 ;

		EffaceEcran() ;		
		PlayerAudioDebut() ;
		// A BGI of 0 makes the next threshold passed repaint its background.
		BGI = 0 ;
		col = 0 ;
	}
		
	public void Fini() {
		Fin = true ;
		Tete = 0 ;
		Initialisation = false ;
		MonPlayer.close() ;
	}
	
	/**
	 * Closing and reloading the file is how playback returns to the start.
	 */
	public void PlayerAudioDebut() {
		MonPlayer.close() ;
		MonPlayer = minim.loadFile(NomFichierAudio,1024) ;
		MonPlayer.play() ;
	}
	// -------------------------------------------
	// TOUCHES
	public void keyPressed() {
		// Without a loaded voice, only s/S (save frame) gets through.
		if (!Initialisation && key != 's' && key != 'S') return ; // pas de voix en cours
		if (key == ' ') {
			ToucheEspace = !ToucheEspace ;
			Pause = ToucheEspace ;
			if (Pause) {
				MonPlayer.pause() ;
				TempsDebutPause = millis() ;
			}
			else {
				MonPlayer.play() ;
				// Moves the origin forward by the paused span: paused at 10000 and resumed at
				// 13000 adds 3000, so elapsed time continues where it stopped.
				TempsPause = TempsPause + millis() - TempsDebutPause ;
			}
		}
		else if (key == 'p' || key == 'P') {
			// The keys p, y, m, h and o choose XML tier 0 to 4 for the spectrum words and restart
			// the voice.
			CoucheSpectre = 0 ;
			Debut() ;
		}
		else if (key == 'y' || key == 'Y') {
			CoucheSpectre = 1 ;
			Debut() ;
		}
		else if (key == 'm' || key == 'M') {
			CoucheSpectre = 2 ;
			Debut() ;
		}
		else if (key == 'h' || key == 'H') {
			CoucheSpectre = 3 ;
			Debut() ;
		}
		else if (key == 'o' || key == 'O') {
			CoucheSpectre = 4 ;
			Debut() ;
		}
		else if (key == 's' || key == 'S') {
			// saveFrame replaces ## with the frame number.
			saveFrame(timestamp()+"_##.png");  // Pour sauvegarder une image
		}
		else if (key == 'q' || key == 'Q') {
			// Goes back to the menu; the player is closed here because Fini is not called on this
			// path.
			Tete = 0 ; 
			Initialisation = false ;
		    MonPlayer.close() ;  // must close the player
		}
		else if (keyPressed && (key == CODED)) {
			if (keyCode == LEFT) {
				// The trace wraps FacteurX times over the file, so LEFT from 16 gives 8 passes and
				// RIGHT gives 32.
				FacteurX = FacteurX/2f ;
				Debut() ;
			}
			else if (keyCode == RIGHT) {
				FacteurX = 2f*FacteurX ;
				Debut() ;
			}
		}
	}
	
	public static void main(String args[]) {
		// Starts the sketch by class name with the given window background colour.
		PApplet.main(new String[] {  "--bgcolor=#D4D0C8", "TDM3"});
	}
	
	// -----------------------------------------------
	//  IMAGe
	public String timestamp() {
		Calendar now = Calendar.getInstance();
		println("Frame saved");
		// Produces yyMMdd_HHmmss from the current time; the print is a side effect, since saving
		// is its only caller.
		return String.format("%1$ty%1$tm%1$td_%1$tH%1$tM%1$tS", now);	
	}
	
	/**
	 * The player is closed before Minim stops; both checks cover the case where no voice was ever
	 * loaded.
	 */
	public void stop() {
		if (MonPlayer != null) {
		    MonPlayer.close() ;  // must close the player
		}
		if (minim != null) {
		    minim.stop() ;  // must close minim, too 		
		}
		super.stop();
	}
	
	/**
	 * Reads pitch lines in time order, sets the shared PitchActuel and draws a jittered white dot
	 * for each voiced step along the wrapping cursor.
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
				// ================================================================================
				// VOIX
				//			 ---------------------------------------------------------

				if (IndexPitch < LignesPitch.length) {
					// parseFloat yields NaN for non-numeric tokens, which is how undefined values
					// are recognised.
					LignePitch = PApplet.parseFloat(split(LignesPitch[IndexPitch], "   ")) ;
					// After this skip the time test below still runs on the same frame; a NaN time
					// makes it false.
					if (Float.isNaN(LignePitch[0])) {
						IndexPitch++ ;
					}
					if (temps > LignePitch[0] && !Pause) {
						// Unwrapped cursor x: FacteurX 16, width 800, at 15 s of 120 s gives 1600,
						// which wraps to 0.
						xApresPitch = FacteurX*TDM3.this.width*LignePitch[0]/DureeFichier ;

						// A drop in x % width means the cursor wrapped, so both cursors reset; the
						// last ten lines are exempt.
						if ( xAvantPitch%TDM3.this.width > xApresPitch%TDM3.this.width && IndexPitch<(LignesPitch.length-10) ) {
							EffaceEcran() ;
						}
						// An unvoiced step resets pitch to PitchMini and turns Trace off, so the
						// next voiced step draws no dot for this point.
						if ( Float.isNaN(LignePitch[1]) ) {
							PitchActuel = PitchMini ;
							IndexPitch++ ;
							Trace = false ;
							xAvantPitch = xApresPitch ;
						}
						else {
							PitchActuel = LignePitch[1] ;
							yApresPitch = YPitch(PitchActuel) ;

							// The dot is drawn at the previous point, only when that point was
							// voiced and not at the wrapped x of 0.
							if (Trace  && xAvantPitch%TDM3.this.width>0 && FlagLigneHaut) {
								stroke(200, 200, 200);
								noFill();
								smooth() ;
								noStroke() ;
								fill(255);
								// The dot is shifted down by 260 with random jitter of up to 10
								// pixels each way; the last noStroke and fill(255) set its look.
								ellipse(xAvantPitch%TDM3.this.width, yAvantPitch+260+TDM3.this.random(-10,10), 3,3);
				            }

							xAvantPitch = xApresPitch ;
							yAvantPitch = yApresPitch ;
							Trace = true ;
							IndexPitch++ ;

						}
					}
				}
				else {
					Fin = true ;
				}
		
				// Past the duration, or once back at the menu, the layer is filled with
				// transparent black.
				if ( (temps>DureeFichier || Tete==0) ) {
					Fin = true ;
					background(0, 0, 0, 0); 
				}
			}
			else {
				background(0, 0, 0, 0);
			}
		}
	}

	/**
	 * Steps through tier CoucheHaut by the same midpoint rule as the spectrum words; only when
	 * FlagTexteHaut is set (false by default) does it write each word, sized by pitch.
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
				NombreDeChild2 = kidkid1Data[CoucheHaut].getChildCount() ;
	    
				if (IndexXMLHaut<NombreDeChild2) {
					kid1 = kidkid1Data[CoucheHaut].getChild(IndexXMLHaut) ;
					xmin = kid1.getFloat("xmin") ;
					xmax = kid1.getFloat("xmax") ;
					Content1 = kid1.getContent() ;

					if (Content1==null) {
						IndexXMLHaut++ ;
					}
					else if (Content1.equals("_")) {
								IndexXMLHaut++ ;
							}
					else if (temps > (xmin+xmax)/2 && !Pause) {
						if (FlagTexteHaut) {
							fill(0xff2eddf2) ;
							textFont(maFonte, PitchActuel/5) ;
							smooth() ;
							// Axes are swapped: x comes from the pitch y plus 400, and y counts up
							// from the bottom by the pitch cursor modulo height.
							text(Content1, yApresPitch+400, TDM3.this.height-xApresPitch%TDM3.this.height);
						}
						IndexXMLHaut++ ;
						colFixe = col ;
		            }
				}

				// With AdjustBlurPitch at 4, blur runs every fourth frame while FlagBlurPitch is
				// set.
				if ( ((TDM3.this.frameCount % AdjustBlurPitch == 0) & FlagBlurPitch) ) {
					filter(BLUR, 0.572f) ;
				}
		
				if ( (temps>DureeFichier) ) {
					Fin = true ;
					background(0, 0, 0, 0); 
				}
			}
			else {
				background(0, 0, 0, 0);
			}
		}
	} 
	
	/**
	 * Reads intensity lines, draws a 1-pixel bar per plotted sample along the wrapping cursor, and
	 * provides LigneIntensity to the other drawers.
	 */
	class IntensityLayer extends Layer {

		IntensityLayer(PApplet parent) {
			super(parent);
		}

		public void setup() {
			smooth();
			noStroke();
		}
	      
		public void draw() {
			if (Initialisation) {
				// ================================================================================
				// INTENSITY
				//			 ---------------------------------------------------------

				if (IndexIntensity < LignesIntensity.length) {
					LigneIntensity = PApplet.parseFloat(split(LignesIntensity[IndexIntensity], "   ")) ;
					if (Float.isNaN(LigneIntensity[0])) {
						IndexIntensity++ ;
					}
					if (temps > LigneIntensity[0] && !Pause) {
						// Same scaling as the pitch cursor, so both cursors sit at the same x for
						// a given time.
						xApresIntensity = FacteurX*TDM3.this.width*LigneIntensity[0]/DureeFichier ;
					
						if ( xAvantIntensity%TDM3.this.width > xApresIntensity%TDM3.this.width && IndexIntensity<(LignesIntensity.length-10) ) {
							EffaceEcran() ;
							// With blur off the layer is cleared at each wrap; with blur on, old
							// bars fade instead.
							if (!FlagBlurIntensity) {
								background(0, 0, 0, 0); 
							}
						}
					
						if ( Float.isNaN(LigneIntensity[1]) ) {
							IndexIntensity++ ;
							xAvantIntensity = xApresIntensity ;
						}
						else {
							yApresIntensity = YIntensity(LigneIntensity[1]) ;

							if ( xAvantIntensity>0 && FlagLigneBas) {
								noStroke();
								smooth() ;
							    fill(YIntensity(LigneIntensity[1]*2.2f),PitchActuel,YIntensity(LigneIntensity[1]*3.0f)) ;
							    // The bar is 1 pixel wide, starts at the previous y and takes the
							    // new y value as its height.
							    rect(xAvantIntensity%TDM3.this.width, yAvantIntensity, 1, yApresIntensity);
							}
							xAvantIntensity = xApresIntensity ;
							yAvantIntensity = yApresIntensity ;
							Trace = true ;
							// Advancing five lines per drawn sample plots only every fifth line;
							// the NaN branch above advances by one.
							IndexIntensity = IndexIntensity + 5 ;
						}
					}
				}
				else {
					Fin = true ;
				}

				if ( ((TDM3.this.frameCount % AdjustBlurIntensity == 0) && FlagBlurIntensity) ) {
					filter(BLUR, 0.572f) ;
				}
		
				if ( (temps>DureeFichier || Tete==0) ) {
					Fin = true ;
					background(0, 0, 0, 0); 
				}	
			}
			else {
				background(0, 0, 0, 0);
			}
		} 
	}

	/**
	 * Writes words from tier CoucheBas next to the intensity cursor, sized and coloured from the
	 * current intensity and pitch.
	 */
	class IntensityTextLayer extends Layer {

		IntensityTextLayer(PApplet parent) {
			super(parent);
		}

		public void setup() {
			smooth();
			noStroke();
		}

		public void draw() {
			if (Initialisation) {
				// ================================================================================
				// TEXTE INTENSITY
				// ================================================================================
				NombreDeChild2 = kidkid1Data[CoucheBas].getChildCount() ;
	  			if (IndexXMLBas<NombreDeChild2) {
		 			kid1 = kidkid1Data[CoucheBas].getChild(IndexXMLBas) ;
		 			xmin = kid1.getFloat("xmin") ;
		 			xmax = kid1.getFloat("xmax") ;
		 			Content1 = kid1.getContent() ;
	
		 			if (Content1==null) {
		 				IndexXMLBas++ ;
		 			}
		 			else if (Content1.equals("_")) {
				   		IndexXMLBas++ ;
				   	}
					else if (temps > (xmin+xmax)/2 && !Pause) {
		 				if (FlagTexteBas) {
		 					// Clearing before each word leaves only the latest word on this layer.
		 					background(0, 0, 0, 0); 
		 					fill(PitchActuel+4,0x9d,YIntensity(LigneIntensity[1]*3.0f)) ;
		 					// An intensity of 60 gives 30-point text.
		 					textFont(maFonte, LigneIntensity[1]/2) ;
		 					smooth() ;
		 					// The word sits 30 pixels below the intensity trace level for the
		 					// current value.
		 					text(Content1, xApresIntensity%TDM3.this.width, YIntensity(LigneIntensity[1])+30);
		 				}
		 				IndexXMLBas++ ;
		 			}
	  			}

				if ( (temps>DureeFichier || Tete==0) ) {
					Fin = true ;
					background(0, 0, 0, 0); 
				}
			}
			else {
				background(0, 0, 0, 0);
			}
		}
	} 
}
