<% String[] show = {"payNote", "confirmFares"}; %>
<%@ include file="/util/show.jspf" %>
