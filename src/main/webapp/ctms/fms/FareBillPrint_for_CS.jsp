<% String[] show = {"payNote_for_CS", "confirmFares_for_CS"}; %>
<%@ include file="/util/show.jspf" %>
