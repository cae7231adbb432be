<% String[] show = {"backAction", "farechk", "voucherNo", "selCriteria", "payNote", "confirmFares"}; %>
<%@ include file="/util/show.jspf" %>
