<html>
<head><title>Already voted</title></head>
<body>
<p>You have already voted in this session.</p>
<p><a href="PollResults.jsp">See the results</a></p>
</body>
</html>
