package ppm.presentation;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;

/**
 * Cette classe est responsable de la construction de la fenêtre.
 *
 */
public class MainFrame extends JFrame
{
   /**
    * Constructeur.<br>
    * Cette méthode construit l'objet, défini les paramètres de l'interface et ensuite l'affiche à l'écran.
    */
   public MainFrame(Application app)
   {
      // caractéristiques de la fenêtre
      Container contentPanel = getContentPane();
      contentPanel.setLayout(new BorderLayout());
	  // Closing the window ends the JVM, which also stops the polling loop in Application.
	  setDefaultCloseOperation(EXIT_ON_CLOSE);
      // on créé le panel qui affichera l'image
      PpmImagePanel pnl = new PpmImagePanel(this);
      // The panel fills the center, so pack sizes the frame from the panel's preferred size.
      contentPanel.add(pnl,BorderLayout.CENTER);
      // récupération de la taille du composant
      pack();
      // on rend visible la fenêtre à l'écran
      setVisible(true);
      // le panel observe app pour recevoir les nouvelles images
      app.addObserver(pnl);

   }
}
