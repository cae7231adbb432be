<% String[] show = {"orderBy", "page", "selCriteria_for_CS", "payList_for_CS", "payerDB", "fare_sum", "record_sum"}; %>
<%@ include file="/util/show.jspf" %>
