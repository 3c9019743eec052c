<html>
<head><title>Error</title></head>
<body>
<p>The request could not be handled.${errorString}</p>
</body>
</html>
