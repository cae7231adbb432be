<% String[] show = {"selCriteria_for_CS", "payList_for_CS"}; %>
<%@ include file="/util/show.jspf" %>
