<% String[] show = {"noteNo", "payNote", "confirmFares"}; %>
<%@ include file="/util/show.jspf" %>
