<% String[] show = {"orderBy", "page", "selCriteria", "payList", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
