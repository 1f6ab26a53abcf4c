<!-- Stand-in for the backend page index.jsp -->
<html><body><p>Stand-in page: index.jsp</p></body></html>
