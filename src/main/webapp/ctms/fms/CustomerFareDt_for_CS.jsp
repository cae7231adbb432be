<% String[] show = {"selCriteria_for_CS", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
