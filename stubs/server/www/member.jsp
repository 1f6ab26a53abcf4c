<!-- Stand-in for the backend page member.jsp -->
<html><body><p>Stand-in page: member.jsp</p></body></html>
