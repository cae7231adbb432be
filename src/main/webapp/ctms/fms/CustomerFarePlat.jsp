<% String[] show = {"selCriteria", "page", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
