package ppm.presentation;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Tests du programme tel qu'il s'assemble : Application construit MainFrame, dont le PpmImagePanel l'observe.
 * Le constructeur d'Application ne rend jamais la main : il tourne sur un thread démon, jamais interrompu.
 */
public class ApplicationTest
{
   @Test
   public void mainShowsTheChosenFile() throws Exception
   {
      File f = write("P3\n1 1\n255\n1 2 3\n");
      PpmImagePanel p = start(() -> Application.main(new String[] {"1"}), f);
      assertShows(p,1,1,0xFF010203);
   }

   @Test
   public void p3WithCommentAndLongTextIsShownAtItsSize() throws Exception
   {
      // 400 pixels de jetons à 3 chiffres, décalés de 2 : des jetons coupent les limites de 1024 caractères
      StringBuilder s = new StringBuilder("P3\n# commentaire\n20 20\n255\n  ");
      int[] expected = new int[400];
      for (int i=0;i<400;i++)
      {
         int r=100+i%156, v=100+(i*7)%156, b=100+(i*13)%156;
         s.append(r+" "+v+" "+b+"\n");
         expected[i]=0xFF000000|(r<<16)|(v<<8)|b;
      }
      assertShows(start(write(s.toString())),20,20,expected);
   }

   @Test
   public void shortP3ShowsItsSixColours() throws Exception
   {
      String text = "P3\n3 2\n255\n255 0 0 0 255 0 0 0 255\n255 255 0 255 255 255 0 0 0\n";
      int[] colours = {0xFFFF0000,0xFF00FF00,0xFF0000FF,0xFFFFFF00,0xFFFFFFFF,0xFF000000};
      assertShows(start(write(text)),3,2,colours);
      // fins de ligne Windows
      assertShows(start(write(text.replace("\n","\r\n"))),3,2,colours);
   }

   @Test
   public void p3EndsWithoutNewlineHasExtraTokensOrEndsEarly() throws Exception
   {
      assertShows(start(write("P3\n2 1\n255\n1 2 3 4 5 6")),2,1,0xFF010203,0xFF040506);
      assertShows(start(write("P3\n1 1\n255\n1 2 3 pas un nombre\n")),1,1,0xFF010203);
      // le pixel lu en partie est abandonné
      assertShows(start(write("P3\n2 1\n255\n1 2 3 4 5")),2,1,0xFF010203,0);
   }

   @Test
   public void p6BytesOf128OrMoreKeepTheirValue() throws Exception
   {
      byte[] pixels = {(byte)255,(byte)128,0, 10,20,30, (byte)200,100,50, 0,0,(byte)255,
            (byte)255,(byte)255,(byte)255, (byte)128,0,(byte)128};
      String data = "P6\n3 2\n255\n"+new String(pixels,StandardCharsets.ISO_8859_1);
      int[] colours = {0xFFFF8000,0xFF0A141E,0xFFC86432,0xFF0000FF,0xFFFFFFFF,0xFF800080};
      assertShows(start(write(data)),3,2,colours);
      // un octet après la dernière ligne est ignoré
      assertShows(start(write(data+"\n")),3,2,colours);
      // fichier coupé : le pixel lu en partie est abandonné, sans valeurs de la ligne précédente
      assertShows(start(write(data.substring(0,data.length()-4))),3,2,0xFFFF8000,0xFF0A141E,0xFFC86432,0xFF0000FF,0,0);
   }

   @Test
   public void changedFileIsShownAgainAtItsNewSizeAndAnUnreadableOneLeavesTheLastImage() throws Exception
   {
      File f = write("P3\n1 1\n255\n1 2 3\n");
      PpmImagePanel p = start(f);
      assertShows(p,1,1,0xFF010203);
      rewrite(f,"P3\n2 1\n255\n4 5 6 7 8 9\n");
      assertShows(p,2,1,0xFF040506,0xFF070809);
      rewrite(f,"pas une image\n");
      Thread.sleep(1000);
      assertShows(p,2,1,0xFF040506,0xFF070809);
   }

   private static File write(String text) throws Exception
   {
      File f = File.createTempFile("image",".ppm");
      f.deleteOnExit();
      Files.write(f.toPath(),text.getBytes(StandardCharsets.ISO_8859_1));
      return f;
   }

   private static void rewrite(File f, String text) throws Exception
   {
      long before = f.lastModified();
      Files.write(f.toPath(),text.getBytes(StandardCharsets.ISO_8859_1));
      f.setLastModified(before+2000);
   }

   private static PpmImagePanel start(File f) throws Exception
   {
      return start(() -> new Application(f,100),f);
   }

   /** Lance le programme sur un thread démon, approuve le JFileChooser avec f s'il s'ouvre et rend le panel de la nouvelle fenêtre. */
   private static PpmImagePanel start(Runnable program, File f) throws Exception
   {
      List<Window> before = Arrays.asList(Window.getWindows());
      Thread t = new Thread(program);
      t.setDaemon(true);
      t.start();
      for (int k=0;k<200;k++)
      {
         Thread.sleep(50);
         for (Window w : Window.getWindows())
         {
            if (before.contains(w) || !w.isVisible())
               continue;
            if (w instanceof MainFrame)
               return (PpmImagePanel) ((MainFrame) w).getContentPane().getComponent(0);
            if (w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser fc)
            {
               SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(f); fc.approveSelection(); });
            }
         }
      }
      throw new AssertionError("aucune fenêtre ne s'est ouverte");
   }

   /** Attend que le panel ait la taille w x h et peigne ces pixels. */
   private static void assertShows(PpmImagePanel p, int w, int h, int... expected) throws Exception
   {
      int[] shown = null;
      for (int k=0;k<100 && !Arrays.equals(expected,shown);k++)
      {
         Thread.sleep(50);
         FutureTask<int[]> paint = new FutureTask<>(() ->
         {
            if (!p.getPreferredSize().equals(new Dimension(w,h)))
               return null;
            BufferedImage img = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
            p.paint(img.getGraphics());
            return img.getRGB(0,0,w,h,null,0,w);
         });
         SwingUtilities.invokeAndWait(paint);
         shown = paint.get();
      }
      assertArrayEquals(expected,shown);
   }
}
