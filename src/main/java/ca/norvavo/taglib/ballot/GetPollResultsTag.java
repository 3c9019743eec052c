package ca.norvavo.taglib.ballot;

import ca.norvavo.beans.BallotBean;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.sql.DataSource;

/**
 * Counts votes per medium, draws a pie chart with a legend into a new PNG under /images and prints
 * an img tag for it.
 */
public class GetPollResultsTag
  extends BodyTagSupport {

  /**
   * Each row is a medium and its count; medium i goes with colorChart[i] and legend[i].
   */
  private String query
    = "SELECT medium, COUNT(medium) FROM STATS GROUP BY medium";

  private static final int WIDTH = 480;
  private static final int HEIGHT = 240;

  /**
   * Each row is the RGB of one slice and its legend text, read with RED, GREEN and BLUE.
   */
  public static final int[][] colorChart
    = { { 0, 102, 0 }, { 153, 102, 0 }, { 255, 102, 51 }, };

  private static final String[] legend = { "Word of Mouth", "Search Engine",
                                           "DDJ Article" };

  static final int RED = 0;
  static final int GREEN = 1;
  static final int BLUE = 2;

  public int doStartTag()
    throws JspException {

    String imageFileName = null;

    // initialize counts
    int[] counts = new int[3];

    // initialize the BallotBean -- just in case
    HttpSession session = pageContext.getSession();
    // Same first-use creation as GetBallotControlNumberTag, so a visitor who opens the results
    // first still gets a ballot.
    BallotBean ballotBean
      = (BallotBean) session.getAttribute("ballotBean");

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

    // collect DB information
    DataSource ds
      = (DataSource) pageContext.getServletContext().getAttribute("dataSource");

    // query the database
    try (Connection conn = ds.getConnection()) {
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery(query);
      // A medium with no votes has no row and keeps a count of 0; media outside the legend are
      // ignored.
      while (rs.next()) {
        int medium = rs.getInt(1);
        if (medium >= 0 && medium < counts.length) {
          counts[medium] = rs.getInt(2);
        }
      }

    } catch (SQLException e) {
      throw new JspException(e);
    }

    // get a PNG image writer
    Iterator it = ImageIO.getImageWritersByFormatName("png");

    if (!it.hasNext())
      throw new JspException("no image writer");

    ImageWriter iw = (ImageWriter) it.next();
    // use generic image until we can get real one made
    String chartFileName = "images/nochart.png";

    //
    // math: compute degrees in pie chart
    //
    int sum = 0;
    for (int i = 0; i < counts.length; i++) {
      sum += counts[i];
    }
    // Counts 2, 1, 1 give sum 4 and multiplier 90, so the slices span 180, 90 and 90 degrees;
    // with no votes every slice spans 0 degrees.
    double multiplier = sum == 0 ? 0 : 360.0 / sum;
    double[] degrees = new double[3];
    for (int i = 0; i < degrees.length; i++) {
      degrees[i] = counts[i] * multiplier;
    }

    int width = WIDTH;
    int height = HEIGHT;

    // get file images directory
    String imagePath = pageContext.getServletContext().getRealPath("/images");

    File imageDir = new File(imagePath);
    imageDir.mkdir();

    try {
      File imageFile = File.createTempFile("pollresults_", ".png", imageDir);

      ImageOutputStream ios = ImageIO.createImageOutputStream(imageFile);

      iw.setOutput(ios);

      BufferedImage bi
        = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bi.createGraphics();

      // rectangular background

      Rectangle2D.Double rect1 = new Rectangle2D.Double(0, 0, width, height);
      g.setColor(new Color(255, 255, 153));
      g.fill(rect1);
      g.draw(rect1);

      //
      // draw pie chart
      //

      double startDegree = 90.0; // 0.0 for East, 90.0 for North, etc.
      for (int i = 0; i < degrees.length; i++) {
        Arc2D.Double arc
          = new Arc2D.Double
          (5.0, 5.0, height - 10, height - 10,
           startDegree, -degrees[i], Arc2D.PIE);
        // The next slice starts where this one ended, so the slices meet without gaps.
        startDegree -= degrees[i];
        Color c = new Color(colorChart[i][RED],
                            colorChart[i][GREEN], colorChart[i][BLUE]);
        g.setColor(c);
        g.fill(arc);
        g.draw(arc);
      }

      //
      //  write the legend
      //
      Font font = new Font("Monospaced", Font.BOLD, 20);
      g.setFont(font);
      int fh = g.getFontMetrics().getHeight();

      // Legend rows sit at 2, 4 and 6 font heights, the text at x 260, right of the pie.
      int y = 2 * fh; // start at the top

      int sw;
      for (int i = 0; i < legend.length; i++) {
        sw = g.getFontMetrics().stringWidth(legend[i]);

        Color c = new Color(colorChart[i][RED],
                            colorChart[i][GREEN],
                            colorChart[i][BLUE]);

        g.setColor(c);
        g.drawString(legend[i], height + 20, y);
        String cs = Integer.toString(counts[i]);
        int csw = g.getFontMetrics().stringWidth(cs);
        // Counts are right-aligned 10 pixels from the right edge.
        g.drawString(cs, width - csw - 10, y);
        y += 2 * fh;
      }
      String ts = "TOTAL: " + Integer.toString(sum);
      sw = g.getFontMetrics().stringWidth(ts);

      g.setColor(Color.BLACK);
      // The total sits in the bottom-right corner, its baseline 10 pixels above the bottom.
      g.drawString(ts, width - sw - 10, height - 10);

      iw.write(bi);
      ios.close(); // important!
      imageFileName = imageFile.getName();
      session.setAttribute("fileName", imageFileName);

      // output the image link
      JspWriter out = pageContext.getOut();
      // The URL is built from the context path that VoteServlet stores at start and on each vote.
      out.print("<img src=\"" +
                pageContext.getServletContext().getAttribute("contextPath") +
                "/images/" + imageFileName + "\">");

    } catch (IOException ie) {
      // On an I/O error no img tag is printed and the page still renders.
      chartFileName = "images/ioerror.png";
    }

    return SKIP_BODY;
  }

  public int doEndTag()
    throws JspException {

    return EVAL_PAGE;
  }

}
