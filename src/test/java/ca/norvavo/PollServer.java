/*
 * Starts the webapp in the constructor, so by the time a caller asks for dataSource, the app's
 * startup has already run. Tests write fixture rows through votes on that DataSource and reach the
 * app over HTTP through User instances. Every request URL is built by uri from the port Jetty
 * actually bound. A User can also read its session's bean directly from the running session
 * handler, so a test can compare HTTP results with server-side state.
 */
package ca.norvavo;

import ca.norvavo.beans.BallotBean;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

/**
 * Test harness: the webapp in src/main/webapp on embedded Jetty, with its own web.xml and
 * jetty-env.xml, on a free port; a User is one browser with its own session.
 */
class PollServer {

  static final String CONTEXT_PATH = "/poll";

  /**
   * Port 0 lets the system pick any free port; uri reads the real port back from the connector
   * after start.
   */
  private final Server server = new Server(0);
  private final WebAppContext webapp = new WebAppContext("src/main/webapp", CONTEXT_PATH);

  PollServer() throws Exception {
    // Env and Plus configurations make the jetty-env.xml entries available to the webapp alongside
    // web.xml and annotations.
    webapp.setConfigurations(new Configuration[] {
      new WebInfConfiguration(), new WebXmlConfiguration(), new EnvConfiguration(),
      new PlusConfiguration(), new AnnotationConfiguration() });
    server.setHandler(webapp);
    server.start();
  }

  void stop() throws Exception {
    server.stop();
  }

  DataSource dataSource() {
    // Null until the webapp has set the attribute, and the cast fails if the attribute holds any
    // other type.
    return (DataSource) webapp.getServletContext().getAttribute("dataSource");
  }

  /** Empties the table, then stores one row dated today for each medium given. */
  void votes(int... media) throws SQLException {
    try (Connection conn = dataSource().getConnection()) {
      // Every call starts from an empty table, so votes() with no arguments leaves the table
      // empty.
      conn.createStatement().executeUpdate("DELETE FROM stats");
      PreparedStatement ps = conn.prepareStatement("INSERT INTO stats VALUES (CURRENT_DATE, ?)");
      for (int medium : media) {
        ps.setInt(1, medium);
        ps.executeUpdate();
      }
    }
  }

  class User {
    /**
     * Keeps the JSESSIONID cookie, so every request from this User lands in one session and ballot
     * can find it.
     */
    private final CookieManager cookies = new CookieManager();
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();

    HttpResponse<byte[]> get(String path) throws IOException, InterruptedException {
      return client.send(HttpRequest.newBuilder(uri(path)).build(),
                         HttpResponse.BodyHandlers.ofByteArray());
    }

    String page(String path) throws IOException, InterruptedException {
      // Decodes the bytes with the platform default charset.
      return new String(get(path).body());
    }

    String post(String form) throws IOException, InterruptedException {
      // Always posts to VoteServlet and returns the body whatever the status code, so refusal
      // texts and error pages are read the same way.
      return client.send(HttpRequest.newBuilder(uri(CONTEXT_PATH + "/VoteServlet"))
                         .header("Content-Type", "application/x-www-form-urlencoded")
                         .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                         HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Fetches the PNG that the page's img tag names, resolved against the page's path. */
    BufferedImage image(String page, String pagePath) throws IOException, InterruptedException {
      // Takes only the first img tag, and only one whose tag closes right after the src attribute.
      Matcher m = Pattern.compile("<img src=\"([^\"]+)\">").matcher(page);
      if (!m.find()) throw new AssertionError("no img in " + page);
      // For example, images/x.png resolved against /poll/ gives /poll/images/x.png, while a src
      // already starting with /poll stays as it is; getPath keeps only the path for get.
      HttpResponse<byte[]> png = get(uri(pagePath).resolve(m.group(1)).getPath());
      if (png.statusCode() != 200) throw new AssertionError(png.statusCode() + " for " + m.group(1));
      return ImageIO.read(new ByteArrayInputStream(png.body()));
    }

    /** The BallotBean of this user's session, read in-process. */
    BallotBean ballot() {
      SessionHandler sessions = webapp.getSessionHandler();
      for (HttpCookie c : cookies.getCookieStore().getCookies()) {
        if (c.getName().equals("JSESSIONID")) {
          // Maps the cookie value through the id manager to the id under which the handler stores
          // its sessions.
          String id = sessions.getSessionIdManager().getId(c.getValue());
          return (BallotBean) sessions.getSession(id).getAttribute("ballotBean");
        }
      }
      // No cookie means no page has been requested yet, so there is no session to read.
      return null;
    }
  }

  private URI uri(String path) {
    return URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
  }
}
