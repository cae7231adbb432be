<% String[] show = {"selCriteria", "manifestList", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
