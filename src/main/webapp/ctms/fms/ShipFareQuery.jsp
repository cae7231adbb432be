<% String[] show = {"selCriteria", "page", "berthList", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
