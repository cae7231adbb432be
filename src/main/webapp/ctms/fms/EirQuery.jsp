<% String[] show = {"page", "selCriteria", "eirList", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
