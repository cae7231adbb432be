<% String[] show = {"noteNo", "payNote_for_CS", "fareCounts", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
