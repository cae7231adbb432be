<% String[] show = {"recordNo", "defineType", "moneyUnit", "fareRecord", "fareLst", "multiContainer"}; %>
<%@ include file="/util/show.jspf" %>
