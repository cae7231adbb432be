<% String[] show = {"page", "selCriteria_for_CS", "eirList_for_CS", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
