<% String[] show = {"selCriteria_for_CS", "page", "fareList_for_CS", "fare_sum", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
