<% String[] show = {"blNo", "proxyNo", "proxyList", "ct_Lst"}; %>
<%@ include file="/util/show.jspf" %>
