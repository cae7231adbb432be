<% String[] show = {"selCriteria", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
