<%@ taglib uri="/WEB-INF/ballot.tld" prefix="ballot" %>
<html>
<head><title>Poll</title></head>
<body>
<h1>How did you hear about us?</h1>
<p>Ballot control number: <ballot:getBallotControlNumber/></p>
<form method="post" action="VoteServlet">
  <input type="hidden" name="command" value="vote">
  <input type="radio" name="medium" value="0" ${ballotBean.medium == 0 ? 'checked' : ''}> Word of Mouth<br>
  <input type="radio" name="medium" value="1" ${ballotBean.medium == 1 ? 'checked' : ''}> Search Engine<br>
  <input type="radio" name="medium" value="2" ${ballotBean.medium == 2 ? 'checked' : ''}> DDJ Article<br>
  Control number: <input type="text" name="ballotControlNumber"><br>
  <input type="submit" value="Vote">
</form>
</body>
</html>
