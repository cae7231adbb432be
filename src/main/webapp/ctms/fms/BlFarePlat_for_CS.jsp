<% String[] show = {"blNo", "bl", "manifest_type", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
