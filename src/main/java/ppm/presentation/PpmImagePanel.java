package ppm.presentation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.ImageProducer;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Cette classe est responsable de la reception et de l'affichage de l'image.
 *
 */
public class PpmImagePanel extends JPanel implements Observer
{
   /** Attribut contenant l'icône de l'image */
   private ImageIcon _img=null;
   /** Attribut contenant une reference a la fenetre principale */
   private JFrame _frame = null;

   /**
    * Constructeur.<br>
    * Attribue la référence de la fenêtre.
    */
   public PpmImagePanel(JFrame frame)
   {
		super();
		// The frame is kept so it can be packed again whenever a new image changes the size.
		_frame = frame;
   }

   /**
    * Cette méthode sert à peindre l'image lue dans le composant.
    */
   public void paint(Graphics g)
   {
      if (_img!=null)
	  {
          // The image is drawn at the top left at its own size, without scaling.
          g.drawImage(_img.getImage(),0,0,null);
	  }
      else
          g.clearRect(0,0,getPreferredSize().width,getPreferredSize().height);
   }

   /**
    * Cette méthode est responsable d'effectuer la notification d'une nouvelle image lue depuis un fichier.<br>
    * Créé l'image et la met dans le buffer puis repaint le composant afin d'afficher la nouvelle surface.
    */
   public void update(Observable o, Object arg)
   {
      final ImageProducer ip = (ImageProducer) arg;
	  // update runs on the polling thread, so the Swing work is handed to the event dispatch
	  // thread.
	  SwingUtilities.invokeLater(new Runnable()
	  {
		  public void run()
		  {
			  _img = new ImageIcon(createImage(ip));
			  // Taking the preferred size from the image lets pack resize the frame to fit each
			  // new image.
			  setPreferredSize(new Dimension(_img.getIconWidth(),_img.getIconHeight()));
			  repaint();
			  _frame.pack();
		  }
	  });
   }
}
