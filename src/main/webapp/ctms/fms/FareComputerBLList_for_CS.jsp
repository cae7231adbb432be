<% String[] show = {"manifestNo", "blNo", "blList_for_CS"}; %>
<%@ include file="/util/show.jspf" %>
