<% String[] show = {}; %>
<%@ include file="/util/show.jspf" %>
