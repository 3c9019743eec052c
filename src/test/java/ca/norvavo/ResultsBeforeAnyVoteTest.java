/*
 * Starts a server for this one test and stops it in finally, then checks that the results page's
 * image src is absolute under the context path and loads as an image 480 pixels wide.
 */
package ca.norvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Its own server: no vote may have gone through VoteServlet since start. */
public class ResultsBeforeAnyVoteTest {

  @Test
  public void resultsImageUrlStartsWithContextPath() throws Exception {
    PollServer server = new PollServer();
    try {
      server.votes(0, 1, 2);
      PollServer.User user = server.new User();
      String path = PollServer.CONTEXT_PATH + "/PollResults.jsp";
      String page = user.page(path);
      assertTrue(page, page.contains("<img src=\"" + PollServer.CONTEXT_PATH + "/images/"));
      assertEquals(480, user.image(page, path).getWidth());
    } finally {
      server.stop();
    }
  }
}
