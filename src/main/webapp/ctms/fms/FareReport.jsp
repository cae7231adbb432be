<% String[] show = {"orderBy", "selCriteria", "payList"}; %>
<%@ include file="/util/show.jspf" %>
