/*
 * Drives the poll webapp end to end against one PollServer that all tests in the class share. It
 * starts before the first test and stops after the last. Each test opens its own User, so sessions
 * never carry over. Any test that counts rows or draws results first calls votes to reset the
 * stats table, because JUnit fixes no order among the tests. Checks go through HTTP pages and
 * images, and also straight into the published DataSource and the session's BallotBean.
 */
package ca.norvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ca.norvavo.beans.BallotBean;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PollJobsTest {

  /**
   * Static, so the one Jetty instance outlives the separate test instance that JUnit creates for
   * each method.
   */
  private static PollServer server;

  @BeforeClass
  public static void start() throws Exception {
    server = new PollServer();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  @Test
  public void initPublishesDataSourceOverTheTable() throws Exception {
    // One row written by votes and a count of one show that the context attribute reaches the same
    // stats table.
    server.votes(1);
    try (Connection conn = server.dataSource().getConnection()) {
      ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM stats");
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
  }

  @Test
  public void ballotPageDrawsSessionControlNumber() throws Exception {
    PollServer.User user = server.new User();
    String page = user.page(PollServer.CONTEXT_PATH + "/");
    // The page uses a relative img path, which image resolves against the ballot page's own path.
    assertTrue(page, page.contains("<img src=\"images/pollControl_"));
    assertEquals(5, user.ballot().getBallotControlNumber().length());

    BufferedImage png = user.image(page, PollServer.CONTEXT_PATH + "/");
    // The bottom-right corner must show this background colour; the mask drops the alpha byte.
    assertEquals(0xFFFF00, png.getRGB(png.getWidth() - 1, png.getHeight() - 1) & 0xFFFFFF);
    // Passes if any single pixel is pure black, which is where the control number's characters are
    // drawn.
    boolean ink = false;
    for (int x = 0; x < png.getWidth(); x++)
      for (int y = 0; y < png.getHeight(); y++) ink |= (png.getRGB(x, y) & 0xFFFFFF) == 0;
    assertTrue("no control number drawn", ink);
  }

  @Test
  public void voteStoresOneRowThenRefusesASecondVote() throws Exception {
    // Preset rows for media 0 and 2 mean the later count for medium 1 is one only if the vote
    // added exactly one row.
    server.votes(0, 2);
    PollServer.User user = server.new User();
    user.page(PollServer.CONTEXT_PATH + "/Ballot.jsp");
    BallotBean ballot = user.ballot();
    // Lowercased, so the vote is accepted only if the servlet compares the number regardless of
    // case.
    String number = ballot.getBallotControlNumber().toLowerCase();

    String results = user.post("command=vote&medium=1&ballotControlNumber=" + number);
    assertTrue(results, results.contains("<img src=\"" + PollServer.CONTEXT_PATH + "/images/pollresults_"));
    try (Connection conn = server.dataSource().getConnection()) {
      PreparedStatement ps = conn.prepareStatement(
          "SELECT COUNT(*) FROM stats WHERE medium = ? AND visitdate = CURRENT_DATE");
      ps.setInt(1, 1);
      ResultSet rs = ps.executeQuery();
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
    // This is the same bean instance read before posting, so the flag was changed in the live
    // session.
    assertFalse(ballot.getBallotEligible());

    assertTrue(user.post("command=vote&medium=1&ballotControlNumber=" + number)
               .contains("already voted"));
  }

  @Test
  public void ballotRefusalsKeepTheChosenMedium() throws Exception {
    PollServer.User user = server.new User();
    // No page has been requested yet, so the session holds no ballot to vote on.
    assertTrue(user.post("command=vote&medium=2&ballotControlNumber=AAAAA")
               .contains("No ballot was found for this session"));
    user.page(PollServer.CONTEXT_PATH + "/Ballot.jsp");
    String number = user.ballot().getBallotControlNumber();

    // None of these refusals uses up the ballot, and the posts that carry medium=2 are what the
    // later checked radio button reflects.
    assertTrue(user.post("command=vote&ballotControlNumber=" + number)
               .contains("You forgot to click on one of the radio buttons"));
    assertTrue(user.post("command=vote&medium=2&ballotControlNumber=")
               .contains("You did not enter the ballot control number"));
    // no control number holds a 0: the charset has none
    assertTrue(user.post("command=vote&medium=2&ballotControlNumber=00000")
               .contains("You typed the control number incorrectly"));

    String ballot = user.page(PollServer.CONTEXT_PATH + "/Ballot.jsp");
    assertTrue(ballot, ballot.contains("value=\"2\" checked"));
    assertTrue(user.ballot().getBallotEligible());
  }

  @Test
  public void missingOrUnlistedCommandGivesServletError() throws Exception {
    PollServer.User user = server.new User();
    // A post with no command and a post with a command the servlet does not list both end in the
    // same error text.
    assertTrue(user.post("medium=1").contains("could not be handled"));
    assertTrue(user.post("command=destroy").contains("could not be handled"));
  }

  @Test
  public void resultsPieHasOneSlicePerMediumInLegendOrder() throws Exception {
    PollServer.User user = server.new User();
    String path = PollServer.CONTEXT_PATH + "/PollResults.jsp";
    server.votes();
    BufferedImage empty = user.image(user.page(path), path);
    // With an empty table, the point (70,70) shows background where a slice lies once votes exist.
    assertEquals(0xFFFF99, empty.getRGB(70, 70) & 0xFFFFFF);  // no slice drawn

    // no Word of Mouth row, and a medium outside the legend
    server.votes(2, 1, 1, 7);
    // Medium 7 is left out of the total, so 3 counted votes give medium 1 two thirds (240 degrees)
    // and medium 2 one third (120 degrees).
    BufferedImage pie = user.image(user.page(path), path);
    assertEquals(480, pie.getWidth());
    assertEquals(240, pie.getHeight());
    assertEquals(0x996600, pie.getRGB(180, 120) & 0xFFFFFF);  // Search Engine: 240 degrees
    assertEquals(0x996600, pie.getRGB(70, 170) & 0xFFFFFF);
    assertEquals(0xFF6633, pie.getRGB(70, 70) & 0xFFFFFF);    // DDJ Article: 120 degrees
  }
}
