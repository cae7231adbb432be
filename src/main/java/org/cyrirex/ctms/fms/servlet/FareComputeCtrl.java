/*
 * Routes fare-computation and pay-note requests. `service` reads an action flag from
 * `ServletFlowCtrl` and, where the branch needs it, checks a right code on the session user. It
 * then copies request parameters into request attributes or `DBSets` forms and adds flow elements:
 * handler actions such as `FareComputerAct`, then a JSP, a back URL or this servlet again under
 * another flag. Many actions come in pairs: a plain one and a `_for_CS` one that use their own
 * attribute, handler and page names but the same right codes. A lost session or a failed right
 * check returns early; every other path ends in one `toNextPage` call.
 */
package org.cyrirex.ctms.fms.servlet;

import com.handau.servlet.ControlServlet;
import com.handau.ums.dao.SysUsersDO;
import com.handau.util.DateUtil;
import com.handau.util.ServletFlowCtrl;
import com.handau.util.StringSpliter;
import com.handau.util.StringUtil;
import com.handau.util.db.DBField;
import com.handau.util.db.DBSets;
import com.handau.util.logging.LogLevel;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Besides `service`, the class declares only static right codes, so all per-request state lives in
 * `req`, the session and the flow controller.
 */
public class FareComputeCtrl extends ControlServlet {
    /**
     * Right codes passed to `SysUsersDO.checkRight`. A branch whose code the user lacks sends the
     * user to message page err104 and returns before anything is queued or `toNextPage` is called.
     */
    public static String FARE_RECORD_LOOK = "7510";
    public static String FARE_RECORD_SAVE = "7520";
    public static String FARE_RECORD_CONFIRM = "7530";
    public static String FARE_RECORD_CHANGE = "7540";
    public static String FARE_RECORD_UNCONFIRM = "7550";
    public static String FARE_RECORD_CANCEL = "7560";
    public static String FARE_PAYNOTE_FEEDBACK = "7860";
    public static String FARE_PAYNOTE_CANCEL = "7801";
    public static String FARE_PAYNOTE_PAY_CONFIRM = "7802";
    public static String FARE_PAYNOTE_BALANCE = "7803";
    public static String FARE_PAYNOTE_UNLOCK = "7804";
    public static String FARE_PAYNOTE_NORMAL = "7805";
    public static String FARE_PAYNOTE_BACK = "7806";
    public static String FARE_PAYNOTE_PRINT_INVOICE = "7807";

    /**
     * One `if`/`else` chain compares the flag case-insensitively, so the first matching flag wins.
     * A flag that matches nothing adds no elements, but `toNextPage` still runs. The usual branch
     * shape is right check, copy inputs, add handler elements, then add the page that shows the
     * outcome.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        myLog.log(LogLevel.FINE, "FareComputeCtrl start...");
        // Parent handling runs before this request's flow controller and user are looked up.
        super.service(req, res);
        ServletFlowCtrl flowCtrl = ServletFlowCtrl.getCurrFlowCtrl(req, res);
        SysUsersDO user = getUser(flowCtrl);
        // Without a session user, `lostSession` answers the request, and neither the end log nor
        // `toNextPage` is reached.
        if (user == null) {
            myLog.log(LogLevel.WARNING, "Session Lost!");
            ServletFlowCtrl.lostSession(req, res);
            return;
        }
        String actFlag = flowCtrl.getControlActFlag();
        // A missing or empty flag opens the plain search page with default criteria. This is a
        // one-record `DBSets` whose five flag fields all hold "Y".
        if (actFlag == null || actFlag.equalsIgnoreCase("")) {
            DBSets db = new DBSets();
            db.addField("no_zero_fare", 0);
            db.addField("user_flag", 0);
            db.addField("flag_bl_no", 0);
            db.addField("flag_payer", 0);
            db.addField("flag_manifest_no", 0);
            // The five fields are declared first and one record is opened before any value is set,
            // so the values land in that record.
            db.newRecord();
            db.setValue("no_zero_fare", "Y");
            db.setValue("user_flag", "Y");
            db.setValue("flag_bl_no", "Y");
            db.setValue("flag_payer", "Y");
            db.setValue("flag_manifest_no", "Y");
            // The page reads these defaults from the request attribute `selCriteria`, the same
            // name that later search branches fill from the form.
            flowCtrl.getCurrentReq().setAttribute("selCriteria", db);
            flowCtrl.addFlowElement("ctms/fms/CustomerFarePlat.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("cs")) {
            DBSets db = new DBSets();
            db.addField("no_zero_fare", 0);
            db.addField("user_flag", 0);
            db.addField("flag_bl_no", 0);
            db.addField("flag_payer", 0);
            db.addField("flag_manifest_no", 0);
            db.newRecord();
            db.setValue("no_zero_fare", "Y");
            db.setValue("user_flag", "Y");
            db.setValue("flag_bl_no", "Y");
            db.setValue("flag_payer", "Y");
            db.setValue("flag_manifest_no", "Y");
            flowCtrl.getCurrentReq().setAttribute("selCriteria_for_CS", db);
            flowCtrl.addFlowElement("ctms/fms/CustomerFarePlat_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("confirmFares")) {
            // Preparing a confirmation needs only the save right. The final step,
            // `doConfirmFares`, asks for the separate confirm right.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                req.setAttribute("backAction", req.getParameter("backAction"));
                // The checked rows travel as the raw `farechk` array; it is null when no box was
                // ticked.
                req.setAttribute("farechk", req.getParameterValues("farechk"));
                String[] parmDbs = {"note_no", "payer", "bl_no", "pay_type", "remarks"};
                // `note_no`, `payer`, `bl_no`, `pay_type` and `remarks` become the `payNote` form
                // read by `confirmDt`.
                setReqForm("payNote", parmDbs, req);
                flowCtrl.addFlowElement("FareComputerAct", "confirmDt", "");
            } catch (Exception e) {
                // If anything in the `try` block throws, err112 is stored in `errmsg`. `confirmDt`
                // is queued only when no earlier step threw.
                req.setAttribute("errmsg", "err112");
            }
            // The confirm page is added after the `try` block, so it is shown even after err112
            // and can present that error.
            flowCtrl.addFlowElement("ctms/fms/FareConfirmPage.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("confirmFares_for_CS")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                req.setAttribute("backAction", req.getParameter("backAction"));
                req.setAttribute("farechk", req.getParameterValues("farechk"));
                String[] parmDbs = {"note_no", "payer", "bl_no", "pay_type", "remarks"};
                // The CS twin fills `payNote_for_CS` and queues `confirmDt_for_CS`; the inputs
                // match `confirmFares`.
                setReqForm("payNote_for_CS", parmDbs, req);
                flowCtrl.addFlowElement("FareComputerAct", "confirmDt_for_CS", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("ctms/fms/FareConfirmPage_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("confirmCustFares")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                req.setAttribute("backAction", req.getParameter("backAction"));
                String[] sel = {"manifest_no", "payer", "company", "bl_no", "container_no", "voucher_no", "money_type", "opa_type", "start_date", "status", "end_date", "io_type", "no_zero_fare", "user_flag"};
                setReqForm("selCriteria", sel, req);
                String[] parmDbs = {"note_no", "payer", "pay_type", "remarks"};
                setReqForm("payNote", parmDbs, req);
                // `confirm` reads both forms built just above, so both must be set before it is
                // queued.
                flowCtrl.addFlowElement("FareComputerAct", "confirm", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("ctms/fms/FareConfirmPage.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("confirmCustFares_for_CS")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                req.setAttribute("backAction", req.getParameter("backAction"));
                // The CS criteria list adds `like_payer` to the plain list.
                String[] sel = {"manifest_no", "payer", "company", "bl_no", "container_no", "voucher_no", "money_type", "opa_type", "start_date", "status", "end_date", "io_type", "no_zero_fare", "user_flag", "like_payer"};
                setReqForm("selCriteria_for_CS", sel, req);
                String[] parmDbs = {"note_no", "payer", "pay_type", "remarks"};
                setReqForm("payNote_for_CS", parmDbs, req);
                flowCtrl.addFlowElement("FareComputerAct", "confirm_for_CS", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("ctms/fms/FareConfirmPage_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("statFares")) {
            // `page` is optional. When present it must be digit text, because `new Integer` parses
            // it; for example, page=3 gives the attribute Integer 3.
            String tmp = req.getParameter("page");
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("page", new Integer(tmp));
            }
            // Unlike the detail lookup, the stat form carries `like_payer` but neither `note_no`
            // nor `fare_cd`.
            String[] parmDbs = {"manifest_no", "payer", "company", "bl_no", "container_no", "voucher_no", "money_type", "opa_type", "status", "start_date", "end_date", "io_type", "no_zero_fare", "user_flag", "like_payer"};
            setReqForm("selCriteria", parmDbs, req);
            // The stat handler is added before the platform page, so the page comes after the
            // figures are prepared.
            flowCtrl.addFlowElement("FareComputerAct", "statFares", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerFarePlat.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("statFares_for_CS")) {
            String tmp = req.getParameter("page");
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("page", new Integer(tmp));
            }
            // The CS stat criteria add `note_no`, the two fare-code selection fields,
            // `flag_bl_no`, `flag_payer` and `a_payer` to the plain list.
            String[] parmDbs = {"manifest_no", "payer", "company", "bl_no", "container_no", "voucher_no", "money_type", "opa_type", "status", "start_date", "end_date", "io_type", "no_zero_fare", "user_flag", "like_payer", "note_no", "fare_cd_sel", "_fare_cd_sel", "flag_bl_no", "flag_payer", "a_payer"};
            setReqForm("selCriteria_for_CS", parmDbs, req);
            flowCtrl.addFlowElement("FareComputerAct", "statFares_for_CS", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerFarePlat_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("lookOneFareDt")) {
            // The detail lookup keeps the search fields and adds `note_no` and `fare_cd` to the
            // criteria handed to `queryFares`.
            String[] parmDbs = {"manifest_no", "payer", "company", "bl_no", "container_no", "voucher_no", "money_type", "opa_type", "status", "note_no", "start_date", "end_date", "io_type", "no_zero_fare", "user_flag", "fare_cd"};
            setReqForm("selCriteria", parmDbs, req);
            flowCtrl.addFlowElement("FareComputerAct", "queryFares", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerFareDt.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("lookOneFareDt_for_CS")) {
            // The CS detail lookup uses the same field list as the plain one; only the form,
            // handler and page names differ.
            String[] parmDbs = {"manifest_no", "payer", "company", "bl_no", "container_no", "voucher_no", "money_type", "opa_type", "status", "note_no", "start_date", "end_date", "io_type", "no_zero_fare", "user_flag", "fare_cd"};
            setReqForm("selCriteria_for_CS", parmDbs, req);
            flowCtrl.addFlowElement("FareComputerAct", "queryFares_for_CS", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerFareDt_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("saveFare")) {
            // `saveFare` passes the record number plus any number of `exp_parameter` values of the
            // form key=value to `ShipFareAct` `manual`, collected in a `Hashtable` under
            // `sysParams`.
            req.setAttribute("record_no", req.getParameter("record_no"));
            String[] params = req.getParameterValues("exp_parameter");
            if (params != null) {
                Hashtable hs = new Hashtable();
                int i = 0;
                while (i < params.length) {
                    // Each entry needs an "=", and the split is at the first one: "rate=1=2"
                    // yields key "rate" and value "1=2". A repeated key keeps the later value,
                    // because `put` replaces the earlier one.
                    int idx = params[i].indexOf("=");
                    hs.put(params[i].substring(0, idx), params[i].substring(idx + 1));
                    i++;
                }
                // With no `exp_parameter` values, `sysParams` is not set at all, rather than set
                // to an empty table.
                req.setAttribute("sysParams", hs);
            }
            flowCtrl.addFlowElement("ShipFareAct", "manual", "");
            // `backAction` carries the follow-up action with "&" written as "@and@", so it fits in
            // one parameter. `replaceAll` restores it: "X?a=1@and@b=2" becomes "X?a=1&b=2".
            // Without `backAction` the info dialog is shown.
            String backUrl = req.getParameter("backAction");
            if (backUrl != null) {
                flowCtrl.addFlowElement(backUrl.replaceAll("@and@", "&"), "", "", "", true);
            } else {
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("saveFare_for_CS")) {
            // The CS twin parses `exp_parameter` the same way; only the handler flag
            // `manual_for_CS` differs.
            req.setAttribute("record_no", req.getParameter("record_no"));
            String[] params = req.getParameterValues("exp_parameter");
            if (params != null) {
                Hashtable hs = new Hashtable();
                int i = 0;
                while (i < params.length) {
                    int idx = params[i].indexOf("=");
                    hs.put(params[i].substring(0, idx), params[i].substring(idx + 1));
                    i++;
                }
                req.setAttribute("sysParams", hs);
            }
            flowCtrl.addFlowElement("ShipFareAct", "manual_for_CS", "");
            String backUrl = req.getParameter("backAction");
            // As in `saveFare`, `backAction` is decoded from "@and@" to "&"; without it the info
            // dialog is shown.
            if (backUrl != null) {
                flowCtrl.addFlowElement(backUrl.replaceAll("@and@", "&"), "", "", "", true);
            } else {
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("open")) {
            // Viewing a manifest's fares needs the look right. `manifest_no` is exposed as
            // `manifestNo`.
            if (!user.checkRight(FARE_RECORD_LOOK)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            req.setAttribute("manifestNo", req.getParameter("manifest_no"));
            // `fareStatus` is set whenever the parameter exists, even as an empty string, and is
            // absent otherwise.
            String s = req.getParameter("fare_status");
            if (s != null) {
                req.setAttribute("fareStatus", s);
            }
            // `firstFare` is queued before `FareComputerMain.jsp`, so the main page comes after
            // the handler step.
            flowCtrl.addFlowElement("FareComputerAct", "firstFare", "");
            flowCtrl.addFlowElement("ctms/fms/FareComputerMain.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("listBL")) {
            if (!user.checkRight(FARE_RECORD_LOOK)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            req.setAttribute("manifestNo", req.getParameter("manifest_no"));
            // The bill list shares the look right and the `manifestNo` attribute with `open` but
            // queues `blList`.
            flowCtrl.addFlowElement("FareComputerAct", "blList", "");
            flowCtrl.addFlowElement("ctms/fms/FareComputerBLList.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("listBL_for_CS")) {
            if (!user.checkRight(FARE_RECORD_LOOK)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            req.setAttribute("manifestNo", req.getParameter("manifest_no"));
            flowCtrl.addFlowElement("FareComputerAct", "blList_for_CS", "");
            flowCtrl.addFlowElement("ctms/fms/FareComputerBLList_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("openOther")) {
            if (!user.checkRight(FARE_RECORD_LOOK)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // `openOther` loads fares by bill and voucher. With `do_compute` exactly "Y" (case
            // matters here, unlike the action flag), `voucherFare` is queued ahead of
            // `openByVoucher`, so computation precedes loading.
            req.setAttribute("blNo", req.getParameter("bl_no"));
            req.setAttribute("voucherNo", req.getParameter("voucher_no"));
            if ("Y".equals(req.getParameter("do_compute"))) {
                req.setAttribute("payer", req.getParameter("payer"));
                flowCtrl.addFlowElement("FareComputerAct", "voucherFare", "");
            }
            flowCtrl.addFlowElement("FareComputerAct", "openByVoucher", "");
            flowCtrl.addFlowElement("ctms/fms/FareComputerOt.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("openOther_for_CS")) {
            if (!user.checkRight(FARE_RECORD_LOOK)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // The CS variant sets only `voucherNo` and leaves `blNo` unset.
            req.setAttribute("voucherNo", req.getParameter("voucher_no"));
            if ("Y".equals(req.getParameter("do_compute"))) {
                req.setAttribute("payer", req.getParameter("payer"));
                flowCtrl.addFlowElement("FareComputerAct", "voucherFare_for_CS", "");
            }
            flowCtrl.addFlowElement("FareComputerAct", "openByVoucher_for_CS", "");
            flowCtrl.addFlowElement("ctms/fms/FareComputerOt_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("computeManifest")) {
            // Manifest computation needs the save right. Its result is shown in the info dialog,
            // which is added after the `try` block whether or not err112 was recorded.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                req.setAttribute("manifest_no", req.getParameter("manifest_no"));
                flowCtrl.addFlowElement("FareComputerAct", "computeManifest", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("computeManifest_for_CS")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                // The CS twin uses the same `manifest_no` attribute name and queues
                // `computeManifest_for_CS`.
                req.setAttribute("manifest_no", req.getParameter("manifest_no"));
                flowCtrl.addFlowElement("FareComputerAct", "computeManifest_for_CS", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("CyFareByExManifest")) {
            // This flag has no CS twin. It uses the save right and the same `manifest_no`
            // attribute as `computeManifest`, but a different handler flag.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                req.setAttribute("manifest_no", req.getParameter("manifest_no"));
                flowCtrl.addFlowElement("FareComputerAct", "CyFareByExManifest", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("doConfirmFares")) {
            // Completing a confirmation needs `FARE_RECORD_CONFIRM`, while building the confirm
            // page needs only `FARE_RECORD_SAVE`.
            if (!user.checkRight(FARE_RECORD_CONFIRM)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            flowCtrl.addFlowElement("FareComputerAct", "doConfirm", "");
            // The return target is encoded the same way as in `saveFare`: "@and@" stands for "&".
            String backUrl = req.getParameter("backAction");
            if (backUrl != null) {
                flowCtrl.addFlowElement(backUrl.replaceAll("@and@", "&"), "", "", "", true);
            } else {
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("doConfirmFares_for_CS")) {
            if (!user.checkRight(FARE_RECORD_CONFIRM)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            flowCtrl.addFlowElement("FareComputerAct", "doConfirm_for_CS", "");
            // The CS twin decodes the return target the same way and falls back to the info
            // dialog.
            String backUrl = req.getParameter("backAction");
            if (backUrl != null) {
                flowCtrl.addFlowElement(backUrl.replaceAll("@and@", "&"), "", "", "", true);
            } else {
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("savePayNote")) {
            // Saving a pay note needs the save right. The `else` holds the whole success path,
            // though the `return` above would already end the method.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "savePayNote", "");
                // The `backAction` decoding is the same as in the other save branches.
                String backUrl = req.getParameter("backAction");
                if (backUrl != null) {
                    flowCtrl.addFlowElement(backUrl.replaceAll("@and@", "&"), "", "", "", true);
                } else {
                    flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
                }
            }
        } else if (actFlag.equalsIgnoreCase("savePayNote_for_CS")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                // The CS twin queues `savePayNote_for_CS` and decodes the return target in the
                // same way.
                flowCtrl.addFlowElement("FareComputerAct", "savePayNote_for_CS", "");
                String backUrl = req.getParameter("backAction");
                if (backUrl != null) {
                    flowCtrl.addFlowElement(backUrl.replaceAll("@and@", "&"), "", "", "", true);
                } else {
                    flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
                }
            }
        } else if (actFlag.equalsIgnoreCase("queryPayNote")) {
            // `orderBy` is passed through only when `noEmptyString` gives a non-null value.
            String tmp = req.getParameter("orderBy");
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("orderBy", tmp);
            }
            tmp = req.getParameter("page");
            // The criteria form and the query handler are set up only when `page` is present. A
            // first open without `page` shows the query page with no search run.
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("page", new Integer(tmp));
                String[] parmDbs = {"note_no", "payer", "company", "pay_type", "status", "date_sel", "start_date", "end_date", "user_type", "user", "io_type", "ship_name", "bl_no"};
                setReqForm("selCriteria", parmDbs, req);
                flowCtrl.addFlowElement("FareComputerAct", "queryPayNote", "");
            }
            flowCtrl.addFlowElement("ctms/fms/FarePayNoteQuery.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("queryPayNote_for_CS")) {
            // The CS twin repeats the plain query branch, including the rule that no search runs
            // without `page`.
            String tmp = req.getParameter("orderBy");
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("orderBy", tmp);
            }
            tmp = req.getParameter("page");
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("page", new Integer(tmp));
                // The CS query adds `noted_days1` and `noted_days2` to the plain field list.
                String[] parmDbs = {"note_no", "payer", "company", "pay_type", "status", "date_sel", "start_date", "end_date", "user_type", "user", "io_type", "ship_name", "bl_no", "noted_days1", "noted_days2"};
                setReqForm("selCriteria_for_CS", parmDbs, req);
                flowCtrl.addFlowElement("FareComputerAct", "queryPayNote_for_CS", "");
            }
            flowCtrl.addFlowElement("ctms/fms/FarePayNoteQuery_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("custNoteList")) {
            // The note-detail list needs no `page` parameter; it always fills `selCriteria` and
            // queues `custNoteDtList`.
            String[] parmDbs = {"note_no", "payer", "company", "pay_type", "status", "ship_name", "bl_no", "date_sel", "user_type", "user", "start_date", "end_date", "io_type"};
            setReqForm("selCriteria", parmDbs, req);
            flowCtrl.addFlowElement("FareComputerAct", "custNoteDtList", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerNoteDtList.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("custNoteList_for_CS")) {
            // Same field list as the plain variant, stored under `selCriteria_for_CS`.
            String[] parmDbs = {"note_no", "payer", "company", "pay_type", "status", "ship_name", "bl_no", "date_sel", "user_type", "user", "start_date", "end_date", "io_type"};
            setReqForm("selCriteria_for_CS", parmDbs, req);
            flowCtrl.addFlowElement("FareComputerAct", "custNoteDtList_for_CS", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerNoteDtList_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("custNoteReport")) {
            // The two report flags use `FareReportAct` instead of `FareComputerAct` and share
            // `FareReport.jsp`. `custFareList` differs only in its handler flag and the extra
            // `fare_cd` field.
            String tmp = req.getParameter("orderBy");
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("orderBy", tmp);
            }
            String[] parmDbs = {"note_no", "payer", "pay_type", "io_type", "status", "start_date", "end_date"};
            setReqForm("selCriteria", parmDbs, req);
            flowCtrl.addFlowElement("FareReportAct", "custNoteList", "");
            flowCtrl.addFlowElement("ctms/fms/FareReport.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("custFareList")) {
            String tmp = req.getParameter("orderBy");
            if (StringUtil.noEmptyString(tmp) != null) {
                req.setAttribute("orderBy", tmp);
            }
            // `fare_cd` is the one field this list has that `custNoteReport` lacks.
            String[] parmDbs = {"note_no", "payer", "pay_type", "io_type", "status", "start_date", "end_date", "fare_cd"};
            setReqForm("selCriteria", parmDbs, req);
            flowCtrl.addFlowElement("FareReportAct", "custFareList", "");
            flowCtrl.addFlowElement("ctms/fms/FareReport.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("openPayNote")) {
            try {
                // `note_no` is exposed as `noteNo` for `getPayNote`. The pay-note page is added
                // outside the `try` block, so it shows even after err112.
                req.setAttribute("noteNo", req.getParameter("note_no"));
                flowCtrl.addFlowElement("FareComputerAct", "getPayNote", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("ctms/fms/FarePayNote.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("openPayNote_for_CS")) {
            try {
                // The CS twin uses the same `noteNo` attribute name and queues
                // `getPayNote_for_CS`.
                req.setAttribute("noteNo", req.getParameter("note_no"));
                flowCtrl.addFlowElement("FareComputerAct", "getPayNote_for_CS", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("ctms/fms/FarePayNote_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("lookFareDt")) {
            // A `note_no` in the request wins. Otherwise the session's `payNote` set supplies it,
            // but only when that set exists and is not empty.
            String noteNo = req.getParameter("note_no");
            if (noteNo == null) {
                DBSets p = (DBSets) req.getSession().getAttribute("payNote");
                if (p != null && !p.isEmpty()) {
                    // `next()` is called before `note_no` is read, so the value comes from the
                    // record that call moves to.
                    p.next();
                    noteNo = p.getStringValue("note_no");
                }
            }
            // With no note number from either source, `getPayNoteFares` is skipped and the page
            // opens with nothing loaded.
            if (noteNo != null) {
                req.setAttribute("noteNo", noteNo);
                flowCtrl.addFlowElement("FareComputerAct", "getPayNoteFares", "");
            }
            flowCtrl.addFlowElement("ctms/fms/PayNoteFareDt.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("lookFareDt_for_CS")) {
            String noteNo = req.getParameter("note_no");
            if (noteNo == null) {
                // The CS variant falls back to the same session key, `payNote`, as the plain one.
                DBSets p = (DBSets) req.getSession().getAttribute("payNote");
                if (p != null && !p.isEmpty()) {
                    p.next();
                    noteNo = p.getStringValue("note_no");
                }
            }
            if (noteNo != null) {
                req.setAttribute("noteNo", noteNo);
                flowCtrl.addFlowElement("FareComputerAct", "getPayNoteFares_for_CS", "");
            }
            flowCtrl.addFlowElement("ctms/fms/PayNoteFareDt_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("confirmPayNote")) {
            // The right depends on `confirm_status`: "4" needs `FARE_PAYNOTE_BALANCE`, and any
            // other value or none needs `FARE_PAYNOTE_PAY_CONFIRM`. For example, confirm_status=4
            // checks "7803" and confirm_status=2 checks "7802".
            if (!user.checkRight("4".equals(req.getParameter("confirm_status")) ? FARE_PAYNOTE_BALANCE : FARE_PAYNOTE_PAY_CONFIRM)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            flowCtrl.addFlowElement("FareComputerAct", "confirmPayNote", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("confirmPayNote_for_CS")) {
            // The CS twin chooses the right code by the same rule on `confirm_status`.
            if (!user.checkRight("4".equals(req.getParameter("confirm_status")) ? FARE_PAYNOTE_BALANCE : FARE_PAYNOTE_PAY_CONFIRM)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            flowCtrl.addFlowElement("FareComputerAct", "confirmPayNote_for_CS", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("unconfirmPayNote")) {
            // Unconfirming returns to the pay-note page after the handler, whereas
            // `confirmPayNote` ends on the info dialog.
            if (!user.checkRight(FARE_PAYNOTE_BACK)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "unconfirmPayNote", "");
                flowCtrl.addFlowElement("ctms/fms/FarePayNote.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("unconfirmPayNote_for_CS")) {
            if (!user.checkRight(FARE_PAYNOTE_BACK)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "unconfirmPayNote_for_CS", "");
                flowCtrl.addFlowElement("ctms/fms/FarePayNote_for_CS.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("unLockPayNote")) {
            // Unlocking has its own right code and, like unconfirming, ends on the pay-note page.
            if (!user.checkRight(FARE_PAYNOTE_UNLOCK)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "unLockPayNote", "");
                flowCtrl.addFlowElement("ctms/fms/FarePayNote.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("unLockPayNote_for_CS")) {
            if (!user.checkRight(FARE_PAYNOTE_UNLOCK)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "unLockPayNote_for_CS", "");
                flowCtrl.addFlowElement("ctms/fms/FarePayNote_for_CS.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("cancelPayNote")) {
            // Cancelling a pay note needs `FARE_PAYNOTE_CANCEL` and reports through the info
            // dialog.
            if (!user.checkRight(FARE_PAYNOTE_CANCEL)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "cancelPayNote", "");
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("cancelPayNote_for_CS")) {
            if (!user.checkRight(FARE_PAYNOTE_CANCEL)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "cancelPayNote_for_CS", "");
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("waitConfirm")) {
            // `waitConfirm` is guarded by the save right rather than a pay-note code.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "waitConfirm", "");
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("waitConfirm_for_CS")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "waitConfirm_for_CS", "");
                flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("customerFeedback")) {
            // Feedback saves `status` and `feed_remarks` into `payNote`. It then queues this
            // servlet with flag `customerPayList`, so the list below is rebuilt from the same
            // request's `from_date`, `to_date` and `status` parameters.
            if (!user.checkRight(FARE_PAYNOTE_FEEDBACK)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            String[] p = {"note_no", "status", "feed_remarks"};
            setReqForm("payNote", p, req);
            flowCtrl.addFlowElement("FareComputerAct", "customerFeedback", "");
            flowCtrl.addFlowElement("FareComputeCtrl", "customerPayList", "");
        } else if (actFlag.equalsIgnoreCase("customerFeedback_for_CS")) {
            if (!user.checkRight(FARE_PAYNOTE_FEEDBACK)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            String[] p = {"note_no", "status", "feed_remarks"};
            // The CS twin fills `payNote_for_CS` and queues `customerPayList_for_CS`.
            setReqForm("payNote_for_CS", p, req);
            flowCtrl.addFlowElement("FareComputerAct", "customerFeedback_for_CS", "");
            flowCtrl.addFlowElement("FareComputeCtrl", "customerPayList_for_CS", "");
        } else if (actFlag.equalsIgnoreCase("customerPayList")) {
            // These criteria are a plain `Hashtable`, not a `DBSets` form, so the list handler
            // reads them as string keys.
            Hashtable hs = new Hashtable();
            String tmpStr = req.getParameter("from_date");
            if (tmpStr != null && !tmpStr.equals("")) {
                hs.put("from_date", tmpStr);
            } else {
                // A missing or empty `from_date` defaults to January 1 of the current year: the
                // year text from `DateUtil` plus "-01-01".
                hs.put("from_date", DateUtil.getNowStr("yyyy") + "-01-01");
            }
            tmpStr = req.getParameter("to_date");
            if (tmpStr != null && !tmpStr.equals("")) {
                // `to_date` is left out entirely when it is not given, so there is no default
                // upper bound.
                hs.put("to_date", tmpStr);
            }
            tmpStr = req.getParameter("status");
            if (tmpStr != null && !tmpStr.equals("")) {
                hs.put("status", tmpStr);
            } else {
                // A missing or empty `status` defaults to "5".
                hs.put("status", "5");
            }
            req.setAttribute("selCriteria", hs);
            flowCtrl.addFlowElement("FareComputerAct", "customerPayList", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerPayNoteList.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("customerPayList_for_CS")) {
            Hashtable hs = new Hashtable();
            // The CS list applies the same defaults and stores them under `selCriteria_for_CS`.
            String tmpStr = req.getParameter("from_date");
            if (tmpStr != null && !tmpStr.equals("")) {
                hs.put("from_date", tmpStr);
            } else {
                hs.put("from_date", DateUtil.getNowStr("yyyy") + "-01-01");
            }
            tmpStr = req.getParameter("to_date");
            if (tmpStr != null && !tmpStr.equals("")) {
                hs.put("to_date", tmpStr);
            }
            tmpStr = req.getParameter("status");
            if (tmpStr != null && !tmpStr.equals("")) {
                hs.put("status", tmpStr);
            } else {
                hs.put("status", "5");
            }
            req.setAttribute("selCriteria_for_CS", hs);
            flowCtrl.addFlowElement("FareComputerAct", "customerPayList_for_CS", "");
            flowCtrl.addFlowElement("ctms/fms/CustomerPayNoteList_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("billPrint")) {
            // Bill printing needs the save right and queues `billPrint` before the print page.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "billPrint", "");
                flowCtrl.addFlowElement("ctms/fms/FareBillPrint.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("billPrint_for_CS")) {
            // The CS twin of bill printing uses the same right and its own handler and page.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            } else {
                flowCtrl.addFlowElement("FareComputerAct", "billPrint_for_CS", "");
                flowCtrl.addFlowElement("ctms/fms/FareBillPrint_for_CS.jsp", "", "");
            }
        } else if (actFlag.equalsIgnoreCase("confirmInVoucher")) {
            // Confirming by voucher sets `backAction` to "openOther" as a fixed attribute instead
            // of copying the request parameter. It shares `confirmDt` and `FareConfirmPage.jsp`
            // with `confirmFares`.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                req.setAttribute("backAction", "openOther");
                // The voucher number travels as `voucherNo` next to the checked `farechk` rows.
                req.setAttribute("voucherNo", req.getParameter("voucher_no"));
                req.setAttribute("farechk", req.getParameterValues("farechk"));
                String[] parmDbs = {"note_no", "payer", "pay_type", "remarks"};
                setReqForm("payNote", parmDbs, req);
                flowCtrl.addFlowElement("FareComputerAct", "confirmDt", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            flowCtrl.addFlowElement("ctms/fms/FareConfirmPage.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("singleNew")) {
            // New single fares need the change right. `defineType` ["moneyUnit"] is set for
            // `GenDefineAct` `getByDefType`, which is queued before `FareComputerAct` `singleNew`.
            // These elements use the four-argument `addFlowElement`.
            if (!user.checkRight(FARE_RECORD_CHANGE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            String[] moneytype = {"moneyUnit"};
            req.setAttribute("defineType", moneytype);
            flowCtrl.addFlowElement("GenDefineAct", "getByDefType", "", "");
            flowCtrl.addFlowElement("FareComputerAct", "singleNew", "", "");
            flowCtrl.addFlowElement("ctms/fms/FareSingleNew.jsp", "", "", "");
        } else if (actFlag.equalsIgnoreCase("singleNew_for_CS")) {
            // The CS twin sets the same `defineType` and queues `singleNew_for_CS`.
            if (!user.checkRight(FARE_RECORD_CHANGE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            String[] moneytype = {"moneyUnit"};
            req.setAttribute("defineType", moneytype);
            flowCtrl.addFlowElement("GenDefineAct", "getByDefType", "", "");
            flowCtrl.addFlowElement("FareComputerAct", "singleNew_for_CS", "", "");
            flowCtrl.addFlowElement("ctms/fms/FareSingleNew_for_CS.jsp", "", "", "");
        } else if (actFlag.equalsIgnoreCase("singleOpen")) {
            if (!user.checkRight(FARE_RECORD_CHANGE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                // `record_no` becomes `recordNo` for `openSingle`. The money-unit lookup and the
                // page follow the `try` block, so they are queued even after err112.
                req.setAttribute("recordNo", req.getParameter("record_no"));
                flowCtrl.addFlowElement("FareComputerAct", "openSingle", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            String[] moneytype = {"moneyUnit"};
            req.setAttribute("defineType", moneytype);
            flowCtrl.addFlowElement("GenDefineAct", "getByDefType", "", "");
            flowCtrl.addFlowElement("ctms/fms/FareSingleNew.jsp", "", "", "");
        } else if (actFlag.equalsIgnoreCase("singleOpen_for_CS")) {
            if (!user.checkRight(FARE_RECORD_CHANGE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            try {
                // The CS twin reads `record_no` the same way and reuses `FareSingleNew_for_CS.jsp`
                // for editing.
                req.setAttribute("recordNo", req.getParameter("record_no"));
                flowCtrl.addFlowElement("FareComputerAct", "openSingle_for_CS", "");
            } catch (Exception e) {
                req.setAttribute("errmsg", "err112");
            }
            String[] moneytype = {"moneyUnit"};
            req.setAttribute("defineType", moneytype);
            flowCtrl.addFlowElement("GenDefineAct", "getByDefType", "", "");
            flowCtrl.addFlowElement("ctms/fms/FareSingleNew_for_CS.jsp", "", "", "");
        } else if (actFlag.equalsIgnoreCase("singleNewSave")) {
            if (!user.checkRight(FARE_RECORD_CHANGE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // These declarations give the names `setReqForm` uses to build the `fareRecord` form
            // from the request; it returns that set for the container loop below.
            DBField[] dfs = new DBField[14];
            dfs[0] = new DBField("record_no", 10);
            dfs[1] = new DBField("manifest_no", 0);
            dfs[2] = new DBField("bl_no", 0);
            dfs[3] = new DBField("container_no", 0);
            dfs[4] = new DBField("voucher_no", 0);
            dfs[5] = new DBField("fare_cd", 0);
            dfs[6] = new DBField("fare_date", 20);
            dfs[7] = new DBField("fare_value", 12);
            dfs[8] = new DBField("money_type", 0);
            dfs[9] = new DBField("berth_in", 0);
            dfs[10] = new DBField("condition", 0);
            dfs[11] = new DBField("payer", 0);
            dfs[12] = new DBField("note_no", 0);
            DBSets db = setReqForm("fareRecord", dfs, req);
            // `fare_date` is read once from the form record, so every added container record gets
            // the same timestamp.
            Timestamp fareDate = (Timestamp) db.getValue("fare_date");
            String multiCt = req.getParameter("multiContainer");
            // `multiContainer` is used only when its trimmed length exceeds one character. A blank
            // or single character leaves just the form record.
            if (multiCt != null && multiCt.trim().length() > 1) {
                // pairs of container number and condition separated by "|"
                StringSpliter split = new StringSpliter(multiCt, "|");
                // Values are taken two at a time, container then condition. "C1|A|C2|B" adds two
                // records (C1/A and C2/B), while "C1|A|C2" adds one, because the lone trailing C2
                // fails the second `hasMore` check.
                while (true) {
                    if (!split.hasMore()) {
                        break;
                    }
                    String ct = split.next();
                    if (!split.hasMore()) {
                        break;
                    }
                    // Each extra record copies manifest, bill, voucher, fare code, money type and
                    // payer straight from the request parameters. `berth_in`, `note_no` and
                    // `record_no` stay unset.
                    db.newRecord();
                    db.setValue("container_no", ct);
                    db.setValue("condition", split.next());
                    db.setValue("manifest_no", req.getParameter("manifest_no"));
                    db.setValue("bl_no", req.getParameter("bl_no"));
                    db.setValue("voucher_no", req.getParameter("voucher_no"));
                    db.setValue("fare_cd", req.getParameter("fare_cd"));
                    db.setValue("money_type", req.getParameter("money_type"));
                    db.setValue("payer", req.getParameter("payer"));
                    db.setValue("fare_date", fareDate);
                    try {
                        // A missing or unparsable `fare_value` is printed and skipped, so that
                        // record has no `fare_value` and the loop goes on to the next pair.
                        db.setValue("fare_value", new BigDecimal(req.getParameter("fare_value")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // `saveFareRecord` receives the form record plus any container records added above.
            flowCtrl.addFlowElement("FareComputerAct", "saveFareRecord", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("singleNewSave_for_CS")) {
            if (!user.checkRight(FARE_RECORD_CHANGE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            DBField[] dfs = new DBField[14];
            dfs[0] = new DBField("record_no", 10);
            dfs[1] = new DBField("manifest_no", 0);
            dfs[2] = new DBField("bl_no", 0);
            dfs[3] = new DBField("container_no", 0);
            dfs[4] = new DBField("voucher_no", 0);
            dfs[5] = new DBField("fare_cd", 0);
            dfs[6] = new DBField("fare_date", 20);
            dfs[7] = new DBField("fare_value", 12);
            dfs[8] = new DBField("money_type", 0);
            dfs[9] = new DBField("berth_in", 0);
            dfs[10] = new DBField("condition", 0);
            dfs[11] = new DBField("payer", 0);
            dfs[12] = new DBField("note_no", 0);
            // The CS twin builds `fareRecord_for_CS` with the same fields and the same
            // container-pair expansion.
            DBSets db = setReqForm("fareRecord_for_CS", dfs, req);
            Timestamp fareDate = (Timestamp) db.getValue("fare_date");
            String multiCt = req.getParameter("multiContainer");
            if (multiCt != null && multiCt.trim().length() > 1) {
                StringSpliter split = new StringSpliter(multiCt, "|");
                while (true) {
                    if (!split.hasMore()) {
                        break;
                    }
                    String ct = split.next();
                    if (!split.hasMore()) {
                        break;
                    }
                    // Extra CS records copy the same request parameters as the plain branch and
                    // leave the same fields unset.
                    db.newRecord();
                    db.setValue("container_no", ct);
                    db.setValue("condition", split.next());
                    db.setValue("manifest_no", req.getParameter("manifest_no"));
                    db.setValue("bl_no", req.getParameter("bl_no"));
                    db.setValue("voucher_no", req.getParameter("voucher_no"));
                    db.setValue("fare_cd", req.getParameter("fare_cd"));
                    db.setValue("money_type", req.getParameter("money_type"));
                    db.setValue("payer", req.getParameter("payer"));
                    db.setValue("fare_date", fareDate);
                    try {
                        db.setValue("fare_value", new BigDecimal(req.getParameter("fare_value")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // `saveFareRecord_for_CS` reads `fareRecord_for_CS`, which holds the form record and
            // any container records.
            flowCtrl.addFlowElement("FareComputerAct", "saveFareRecord_for_CS", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("newPayNote")) {
            // The blank pay-note entry has no CS twin. It loads money units through `GenDefineAct`
            // and runs `FareDefAct` `list` before the page.
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            String[] moneytype = {"moneyUnit"};
            req.setAttribute("defineType", moneytype);
            flowCtrl.addFlowElement("GenDefineAct", "getByDefType", "", "");
            flowCtrl.addFlowElement("FareDefAct", "list", "", "");
            flowCtrl.addFlowElement("ctms/fms/FarePayNoteNew.jsp", "", "", "");
        } else if (actFlag.equalsIgnoreCase("singleConfirmSave")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // Saves one edited fare record (only the seven declared fields) and the pay-note
            // header in one request, then queues `getPayNote` before `FarePayNote.jsp`.
            DBField[] dfs = new DBField[7];
            dfs[0] = new DBField("record_no", 10);
            dfs[1] = new DBField("fare_cd", 0);
            dfs[2] = new DBField("fare_value", 12);
            dfs[3] = new DBField("money_type", 0);
            dfs[4] = new DBField("qty", 0);
            dfs[5] = new DBField("condition", 0);
            dfs[6] = new DBField("payer", 0);
            setReqForm("fareRecord", dfs, req);
            String[] parmDbs = {"note_no", "payer", "pay_type", "remarks"};
            setReqForm("payNote", parmDbs, req);
            flowCtrl.addFlowElement("FareComputerAct", "singleConfirmSave", "");
            // `getPayNote` is queued after the save, so the note is reloaded after
            // `singleConfirmSave` runs.
            flowCtrl.addFlowElement("FareComputerAct", "getPayNote", "");
            flowCtrl.addFlowElement("ctms/fms/FarePayNote.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("singleConfirmSave_for_CS")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            DBField[] dfs = new DBField[7];
            dfs[0] = new DBField("record_no", 10);
            dfs[1] = new DBField("fare_cd", 0);
            dfs[2] = new DBField("fare_value", 12);
            dfs[3] = new DBField("money_type", 0);
            dfs[4] = new DBField("qty", 0);
            dfs[5] = new DBField("condition", 0);
            dfs[6] = new DBField("payer", 0);
            // The CS twin fills `fareRecord_for_CS` and `payNote_for_CS`, then queues the CS save
            // and reload.
            setReqForm("fareRecord_for_CS", dfs, req);
            String[] parmDbs = {"note_no", "payer", "pay_type", "remarks"};
            setReqForm("payNote_for_CS", parmDbs, req);
            flowCtrl.addFlowElement("FareComputerAct", "singleConfirmSave_for_CS", "");
            flowCtrl.addFlowElement("FareComputerAct", "getPayNote_for_CS", "");
            flowCtrl.addFlowElement("ctms/fms/FarePayNote_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("cancelFares")) {
            if (!user.checkRight(FARE_RECORD_CANCEL)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // Builds one record per posted `record_no` with status "C". `confirm_time` is given as
            // the SQL text SYSDATE through `setSqlStr`, and `note_no` is declared but never set in
            // this branch.
            DBSets db = new DBSets();
            db.addPkField("record_no", 10);
            db.addField("status", 1);
            db.addField("confirm_time", 21);
            db.addField("note_no", 0);
            db.setSqlStr("confirm_time", "SYSDATE");
            String[] rds = req.getParameterValues("record_no");
            int i = 0;
            // `rds` is null when no `record_no` is posted, and the loop then adds nothing.
            while (rds != null && i < rds.length) {
                db.newRecord();
                db.setValue("status", "C");
                db.setValue("record_no", rds[i]);
                i++;
            }
            // An empty set is not stored, yet `saveFareRecord` is still queued, so that handler
            // then finds no `fareRecord` attribute.
            if (!db.isEmpty()) {
                req.setAttribute("fareRecord", db);
            }
            flowCtrl.addFlowElement("FareComputerAct", "saveFareRecord", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("cancelFares_for_CS")) {
            if (!user.checkRight(FARE_RECORD_CANCEL)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // The CS twin builds the same cancel set and stores it under `fareRecord_for_CS`.
            DBSets db = new DBSets();
            db.addPkField("record_no", 10);
            db.addField("status", 1);
            db.addField("confirm_time", 21);
            db.addField("note_no", 0);
            db.setSqlStr("confirm_time", "SYSDATE");
            String[] rds = req.getParameterValues("record_no");
            int i = 0;
            while (rds != null && i < rds.length) {
                db.newRecord();
                db.setValue("status", "C");
                db.setValue("record_no", rds[i]);
                i++;
            }
            if (!db.isEmpty()) {
                req.setAttribute("fareRecord_for_CS", db);
            }
            flowCtrl.addFlowElement("FareComputerAct", "saveFareRecord_for_CS", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("changePayer")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // Only `record_no` and `payer` are declared, so one payer text is applied to every
            // posted record through `setSqlStr`. `String.valueOf` turns a missing payer into the
            // text "null", and a payer AB'C becomes 'AB''C'.
            DBSets db = new DBSets();
            db.addPkField("record_no", 10);
            db.addField("payer", 1);
            // payer goes into a SQL literal, so single quotes are doubled
            db.setSqlStr("payer", new StringBuffer("'").append(String.valueOf(req.getParameter("payer")).replace("'", "''")).append("'").toString());
            String[] rds = req.getParameterValues("record_no");
            int i = 0;
            while (rds != null && i < rds.length) {
                db.newRecord();
                db.setValue("record_no", rds[i]);
                i++;
            }
            // As with cancelling, an empty set is not stored, but the save handler is still
            // queued.
            if (!db.isEmpty()) {
                req.setAttribute("fareRecord", db);
            }
            flowCtrl.addFlowElement("FareComputerAct", "saveFareRecord", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("changePayer_for_CS")) {
            if (!user.checkRight(FARE_RECORD_SAVE)) {
                flowCtrl.toMessagePage("err104");
                return;
            }
            // The CS twin builds the same payer update and stores it under `fareRecord_for_CS`.
            DBSets db = new DBSets();
            db.addPkField("record_no", 10);
            db.addField("payer", 1);
            // payer goes into a SQL literal, so single quotes are doubled
            db.setSqlStr("payer", new StringBuffer("'").append(String.valueOf(req.getParameter("payer")).replace("'", "''")).append("'").toString());
            String[] rds = req.getParameterValues("record_no");
            int i = 0;
            while (rds != null && i < rds.length) {
                db.newRecord();
                db.setValue("record_no", rds[i]);
                i++;
            }
            if (!db.isEmpty()) {
                req.setAttribute("fareRecord_for_CS", db);
            }
            flowCtrl.addFlowElement("FareComputerAct", "saveFareRecord_for_CS", "");
            flowCtrl.addFlowElement("util/SysInfoDialog.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("proxyQuery")) {
            // The search runs only when `req_no` exists, even as an empty value. `ProxyQuery.jsp`
            // is shown either way, so a first open gets an empty page.
            if (req.getParameter("req_no") != null) {
                String tmp = req.getParameter("page");
                if (StringUtil.noEmptyString(tmp) != null) {
                    req.setAttribute("page", new Integer(tmp));
                }
                String[] dfs = {"req_no", "io_type", "bl_no", "container_no", "start_date", "end_date", "f_status", "company"};
                setReqForm("selCriteria", dfs, req);
                flowCtrl.addFlowElement("FareComputerAct", "proxyQuery", "");
            }
            flowCtrl.addFlowElement("ctms/fms/ProxyQuery.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("eirQuery")) {
            // The EIR search follows the same `req_no` rule. Its form adds company, area, self and
            // container in/out status fields.
            if (req.getParameter("req_no") != null) {
                String tmp = req.getParameter("page");
                if (StringUtil.noEmptyString(tmp) != null) {
                    req.setAttribute("page", new Integer(tmp));
                }
                String[] dfs = {"req_no", "io_type", "bl_no", "container_no", "start_date", "v_company", "fare_area", "self", "ct_in_status", "ct_out_status", "end_date", "f_status", "company"};
                setReqForm("selCriteria", dfs, req);
                flowCtrl.addFlowElement("FareComputerAct", "eirQuery", "");
            }
            flowCtrl.addFlowElement("ctms/fms/EirQuery.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("eirQuery_for_CS")) {
            // The CS EIR search uses the same field list, stored under `selCriteria_for_CS`.
            if (req.getParameter("req_no") != null) {
                String tmp = req.getParameter("page");
                if (StringUtil.noEmptyString(tmp) != null) {
                    req.setAttribute("page", new Integer(tmp));
                }
                String[] dfs = {"req_no", "io_type", "bl_no", "container_no", "start_date", "v_company", "fare_area", "self", "ct_in_status", "ct_out_status", "end_date", "f_status", "company"};
                setReqForm("selCriteria_for_CS", dfs, req);
                flowCtrl.addFlowElement("FareComputerAct", "eirQuery_for_CS", "");
            }
            flowCtrl.addFlowElement("ctms/fms/EirQuery_for_CS.jsp", "", "");
        } else if (actFlag.equalsIgnoreCase("computeEirFares")) {
            // `BlFareAct` `computeEirs` runs first, then this servlet's `eirQuery` flag redisplays
            // the list. That list is searched again only if `req_no` is in the request.
            flowCtrl.addFlowElement("BlFareAct", "computeEirs", "");
            flowCtrl.addFlowElement("FareComputeCtrl", "eirQuery", "", "");
        }
        // Every branch that did not return early reaches this call, including an unmatched flag
        // that added nothing.
        flowCtrl.toNextPage();
        myLog.log(LogLevel.FINE, "FareComputeCtrl end...");
    }
}
