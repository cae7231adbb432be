<% String[] show = {"mNo", "blNo", "eirList"}; %>
<%@ include file="/util/show.jspf" %>
