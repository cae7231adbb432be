/*
 * Routes each bill-of-lading fare request, by its action flag, to a chain of flow elements and
 * then hands off with toNextPage. After the base servlet's service runs and a logged-in user is
 * confirmed, one branch of the if-else chain copies request parameters into request attributes. It
 * then registers, in order, an action step and either a page or a follow-up call back into this
 * servlet. Most flags come in pairs: a plain one and a _for_CS one that uses the customer service
 * actions and pages. The manifest query branches share search criteria with the manifest list
 * branches through the HTTP session, so a saved search can be replayed when the list is opened
 * again without a manifest number.
 */
package org.cyrirex.ctms.fms.servlet;

import com.handau.servlet.ControlServlet;
import com.handau.ums.dao.SysUsersDO;
import com.handau.util.DateUtil;
import com.handau.util.ServletFlowCtrl;
import com.handau.util.logging.LogLevel;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 提单费用流程控制
 * 
 */
public class BlFareCtrl extends ControlServlet {
    public BlFareCtrl() {
    }

    /**
     * Handles every HTTP method through one path. Flags are compared ignoring case. A flag that
     * matches no branch adds no flow element, but toNextPage is still called.
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        myLog.log(LogLevel.FINE, "BlFareCtrl start...");

        // The base handling runs before the session check below, so it executes even for requests
        // whose user turns out to be missing.
        super.service(request, response);

        //取得本次请求的flowCtrl
        ServletFlowCtrl flowCtrl = 
            ServletFlowCtrl.getCurrFlowCtrl(request, response);
        SysUsersDO user = this.getUser(flowCtrl);

        // A null user means no logged-in user is bound to this request's flow control, so the
        // request is passed to lostSession and no flow element is registered.
        if (user == null) {
            myLog.log(LogLevel.WARNING, "Session Lost!");
            ServletFlowCtrl.lostSession(request, response);

            // Returning here skips toNextPage and the closing log entry.
            return;
        }

        String actFlag = 
            flowCtrl.getControlActFlag();

        // A null or empty flag opens the main fare page directly, with no action step before it.
        if ((actFlag == null) || actFlag.equalsIgnoreCase("")) {
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("cs")) {//for customer service
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("blFareFinish")) {
            // These two attributes come from the flow control's getParameter, not
            // request.getParameter as in most branches. The second element names this servlet with
            // the blPopList flag, which reads manifest_no again to show the bill list.
            request.setAttribute("blNo", flowCtrl.getParameter("bl_no"));
            request.setAttribute("manifestNo", flowCtrl.getParameter("manifest_no"));
            flowCtrl.addFlowElement("BlFareAct", "blFareFinish", "");
            flowCtrl.addFlowElement("BlFareCtrl", "blPopList", "");
        } else if (actFlag.equalsIgnoreCase("blFareFinish_for_CS")) {
            request.setAttribute("blNo", flowCtrl.getParameter("bl_no"));
            request.setAttribute("manifestNo", flowCtrl.getParameter("manifest_no"));
            flowCtrl.addFlowElement("BlFareAct", "blFareFinish_for_CS", "");
            flowCtrl.addFlowElement("BlFareCtrl", "blPopList_for_CS", "");
        }  else if (actFlag.equalsIgnoreCase("saveFare")) {
            // exp_parameter may repeat, and each value is split at its first '='. For example, x=1
            // gives key x and value 1, while x=1=2 gives key x and value 1=2. A repeated key keeps
            // the last value. A value without '=' gives an index of -1, and substring(0, -1) then
            // throws StringIndexOutOfBoundsException.
            String[] params = request.getParameterValues("exp_parameter");
            if (params != null) {
                Hashtable hs = new Hashtable();
                for (int i = 0; i < params.length; i++) {
                    int idx = params[i].indexOf("=");
                    hs.put(params[i].substring(0, idx), 
                           params[i].substring(idx + 1));
                }
                // sysParams is set only when at least one exp_parameter was sent, otherwise the
                // attribute stays absent.
                request.setAttribute("sysParams", hs);
            }

            flowCtrl.addFlowElement("BlFareAct", "manual", 
                                    "ctms/fms/BlFarePlat.jsp");
            // The follow-up element calls this servlet with getBlFares and the same bl_no, so the
            // bill's fares are reloaded through that branch. A missing bl_no is appended as the
            // text null.
            flowCtrl.addFlowElement("BlFareCtrl?action_flag=getBlFares&bl_no=" +
                                    request.getParameter("bl_no"), "", "", "", true);
        } else if (actFlag.equalsIgnoreCase("saveFare_for_CS")) {
            // Same key=value parsing as saveFare, with the same need for an '=' in every value.
            // The follow-up uses getBlFares_for_CS so the customer service page is shown.
            String[] params = request.getParameterValues("exp_parameter");
            if (params != null) {
                Hashtable hs = new Hashtable();
                for (int i = 0; i < params.length; i++) {
                    int idx = params[i].indexOf("=");
                    hs.put(params[i].substring(0, idx), 
                           params[i].substring(idx + 1));
                }
                request.setAttribute("sysParams", hs);
            }

            flowCtrl.addFlowElement("BlFareAct", "manual_for_CS", 
                                    "ctms/fms/BlFarePlat.jsp");
            flowCtrl.addFlowElement("BlFareCtrl?action_flag=getBlFares_for_CS&bl_no=" +
                                    request.getParameter("bl_no"), "", "", "", true);
        } else if (actFlag.equalsIgnoreCase("getBlFares")) {
            // getBlFares, recomputeCV and recompute differ only in the BlFareAct step. Each sets
            // blNo from bl_no and then shows the main fare page.
            request.setAttribute("blNo", request.getParameter("bl_no"));
            flowCtrl.addFlowElement("BlFareAct", "open", 
                                    "ctms/fms/BlFarePlat.jsp");
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("getBlFares_for_CS")) {
            // Customer service counterpart: same blNo attribute, but the open_for_CS step and the
            // _for_CS fare page.
            request.setAttribute("blNo", request.getParameter("bl_no"));
            flowCtrl.addFlowElement("BlFareAct", "open_for_CS", 
                                    "ctms/fms/BlFarePlat_for_CS.jsp");
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("recomputeCV")) {
            // The recompute branches here and below keep blNo on the request so the fare page
            // shown after the BlFareAct step can refer to the same bill.
            request.setAttribute("blNo", request.getParameter("bl_no"));
            flowCtrl.addFlowElement("BlFareAct", "recomputeCV", 
                                    "ctms/fms/BlFarePlat.jsp");
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("recomputeCV_for_CS")) {
            request.setAttribute("blNo", request.getParameter("bl_no"));
            flowCtrl.addFlowElement("BlFareAct", "recomputeCV_for_CS", 
                                    "ctms/fms/BlFarePlat_for_CS.jsp");
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("recompute")) {
            request.setAttribute("blNo", request.getParameter("bl_no"));
            flowCtrl.addFlowElement("BlFareAct", "reCompute", 
                                    "ctms/fms/BlFarePlat.jsp");
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("recompute_for_CS")) {
            request.setAttribute("blNo", request.getParameter("bl_no"));
            flowCtrl.addFlowElement("BlFareAct", "reCompute_for_CS", 
                                    "ctms/fms/BlFarePlat_for_CS.jsp");
            flowCtrl.addFlowElement("ctms/fms/BlFarePlat_for_CS.jsp", "", "");
        } 
        else if (actFlag.equalsIgnoreCase("eirList")) {
          // The null checks keep any mNo or blNo already placed on this request, for example when
          // computeEirFares chains into eirList. They fall back to the parameters only when the
          // attribute is absent. This branch uses mNo, while most others use manifestNo.
          if (request.getAttribute("mNo") == null) {
            request.setAttribute("mNo", request.getParameter("manifest_no"));
          }
          if (request.getAttribute("blNo") == null) {
            request.setAttribute("blNo", request.getParameter("bl_no"));
          }

          flowCtrl.addFlowElement("BlFareAct", "getEirs", 
                                  "ctms/fms/BlEirList.jsp");
          flowCtrl.addFlowElement("ctms/fms/BlEirList.jsp", "", "");
        } 
        else if (actFlag.equalsIgnoreCase("eirList_for_CS")) {
          // Same keep-if-present rule as eirList, followed by the customer service EIR step and
          // page.
          if (request.getAttribute("mNo") == null) {
            request.setAttribute("mNo", request.getParameter("manifest_no"));
          }
          if (request.getAttribute("blNo") == null) {
            request.setAttribute("blNo", request.getParameter("bl_no"));
          }

          flowCtrl.addFlowElement("BlFareAct", "getEirs_for_CS", 
                                  "ctms/fms/BlEirList_for_CS.jsp");
          flowCtrl.addFlowElement("ctms/fms/BlEirList_for_CS.jsp", "", "");
        } 
        else if (actFlag.equalsIgnoreCase("eirFareList")) {
          // Both the bill number and the manifest number are set unconditionally here, overwriting
          // any earlier attribute of the same name.
          request.setAttribute("blNo", request.getParameter("bl_no"));
          request.setAttribute("manifestNo", request.getParameter("manifest_no"));

          flowCtrl.addFlowElement("BlFareAct", "getEirFares", 
                                  "ctms/fms/BlEirList.jsp");
          flowCtrl.addFlowElement("ctms/fms/BlEirFareList.jsp", "", "");
        } 
        else if (actFlag.equalsIgnoreCase("computeEirFares")) {
          // No attributes are set in this branch. After computeEirs, the eirList branch of this
          // servlet fills mNo and blNo from the parameters unless they are already on the request.
          flowCtrl.addFlowElement("BlFareAct", "computeEirs", 
                                  "ctms/fms/BlEirList.jsp");
          flowCtrl.addFlowElement("BlFareCtrl", "eirList", "", "");
        }  
        else if (actFlag.equalsIgnoreCase("computeEirFares_for_CS")) {
          // Customer service counterpart that chains into eirList_for_CS after the
          // computeEirs_for_CS step.
          flowCtrl.addFlowElement("BlFareAct", "computeEirs_for_CS", 
                                  "ctms/fms/BlEirList_for_CS.jsp");
          flowCtrl.addFlowElement("BlFareCtrl", "eirList_for_CS", "", "");
        }  
        else if (actFlag.equalsIgnoreCase("proxyList")) {
          // blNo is the only attribute set before getProxys, and the proxy list page follows.
          request.setAttribute("blNo", request.getParameter("bl_no"));

          flowCtrl.addFlowElement("BlFareAct", "getProxys", 
                                  "ctms/fms/BlProxyList.jsp");
          flowCtrl.addFlowElement("ctms/fms/BlProxyList.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("proxyList_for_CS")) {
          // The customer service branch shows BlProxyList_for_CS.jsp after the getProxys_for_CS
          // step.
          request.setAttribute("blNo", request.getParameter("bl_no"));

          flowCtrl.addFlowElement("BlFareAct", "getProxys_for_CS", 
                                  "ctms/fms/BlProxyList.jsp");
          flowCtrl.addFlowElement("ctms/fms/BlProxyList_for_CS.jsp", "", "");
        }       
        else if (actFlag.equalsIgnoreCase("proxyBlNo")) {
          // proxy_no travels with bl_no to the proxyBlNo step. The follow-up re-enters this
          // servlet with proxyList, which sets blNo again from bl_no and lists the proxies.
          request.setAttribute("blNo", request.getParameter("bl_no"));
          request.setAttribute("proxyNo", request.getParameter("proxy_no"));

          flowCtrl.addFlowElement("BlFareAct", "proxyBlNo", "");
          flowCtrl.addFlowElement("BlFareCtrl", "proxyList", "");
        }
        else if (actFlag.equalsIgnoreCase("ctList")) {
          // ctList loads the bill's CT rows through getCts and shows them.
          request.setAttribute("blNo", request.getParameter("bl_no"));

          flowCtrl.addFlowElement("BlFareAct", "getCts", 
                                  "ctms/fms/BlCtList.jsp");
          flowCtrl.addFlowElement("ctms/fms/BlCtList.jsp", "", "");
        }
        else if (actFlag.equalsIgnoreCase("computeCtCyFare")) {
          // After the fare computation, the follow-up calls this servlet with ctList and the same
          // bl_no, so the CT list is rebuilt from the updated data. A missing bl_no is appended as
          // the text null.
          request.setAttribute("blNo", request.getParameter("bl_no"));

          flowCtrl.addFlowElement("BlFareAct", "computeCtCyFare", 
                                  "");
          flowCtrl.addFlowElement("BlFareCtrl?action_flag=ctList&bl_no=" +
                                  request.getParameter("bl_no"), "", "", "", true);
        }
        else if (actFlag.equalsIgnoreCase("manifestPopList")) {
          // A saved search from manifestPopQuery is replayed only when no manifest_no is given. A
          // non-empty manifest_no always builds fresh criteria, even if a saved search exists.
          HttpSession session = flowCtrl.getCurrentSession();
          if (session.getAttribute("manifestPopQuery") != null && 
              (flowCtrl.getParameter("manifest_no") == null || 
               flowCtrl.getParameter("manifest_no").equalsIgnoreCase(""))) {
            request.setAttribute("selCriteria", 
                                 session.getAttribute("manifestPopQuery"));
          } else {
            Hashtable hs = new Hashtable();
            // Fresh criteria start at page 1 with a start date built from DateUtil's yyyy-MM
            // string plus -01, giving the first day of that month in yyyy-MM-dd form.
            hs.put("st_date1", DateUtil.getAnotherMonthStr("yyyy-MM", -1) + "-01");
            hs.put("page", Integer.valueOf("1"));
            if (flowCtrl.getParameter("manifest_no") != null && 
                !flowCtrl.getParameter("manifest_no").equalsIgnoreCase("")) {
                // With a manifest number, the date bound is removed, so the search is by number
                // alone and is not limited to that month.
                hs.remove("st_date1");
                hs.put("manifest_no", flowCtrl.getParameter("manifest_no"));
            }
            request.setAttribute("selCriteria", hs);
          }
          flowCtrl.addFlowElement("BmsManifestAct", "query", "");
          flowCtrl.addFlowElement("ctms/fms/ManifestQuery.jsp", "", "");
        }
        else if (actFlag.equalsIgnoreCase("manifestPopList_for_CS")) {
          // Uses its own session key and the selCriteria_for_CS attribute, so plain and customer
          // service searches never replace each other.
          HttpSession session = flowCtrl.getCurrentSession();
          if (session.getAttribute("manifestPopQuery_for_CS") != null && 
              (flowCtrl.getParameter("manifest_no") == null || 
               flowCtrl.getParameter("manifest_no").equalsIgnoreCase(""))) {
            request.setAttribute("selCriteria_for_CS", 
                                 session.getAttribute("manifestPopQuery_for_CS"));
          } else {
            // Default criteria built the same way as manifestPopList: page 1, a first-of-month
            // start date, or the manifest number alone when one is given.
            Hashtable hs = new Hashtable();
            hs.put("st_date1", DateUtil.getAnotherMonthStr("yyyy-MM", -1) + "-01");
            hs.put("page", Integer.valueOf("1"));
            if (flowCtrl.getParameter("manifest_no") != null && 
                !flowCtrl.getParameter("manifest_no").equalsIgnoreCase("")) {
                hs.remove("st_date1");
                hs.put("manifest_no", flowCtrl.getParameter("manifest_no"));
            }
            request.setAttribute("selCriteria_for_CS", hs);
          }
          flowCtrl.addFlowElement("BmsManifestAct", "query_for_CS", "");
          flowCtrl.addFlowElement("ctms/fms/ManifestQuery_for_CS.jsp", "", "");
        }
        else if (actFlag.equalsIgnoreCase("manifestPopQuery")) {
          // Only non-empty parameters become criteria, so a blank form field adds no filter. The
          // one Hashtable built here is stored both in the session and on the request.
          Hashtable hs = new Hashtable();
          String tmpStr = request.getParameter("manifest_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("manifest_no", tmpStr);
          }
          tmpStr = request.getParameter("manifest_type");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("manifest_type", tmpStr);
          }
          tmpStr = request.getParameter("voyage_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("voyage_no", tmpStr);
          }
          tmpStr = request.getParameter("st_date1");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("st_date1", tmpStr);
          }
          tmpStr = request.getParameter("st_date2");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("st_date2", tmpStr);
          }
          tmpStr = request.getParameter("ar_date1");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("ar_date1", tmpStr);
          }
          tmpStr = request.getParameter("ar_date2");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("ar_date2", tmpStr);
          }
          tmpStr = request.getParameter("company_id");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("company_id", tmpStr);
          }
          tmpStr = request.getParameter("ship_id");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("ship_id", tmpStr);
          }
          tmpStr = request.getParameter("bl_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("bl_no", tmpStr);
          }
          tmpStr = request.getParameter("status");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("status", tmpStr);
          }
          tmpStr = request.getParameter("container_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("container_no", tmpStr);
          }
          // page and orderBy come through the flow control's typed getters, and only a null result
          // is skipped. If those getters return an empty string, it is still stored.
          Integer page = flowCtrl.getIntegerParameter("page");
          if (page != null) {
            hs.put("page", page);
          }
          tmpStr = flowCtrl.getStringParameter("orderBy");
          if (tmpStr != null) {
              hs.put("orderBy", tmpStr);
          }
          tmpStr = flowCtrl.getCurrCompany();
          if (tmpStr != null) {
            // Drops the last character of the current company value, so a 4-character value keeps
            // its first 3. An empty value gives substring(0, -1), which throws.
            hs.put("company", tmpStr.substring(0, tmpStr.length() - 1));
          }
          // trade_type is fixed at 2, whatever the request holds.
          hs.put("trade_type", "2");

          tmpStr = request.getParameter("f_status");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("f_status", tmpStr);
          }

          HttpSession session = flowCtrl.getCurrentSession();
          // Saving the criteria lets a later manifestPopList without manifest_no reuse this
          // search, including its page and ordering.
          session.setAttribute("manifestPopQuery", hs);

          request.setAttribute("selCriteria", hs);

          flowCtrl.addFlowElement("BmsManifestAct", "query", "");
          flowCtrl.addFlowElement("ctms/fms/ManifestQuery.jsp", "", "");
        }
        else if (actFlag.equalsIgnoreCase("manifestPopQuery_for_CS")) {
          // Builds criteria in the same way as manifestPopQuery, but stores them under the _for_CS
          // session key and request attribute.
          Hashtable hs = new Hashtable();
          String tmpStr = request.getParameter("manifest_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("manifest_no", tmpStr);
          }
          tmpStr = request.getParameter("manifest_type");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("manifest_type", tmpStr);
          }
          tmpStr = request.getParameter("voyage_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("voyage_no", tmpStr);
          }
          tmpStr = request.getParameter("st_date1");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("st_date1", tmpStr);
          }
          tmpStr = request.getParameter("st_date2");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("st_date2", tmpStr);
          }
          tmpStr = request.getParameter("ar_date1");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("ar_date1", tmpStr);
          }
          tmpStr = request.getParameter("ar_date2");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("ar_date2", tmpStr);
          }
          tmpStr = request.getParameter("company_id");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("company_id", tmpStr);
          }
          tmpStr = request.getParameter("ship_id");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("ship_id", tmpStr);
          }
          tmpStr = request.getParameter("bl_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("bl_no", tmpStr);
          }
          tmpStr = request.getParameter("status");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("status", tmpStr);
          }
          tmpStr = request.getParameter("container_no");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("container_no", tmpStr);
          }
          Integer page = flowCtrl.getIntegerParameter("page");
          if (page != null) {
            hs.put("page", page);
          }
          tmpStr = flowCtrl.getStringParameter("orderBy");
          if (tmpStr != null) {
              hs.put("orderBy", tmpStr);
          }
          tmpStr = flowCtrl.getCurrCompany();
          if (tmpStr != null) {
            hs.put("company", tmpStr.substring(0, tmpStr.length() - 1));
          }
          hs.put("trade_type", "2");

          // The customer service search filters on cf_status instead of f_status.
          tmpStr = request.getParameter("cf_status");
          if (tmpStr != null && !tmpStr.equals("")) {
            hs.put("cf_status", tmpStr);
          }

          HttpSession session = flowCtrl.getCurrentSession();
          // Saved for manifestPopList_for_CS to replay when it is opened without a manifest
          // number.
          session.setAttribute("manifestPopQuery_for_CS", hs);

          request.setAttribute("selCriteria_for_CS", hs);

          flowCtrl.addFlowElement("BmsManifestAct", "query_for_CS", "");
          flowCtrl.addFlowElement("ctms/fms/ManifestQuery_for_CS.jsp", "", "");
        }
        else if (actFlag.equalsIgnoreCase("blPopList")) {
          // manifest_no is copied into manifestNo for the blList step of FareComputerAct, followed
          // by the bill list page. blFareFinish also reaches this branch as its follow-up.
          request.setAttribute("manifestNo", request.getParameter("manifest_no"));
          flowCtrl.addFlowElement("FareComputerAct", "blList", "");
          flowCtrl.addFlowElement("ctms/fms/FareComputerBLList.jsp", "", "");
        }
        else if (actFlag.equalsIgnoreCase("blPopList_for_CS")) {
          // Customer service counterpart, reached after blFareFinish_for_CS.
          request.setAttribute("manifestNo", request.getParameter("manifest_no"));
          flowCtrl.addFlowElement("FareComputerAct", "blList_for_CS", "");
          flowCtrl.addFlowElement("ctms/fms/FareComputerBLList_for_CS.jsp", "", "");
        }

        // Hands control to the flow elements registered above, in the order they were added. When
        // no branch matched, none were added by this method.
        flowCtrl.toNextPage();
        myLog.log(LogLevel.FINE, "BlFareCtrl end...");
      }
}
