/*
 * Handles poll form posts. doPost reads the command parameter, accepts it only if it appears in
 * the commands array, and calls the public method of that name by reflection with the request and
 * response. The vote method checks the session's BallotBean, the chosen medium and the typed
 * control number. It then records one row in the stats table through the DataSource found in init,
 * marks the bean ineligible and forwards to the results page. Each rejected step forwards to an
 * error page, carrying its message in the errorString request attribute.
 */
package ca.norvavo;

import ca.norvavo.beans.BallotBean;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

public class VoteServlet extends HttpServlet {

  // for database
  private DataSource dataSource;
  private ServletContext servletContext;

  /**
   * Built from commands when the instance is made; the static array is already set by then,
   * because static fields are initialized before any instance exists.
   */
  private ArrayList commandList = initCommandList();

  private static final String[] commands = { "vote", "test" };

  /**
   * The first placeholder takes the vote date, the second the medium number as text.
   */
  private String insert = "INSERT INTO stats (visitdate,medium) " + "VALUES(?,?)";

  private static ArrayList initCommandList() {

    ArrayList al = new ArrayList();
    for (int i = 0; i < commands.length; i++) al.add(commands[i]);

    return al;
  }

  public void init(ServletConfig config) throws ServletException {

    super.init(config);

    try {
      // If either name is not bound, init throws a ServletException, so the servlet is not put
      // into service.
      Context jndi = (Context) new InitialContext().lookup("java:comp/env");
      dataSource = (DataSource) jndi.lookup("jdbc/polldb1");
    } catch (NamingException e) {
      throw new ServletException(e);
    }

    servletContext = config.getServletContext();
    // Stored as application attributes so JSP tags can reach the pool and build image URLs; vote
    // later overwrites contextPath with the request's own value.
    servletContext.setAttribute("dataSource", dataSource);
    servletContext.setAttribute("contextPath", servletContext.getContextPath());
  }

  public void destroy() {}

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Nothing is appended on these paths, so a bad or absent command reaches the error page with
    // an empty errorString.
    StringBuffer sb = new StringBuffer();

    String command = request.getParameter("command");
    if (command == null) {
      forwardRequest("/ServletError.jsp", request, response, sb);
      return;
    }

    // only commands in the list may be dispatched
    if (!commandList.contains(command)) {
      forwardRequest("/ServletError.jsp", request, response, sb);
      return;
    }

    // see if there's a method with the same name as the
    // command request parameter

    try {
      Class[] paramTypes = new Class[2];
      paramTypes[0] = Class.forName("javax.servlet.http.HttpServletRequest");
      paramTypes[1] = Class.forName("javax.servlet.http.HttpServletResponse");
      // getMethod finds only public methods, so a listed command needs a public method taking
      // exactly a request and a response; otherwise NoSuchMethodException becomes a
      // ServletException.
      Method invMeth = getClass().getMethod(command, paramTypes);

      Object[] invArgs = new Object[2];
      invArgs[0] = request;
      invArgs[1] = response;

      // now invoke the method
      invMeth.invoke(this, invArgs);

    } catch (ClassNotFoundException e) {
      throw new ServletException(e);
    } catch (IllegalAccessException e) {
      throw new ServletException(e);
    } catch (NoSuchMethodException e) {
      throw new ServletException(e);
    } catch (InvocationTargetException e) {
      // Wraps any exception thrown inside the command method, so a ServletException from vote
      // reaches the container wrapped once more.
      throw new ServletException(e);
    }
  }

  public String getServletInfo() {
    return "Controller servlet for Jordan's poll";
  }

  // forward to the given page, passing the error string as a request attribute
  private void forwardRequest(
      String nextJSP,
      HttpServletRequest request,
      HttpServletResponse response,
      StringBuffer sb)
      throws ServletException, IOException {

    // Set even when sb is empty, so the target page always finds the attribute.
    request.setAttribute("errorString", sb.toString());
    RequestDispatcher rd = servletContext.getRequestDispatcher(nextJSP);
    rd.forward(request, response);
  }

  public void vote(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {

    // Creates a session if none exists; a new session has no ballotBean and is caught by the check
    // below.
    HttpSession session = request.getSession(true);
    servletContext.setAttribute("contextPath", request.getContextPath());

    StringBuffer sb = new StringBuffer();

    // retrieve correct control number
    BallotBean ballotBean = (BallotBean) session.getAttribute("ballotBean");
    // The bean is put in the session by the control number tag; without it there is no number to
    // compare against.
    if (ballotBean == null) {
      sb.append("<br/>");
      sb.append("No ballot was found for this session; please open the ballot again");
      forwardRequest("/BallotError.jsp", request, response, sb);
      return;
    }

    // check if the voter is still eligible
    if (!ballotBean.getBallotEligible()) {
      // A voter whose vote was already recorded in this session is sent to ReVote instead of
      // voting again.
      forwardRequest("/ReVote.jsp", request, response, sb);
      return;
    }

    // check if user clicked on a radio button
    int medium = -1;
    try {
      // A missing parameter also throws NumberFormatException, since parseInt rejects null, so
      // medium stays -1 and the check below reports it. Any value from 0 up passes; the results
      // tag counts only 0 to 2.
      medium = Integer.parseInt(request.getParameter("medium"));
    } catch (NumberFormatException e) {
      // ignore
    }
    if (medium < 0) {
      sb.append("<br/>");
      sb.append("You forgot to click on one of the radio buttons");
      forwardRequest("/BallotError.jsp", request, response, sb);
      return;
    }
    // Saved on the bean before the control number is checked, so a failed check still leaves the
    // chosen medium in the session.
    ballotBean.setMedium(medium);

    // check if user entered the ballot control number
    String controlNumberFromForm = request.getParameter("ballotControlNumber");
    if (controlNumberFromForm.length() == 0) {
      sb.append("<br/>");
      sb.append("You did not enter the ballot control number");
      forwardRequest("/BallotError.jsp", request, response, sb);
      return;
    }

    // check if control number is OK
    String controlNumberFromBean = ballotBean.getBallotControlNumber();
    // Case is ignored, so typing a2b3c matches A2B3C.
    if (!controlNumberFromBean.equalsIgnoreCase(controlNumberFromForm)) {
      sb.append("<br/>");
      sb.append("You typed the control number incorrectly");
      forwardRequest("/BallotError.jsp", request, response, sb);
      return;
    }

    // we're here if the voter clicked on a radio button and entered
    // the correct control number **and the voter is eligible to vote**
    // so post an insert and forward to result page

    try (Connection conn = dataSource.getConnection()) {
      PreparedStatement ps = conn.prepareStatement(insert);
      ps.setDate(1, new Date(System.currentTimeMillis()));
      ps.setString(2, Integer.toString(medium));
      ps.executeUpdate();
    } catch (SQLException e) {
      // The exception leaves before the eligibility flag is cleared, so a failed insert lets the
      // voter try again.
      throw new ServletException(e);
    }

    // this voter is no longer eligible
    ballotBean.setBallotEligible(false);

    forwardRequest("/PollResults.jsp", request, response, sb);

  }

}
