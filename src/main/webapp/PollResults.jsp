<%@ taglib uri="/WEB-INF/ballot.tld" prefix="ballot" %>
<html>
<head><title>Poll results</title></head>
<body>
<h1>Poll results</h1>
<ballot:getPollResults/>
</body>
</html>
