<% String[] show = {"selCriteria_for_CS", "manifestList_for_CS", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
