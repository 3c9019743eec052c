/*
 * A JSP tag that makes sure the session has a BallotBean, renders its control number as a PNG in
 * the web app's images directory and prints an img tag pointing to it. The number is drawn black
 * on yellow on a 500 by 500 canvas, then cropped to the text's measured width and height before
 * being written, so the picture fits the string. The file name is also kept in the session under
 * fileName.
 */
package ca.norvavo.taglib.ballot;

import ca.norvavo.beans.BallotBean;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class GetBallotControlNumberTag
  extends TagSupport {

  public int doStartTag()
    throws JspException {

    HttpSession session = pageContext.getSession();

    // try to initialize the BallotBean
    BallotBean ballotBean
      = (BallotBean) session.getAttribute("ballotBean");

    // Created only on the first visit; later calls reuse the bean, so the control number stays the
    // same across page reloads.
    if (ballotBean == null) {
      try {
        ballotBean = (BallotBean) Beans.instantiate
          (getClass().getClassLoader(),
           "ca.norvavo.beans.BallotBean");
        session.setAttribute("ballotBean", ballotBean);
      } catch (ClassNotFoundException e) {
        throw new JspException(e);
      } catch (IOException e) {
        throw new JspException(e);
      }
    }

    String imageFileName = null;

    // get a PNG ImageWriter
    Iterator it = ImageIO.getImageWritersByFormatName("png");
    if (!it.hasNext())
      throw new JspException();
    ImageWriter iw = (ImageWriter) it.next();

    // get file images directory
    String imagePath = pageContext.getServletContext().getRealPath("/images");
    File imageDir = new File(imagePath);
    // Creates the folder if needed; createTempFile below fails with an IOException if it still
    // does not exist.
    imageDir.mkdir();

    try {
      // Each call gets a fresh unique name, so concurrent sessions never overwrite each other's
      // images.
      File imageFile
        = File.createTempFile("pollControl_", ".png", imageDir);

      ImageOutputStream ios = ImageIO.createImageOutputStream(imageFile);
      iw.setOutput(ios);

      BufferedImage bi
        = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
      // a little trickery to autosize the big image
      Graphics2D g = bi.createGraphics();

      // get the string that is the control number
      String s = ballotBean.getBallotControlNumber();

      // use a big font
      Font font = new Font("Monospaced", Font.BOLD, 20);
      g.setFont(font);

      // get the bounding box of the string s
      int sw = g.getFontMetrics().stringWidth(s);
      int fh = g.getFontMetrics().getHeight();

      Rectangle2D.Double rect1
        = new Rectangle2D.Double
        (0, 0, 500, 500);

      g.setColor(Color.YELLOW);
      g.fill(rect1);
      g.draw(rect1);
      g.setColor(Color.BLACK);
      // Drawn with its baseline one font height down, so the text lies inside the crop rectangle
      // below.
      g.drawString(s, 0, fh);

      // throw image away and make true image
      bi = bi.getSubimage(0, 0, sw, fh
                          + g.getFontMetrics().getDescent());
      iw.write(bi);

      // Flushes and closes the stream so the file is complete before the browser requests it.
      ios.close(); // important!
      imageFileName = imageFile.getName();
      session.setAttribute("fileName", imageFileName);

      // output the image link
      JspWriter out = pageContext.getOut();
      // A relative URL, resolved against the current page's path rather than the context path.
      out.print("<img src=\"images/" + imageFileName + "\">");

    } catch (IOException e) {
      throw new JspException(e);
    }

    // The tag's body is never rendered.
    return SKIP_BODY;
  }

  public int doEndTag()
    throws JspException {

    return EVAL_PAGE;
  }

}
