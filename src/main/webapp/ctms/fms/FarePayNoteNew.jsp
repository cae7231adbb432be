<% String[] show = {"defineType", "moneyUnit", "fareLst"}; %>
<%@ include file="/util/show.jspf" %>
