<% String[] show = {"blNo", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
