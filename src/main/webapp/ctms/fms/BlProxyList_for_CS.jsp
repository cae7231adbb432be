<% String[] show = {"blNo", "proxyList", "ct_Lst"}; %>
<%@ include file="/util/show.jspf" %>
