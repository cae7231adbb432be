<% String[] show = {"noteNo", "payNote", "fareCounts", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
