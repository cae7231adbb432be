<% String[] show = {"recordNo", "defineType", "moneyUnit", "fareRecord_for_CS", "fareLst_for_CS", "multiContainer"}; %>
<%@ include file="/util/show.jspf" %>
