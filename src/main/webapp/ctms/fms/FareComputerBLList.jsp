<% String[] show = {"manifestNo", "blNo", "blList"}; %>
<%@ include file="/util/show.jspf" %>
