<% String[] show = {"manifestNo", "fareStatus"}; %>
<%@ include file="/util/show.jspf" %>
