<% String[] show = {"voucherNo", "payer", "fareList_for_CS"}; %>
<%@ include file="/util/show.jspf" %>
