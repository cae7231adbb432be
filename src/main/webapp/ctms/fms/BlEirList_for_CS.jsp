<% String[] show = {"mNo", "blNo", "eirList_for_CS"}; %>
<%@ include file="/util/show.jspf" %>
