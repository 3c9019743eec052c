<html>
<head><title>Ballot error</title></head>
<body>
<p>Your ballot could not be counted:${errorString}</p>
<p><a href="Ballot.jsp">Back to the ballot</a></p>
</body>
</html>
