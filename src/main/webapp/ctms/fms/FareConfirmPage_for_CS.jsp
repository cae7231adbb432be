<% String[] show = {"backAction", "farechk", "selCriteria_for_CS", "payNote_for_CS", "confirmFares_for_CS"}; %>
<%@ include file="/util/show.jspf" %>
