<!-- Stand-in for the backend page paypal_payment.jsp -->
<html><body><p>Stand-in page: paypal_payment.jsp</p></body></html>
