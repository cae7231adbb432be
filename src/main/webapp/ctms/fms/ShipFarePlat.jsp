<% String[] show = {"berthIn", "berth", "fareList"}; %>
<%@ include file="/util/show.jspf" %>
