<!-- Stand-in for the backend page paydollar_payment.jsp -->
<html><body><p>Stand-in page: paydollar_payment.jsp</p></body></html>
