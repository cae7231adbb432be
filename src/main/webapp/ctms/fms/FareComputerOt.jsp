<% String[] show = {"blNo", "voucherNo", "payer", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
