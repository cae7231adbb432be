<% String[] show = {"selCriteria", "payList"}; %>
<%@ include file="/util/show.jspf" %>
