package ppm.presentation;

import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.Observable;

import javax.swing.JFileChooser;

/**
 * Cette classe est responsable de la lecture de l'image dans le fichier et de la notification vers le panel d'affichage.
 *
 */
public class Application extends Observable
{
   /** Attribut contenant le chemin du fichier ppm qu'il faut afficher */
   private File _file=null;

   /** Attribut contenant le delai de rafraichissement de l'affichage en ms */
   private long _delay=1000;

   /**
    * Cette méthode est la méthode d'entrée du programme.
    */
   public static void main(String[] args)
   {
      // on affiche une fenêtre avec un JFileChooser pour sélectionner l'image
      JFileChooser fc=new JFileChooser(new File(System.getProperty("user.home")));
      File f=null;
      if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION)
         f=fc.getSelectedFile();
      else System.exit(0);
      if (!f.exists())
      {
         System.out.println("Le fichier "+f.getName()+" n'existe pas.");
         System.exit(0);
      }
      // on regarde si un delai est spécifié
      long delai = 0;
      if (args.length>0)
      {
         // The argument is in seconds: "2" gives 2000 ms. Without it the value stays 0 and the
         // default 1000 ms applies.
         delai = Long.parseLong(args[0]);
         // conversion secondes -> millisecondes
         delai *= 1000;
      }
      // This constructor never returns; it polls the file on the main thread until the program
      // exits.
      new Application(f,delai);
   }

   /**
    * Constructeur.<br>
    * Construit la fenêtre puis relit le fichier à chaque modification et notifie les objets observateurs.
    * @param f Le fichier à lire.
    * @param delay le délai entre deux lectures (en ms), 0 pour garder la valeur par défaut
    */
   public Application(File f, long delay)
   {
      // placement du délai dans l'attribut
      if (delay!=0)
		  _delay = delay;

      // on construit la fenêtre
      new MainFrame(this);
      // Starting from 0 with first set to true forces one read even when the file's lastModified
      // is 0.
      long lastModified = 0; // date de derniere modification de fichier connue
      boolean first = true;  // true uniquement pour la premiere boucle
      while (true)
      {
		 // on ne lit le fichier que s'il a été modifié
		 // ou si c'est la premiere fois qu'on le lit
		 if (first || (lastModified != f.lastModified()))
		 {
			 // The stamp is taken before reading, so a change during the read is picked up on the
			 // next pass, and a failed read is only retried once the file changes again.
			 lastModified = f.lastModified();
			 try (BufferedReader br = new BufferedReader(new FileReader(f,StandardCharsets.ISO_8859_1)))
			 {
				// lecture de la chaîne magique
				String line = br.readLine();
				boolean P6=false;
				if (line.equals("P6"))
				   P6=true;
				// lit la largeur et la hauteur de l'image
				line = br.readLine();
				// saute une ligne de commentaire éventuelle
				if (line.startsWith("#"))
				   line = br.readLine();

				// The size line must hold width and height separated by a space: "640 480" gives
				// 640 and 480.
				int largeur = Integer.parseInt(line.substring(0,line.indexOf(' ')).trim());
				int hauteur = Integer.parseInt(line.substring(line.indexOf(' ')+1).trim());
				// création du tableau de pixels
				// chaque entier est de la forme 0xAARRVVBB
				int[] pix = new int[largeur*hauteur];
				// Pixels are stored row by row from the top left, which matches the scan size
				// largeur given to MemoryImageSource.
				int index = 0;
				// lecture de la valeur max
				line = br.readLine();
				if (P6)
				{
				   // lecture de l'image (format binaire)
				   char[] buf = new char[3*largeur];
				   // Each chunk is one row of 3 chars per pixel, in the order red, green, blue.
				   // Bytes beyond largeur*hauteur pixels are ignored, and a pixel cut by the end of
				   // file is dropped.
				   int n;
				   while (index<pix.length && (n=br.read(buf,0,buf.length))!=-1)
				   {
				      for (int i=0; i+2<n;i+=3)
				      {
				         // Read as ISO-8859-1, each char is one byte of 0 to 255: r=255,
				         // v=128, b=0 gives 0xFFFF8000.
				         int r = buf[i];
				         int v = buf[i+1];
				         int b = buf[i+2];
				         // on passe toutes les couleurs à 100% d'opacité
				         pix[index++]=0xFF000000|(r<<16)|(v<<8)|b;
				      }
				   }
				}
				else // P3
				{
				    // Text is parsed 1024 chars at a time; j walks the buffer and is reset to 0
				    // after each refill.
				    char[] brBuf = new char[1024];
				    int n = br.read(brBuf);
					// lecture de l'image (format texte)
					int r=0,v=0,b=0;
					boolean fini=(n==-1);
					int j=0;
					// Tokens beyond largeur*hauteur pixels are ignored.
					lecture: while (!fini && index<pix.length)
					{
					   // Each pixel takes three tokens in the order red, green, blue, separated by
					   // spaces, tabs, carriage returns or newlines.
					   for (int i=0;i<3;i++)
					   {
					      StringBuffer buf = new StringBuffer();
					      while (!fini && ((brBuf[j]==' ')||(brBuf[j]=='\t')||(brBuf[j]=='\r')||(brBuf[j]=='\n')))
					      {
					         j++;
					         if (j==n)
					         {
					            // Reaching end of file ends parsing, and a partly read pixel is
					            // dropped.
					            if ((n=br.read(brBuf))==-1)
					            {
					                fini=true;
					                break;
					            }
					            j=0;
					         }
					      }
					      if (fini)
					         break lecture;
					      while ((brBuf[j]!=' ')&&(brBuf[j]!='\t')&&(brBuf[j]!='\r')&&(brBuf[j]!='\n'))
					      {
					         buf.append(brBuf[j]);
					         j++;
					         if (j==n)
					         {
					            if ((n=br.read(brBuf))==-1)
					            {
					                fini=true;
					                break;
					            }
					            j=0;
					         }
					      }
					      String val = buf.toString();
					      if ((i%3)==0)
                			r=Integer.parseInt(val);
	          			else if ((i%3)==1)
                			v=Integer.parseInt(val);
						else
                			b=Integer.parseInt(val);
                	   // Steps past the separator that ended the token.
                	   j++;
                	   if (j==n)
   					   {
   				          if ((n=br.read(brBuf))==-1)
	  					  {
	   						 fini=true;
	  					  }
					      j=0;
                	   }
					} // for
	                   // on passe toutes les couleurs à 100% d'opacité
                	   pix[index++]=0xFF000000|(r<<16)|(v<<8)|b;
				  } // while
				}
				// fermeture de l'objet BufferedReader
				br.close();
				// construction de l'objet ImageProducer et attribution aux observers
				ImageProducer ip = new MemoryImageSource(largeur,hauteur,pix,0,largeur);
				// Without setChanged, notifyObservers sends nothing.
				setChanged();
				notifyObservers(ip);
				// les lectures suivantes n'ont lieu qu'après une modification du fichier
				if (first)
					first = false;
			}
			catch (Exception e)
			{
				// The error is only logged; the loop goes on, and observers keep the previous
				// image.
				e.printStackTrace();
				System.out.println(e.getMessage());
			}
		 }
		 // attend le delai en ms avant de relire le fichier
		 try
		 {
			 Thread.sleep(_delay);
		 }
		 catch (InterruptedException ie)
		 {
			 // An interrupt stops the whole program.
			 System.exit(0);
		 }
	  }
   }
}
