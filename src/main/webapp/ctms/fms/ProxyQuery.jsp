<% String[] show = {"page", "selCriteria", "proxyList", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
