<% String[] show = {"selCriteria", "payList", "payNote"}; %>
<%@ include file="/util/show.jspf" %>
