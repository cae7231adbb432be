package org.cyrirex.ctms.fms.servlet;
import com.handau.servlet.ActionServlet;
import com.handau.util.ServletCtrlUtil;
import com.handau.util.UserException;
import com.handau.util.db.DBSets;
import com.handau.util.db.DBTools;
import com.handau.util.db.DBTranscation;
import com.handau.util.logging.LogLevel;
import java.util.Enumeration;
import javax.servlet.http.HttpSession;

import org.cyrirex.ctms.fms.FareComputer;

/**
 * Servlet actions for pay notes and their fare records. Each action reads its input from the
 * request or session through flowCtrl and ends on the next page or the error page. A UserException
 * puts its message key in errmsg; any other exception is logged and reported as expmsg "exp100".
 */
public class FareComputerAct extends ActionServlet {

    private void doConfirmDt(ServletCtrlUtil flowCtrl) {
        String[] fares = (String[]) flowCtrl.getCurrentReq().getAttribute("farechk");
        DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
        // Builds the IN list from the checked record numbers. For {"A1","B2"} the loop gives
        // "('A1','B2'," and the trim and close give "('A1','B2')". With no entries d stays "(",
        // the length check skips the trim, and the list becomes "()".
        String d = "(";
        for (int i = 0; i < fares.length; i++) {
            // each record number is quoted as a literal so it cannot alter the statement
            d += "'" + String.valueOf(fares[i]).replace("'", "''") + "',";
        }
        // Only drops the trailing comma when the loop added at least one entry.
        if (d.length() > 2) {
            d = d.substring(0, d.length() - 1);
        }
        d += ")";
        String sql = "SELECT r.*,s.fare_name FROM fms_fare_record r,fms_fare_setup s "
                + " WHERE r.fare_cd = s.fare_cd AND r.record_no in " + d + " ORDER BY r.fare_cd";

        preConfirmFare(flowCtrl, sql, payNote);
        flowCtrl.toNextPage();
    }

    private void doCustomerFeedback(ServletCtrlUtil flowCtrl) {
        try {
            String user = flowCtrl.getCurrUserID();
            DBSets payNote = (DBSets) flowCtrl.getCurrentReq().getAttribute("payNote");
            if (payNote == null || payNote.isEmpty()) {
                throw new UserException("err112");
            }
            // Only the first row of payNote is stamped with the feedback date and user.
            payNote.isPK("note_no");
            payNote.addField("feedback_date", 20);
            payNote.addField("feedback_user", 0);

            payNote.next();
            payNote.setSqlStr("feedback_date", "SYSDATE");
            payNote.setValue("feedback_user", user);

            DBTools.updateDB(payNote, "FMS_PAY_NOTE", user);
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");
            flowCtrl.getCurrentReq().setAttribute("retVal", "OK");
            flowCtrl.toNextPage();

        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    private void doWaitConfirm(ServletCtrlUtil flowCtrl) {
        try {
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote");
            // Every field is set read-only, and then the fields passed to needUpdate are
            // re-enabled, so this update writes only the key and the submit fields.
            if (payNote != null && !payNote.isEmpty()) {
                Enumeration e = payNote.getFieldNames();
                while (e.hasMoreElements()) {
                    String fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
            } else {
                throw new UserException("err112");
            }

            payNote.isPK("note_no");
            payNote.needUpdate("submit_date");
            payNote.needUpdate("submit_user");
            payNote.needUpdate("status");

            payNote.isEmpty();

            // next() moves to the first row; only that row gets the new values.
            payNote.next();
            payNote.setSqlStr("submit_date", "SYSDATE");
            payNote.setValue("submit_user", user);
            payNote.setValue("status", "5");

            DBTools.updateDB(payNote, "FMS_PAY_NOTE", user);
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf203");
            flowCtrl.getCurrentReq().setAttribute("retVal", "OK");
            flowCtrl.toNextPage();

        } catch (UserException ue) {
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Cancels the pay note and releases its fare records in one transaction. The session copies
     * are removed only after commit, so after a failure they are still there and the cancel can be
     * retried.
     */
    private void doCancelPayNote(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote");
            DBSets t = (DBSets) session.getAttribute("confirmFares");
            if (payNote != null && !payNote.isEmpty()) {
                Enumeration e = payNote.getFieldNames();
                while (e.hasMoreElements()) {
                    String fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }
            } else {
                throw new UserException("err112");
            }

            payNote.isPK("note_no");
            payNote.needUpdate("last_modi_date");
            payNote.needUpdate("last_modi_user");
            payNote.needUpdate("status");

            payNote.isEmpty();

            payNote.next();
            payNote.setSqlStr("last_modi_date", "SYSDATE");
            payNote.setValue("last_modi_user", user);
            payNote.setValue("status", "C");

            DBSets fares = null;
            // Appends a per-fare summary to remarks only when confirmFares holds rows. remarks is
            // marked for update only when statFares returns at least one row.
            if (t != null && !t.isEmpty()) {
                fares = FareComputer.statFares(t);
                String remarks = payNote.getStringValue("remarks");
                if (!fares.isEmpty()) {
                    remarks += " 费用代码:金额 - ";
                    payNote.needUpdate("remarks");
                }
                while (fares.next()) {
                    remarks += (fares.getStringValue("fare_name") + ":" + fares.getStringValue("money") + "/ ");
                }
                // Caps the text at 250 characters plus "...", so the stored value can be up to 253
                // characters long.
                if (remarks.length() > 250) {
                    remarks = remarks.substring(0, 250) + "...";
                }
                payNote.setValue("remarks", remarks);
            }

            String noteNo = payNote.getStringValue("note_no");

            // The pay note is written before its fare records. Both writes belong to trans and
            // become permanent only at commit.
            trans.updateDB(payNote, "FMS_PAY_NOTE", user);

            fares = new DBSets();
            fares.addPkField("record_no", 0);
            fares.addField("status", 1);
            fares.addField("note_no", 0);

            fares.newRecord();
            // record_no carries the SQL text note_no='…' instead of a single value. noteNo has its
            // quotes doubled, as in the other literals here.
            fares.setSqlStr("record_no", "note_no='" + String.valueOf(noteNo).replace("'", "''") + "'");
            fares.setValue("note_no", "");
            fares.setValue("status", "0");

            trans.updateDB(fares, "FMS_FARE_RECORD", user);
            trans.commit();
            session.removeAttribute("payNote");
            session.removeAttribute("confirmFares");
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf201");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
            flowCtrl.toNextPage();

        } catch (UserException ue) {
            // If getInstance failed, trans is null and rollback throws. The inner catch absorbs
            // that and leaves its message in expmsg next to errmsg.
            try {
                trans.rollback();
            } catch (Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            // Any expmsg set by a failed rollback is replaced by "exp100" two lines below.
            try {
                trans.rollback();
            } catch (Exception e) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Returns the note to status "0" and sets all of its fare records to status "2". If payNote is
     * missing from the session, getFieldNames throws a NullPointerException, which the generic
     * handler reports as exp100.
     */
    private void doUnConfirmPayNote(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote");
            Enumeration e = payNote.getFieldNames();
            while (e.hasMoreElements()) {
                String fName = (String) e.nextElement();
                payNote.readOnly(fName);
            }

            payNote.isPK("note_no");
            payNote.needUpdate("last_modi_date");
            payNote.needUpdate("last_modi_user");
            payNote.needUpdate("status");

            payNote.isEmpty();

            payNote.next();
            payNote.setSqlStr("last_modi_date", "SYSDATE");
            payNote.setValue("last_modi_user", user);
            payNote.setValue("status", "0");

            String noteNo = payNote.getStringValue("note_no");

            trans.updateDB(payNote, "FMS_PAY_NOTE", user);

            DBSets fares = new DBSets();
            fares.addField("status", 1);
            // note_no is the key here, so the update selects fare records by note rather than by
            // record number.
            fares.addPkField("note_no", 0);

            fares.newRecord();
            fares.setValue("note_no", noteNo);
            fares.setValue("status", "2");

            trans.updateDB(fares, "FMS_FARE_RECORD", user);
            trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf202");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
            flowCtrl.toNextPage();

        } catch (UserException ue) {
            try {
                trans.rollback();
            } catch (Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            try {
                trans.rollback();
            } catch (Exception e) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Restores the fare records of the note from the backup table, all in one transaction. If the
     * copy or the delete fails, everything is rolled back.
     */
    private void doUnLockPayNote(ServletCtrlUtil flowCtrl) {
        DBTranscation trans = null;
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote");
            Enumeration e = payNote.getFieldNames();
            while (e.hasMoreElements()) {
                String fName = (String) e.nextElement();
                payNote.readOnly(fName);
            }

            payNote.isPK("note_no");
            payNote.needUpdate("last_modi_date");
            payNote.needUpdate("last_modi_user");
            payNote.needUpdate("status");

            payNote.isEmpty();

            payNote.next();
            payNote.setSqlStr("last_modi_date", "SYSDATE");
            payNote.setValue("last_modi_user", user);
            payNote.setValue("status", "0");

            String noteNo = payNote.getStringValue("note_no");

            trans.updateDB(payNote, "FMS_PAY_NOTE", user);

            // move the backed-up fare records back into the live table
            DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT * FROM fms_fare_record_bak WHERE note_no='" + String.valueOf(noteNo).replace("'", "''") + "'");
            // The quotes make this an SQL string literal, so every restored record is inserted
            // with status '2'.
            fares.setSqlStr("status", "'2'");
            trans.insertDB(fares, "FMS_FARE_RECORD", user);
            
            // Runs only after the insert, and removes the backup rows by payNote's key, note_no.
            // If the order were reversed, the rows would be gone before they were copied.
            trans.deleteDB(payNote, "FMS_FARE_RECORD_BAK", user);
            
            trans.commit();
            
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf200");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
            flowCtrl.toNextPage();

        } catch (UserException ue) {
            try {
                trans.rollback();
            } catch (Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            try {
                trans.rollback();
            } catch (Exception e) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }

    /**
     * Handles the customer note ("payNote_for_CS") and then the regular note ("payNote"). Either
     * one may be absent. If both are absent, nothing is written, yet the page still reports
     * success and retVal is "".
     */
    private void doUnLockPayNote_for_CS(ServletCtrlUtil flowCtrl) {

        DBTranscation trans = null;
        String noteNo = "";
        try {
            trans = DBTranscation.getInstance();
            String user = flowCtrl.getCurrUserID();
            HttpSession session = flowCtrl.getCurrentSession();
            DBSets payNote = (DBSets) session.getAttribute("payNote_for_CS");
            if (payNote != null && !payNote.isEmpty()) {
                Enumeration e = payNote.getFieldNames();
                while (e.hasMoreElements()) {
                    String fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }

                payNote.isPK("note_no");
                payNote.needUpdate("last_modi_date");
                payNote.needUpdate("last_modi_user");
                payNote.needUpdate("status");

                payNote.isEmpty();

                payNote.next();
                payNote.setSqlStr("last_modi_date", "SYSDATE");
                payNote.setValue("last_modi_user", user);
                payNote.setValue("status", "0");

                // noteNo is overwritten at 379 when the regular note exists, so retVal names the
                // last note processed.
                noteNo = payNote.getStringValue("note_no");

                trans.updateDB(payNote, "FMS_PAY_NOTE_CUSTOMER", user);

                DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT * FROM fms_fare_record_customer_bak WHERE note_no='" + String.valueOf(noteNo).replace("'", "''") + "'");
                // An empty backup skips both the insert and the delete, and the note status still
                // changes.
                if(fares!= null && !fares.isEmpty()){
                    fares.setSqlStr("status", "'2'");
                    trans.insertDB(fares, "FMS_FARE_RECORD_CUSTOMER", user);
                    trans.deleteDB(payNote, "FMS_FARE_RECORD_CUSTOMER_BAK", user);
                }
            }
            
            payNote = (DBSets) session.getAttribute("payNote");
            if (payNote != null && !payNote.isEmpty()) {
                Enumeration e = payNote.getFieldNames();
                while (e.hasMoreElements()) {
                    String fName = (String) e.nextElement();
                    payNote.readOnly(fName);
                }

                payNote.isPK("note_no");
                payNote.needUpdate("last_modi_date");
                payNote.needUpdate("last_modi_user");
                payNote.needUpdate("status");
                payNote.isEmpty();
                payNote.next();
                payNote.setSqlStr("last_modi_date", "SYSDATE");
                payNote.setValue("last_modi_user", user);
                payNote.setValue("status", "0");
                noteNo = payNote.getStringValue("note_no");
                trans.updateDB(payNote, "FMS_PAY_NOTE", user);
                DBSets fares = trans.getDBSets(flowCtrl.getCurrUserID(), "SELECT * FROM fms_fare_record_bak WHERE note_no='" + String.valueOf(noteNo).replace("'", "''") + "'");
                if(fares!=null && !fares.isEmpty()){
                    fares.setSqlStr("status", "'2'");
                    trans.insertDB(fares, "FMS_FARE_RECORD", user);
                    trans.deleteDB(payNote, "FMS_FARE_RECORD_BAK", user);
                }
            }
            trans.commit();
            flowCtrl.getCurrentReq().setAttribute("infomsg", "inf200");
            flowCtrl.getCurrentReq().setAttribute("retVal", noteNo);
            flowCtrl.toNextPage();
        } catch (UserException ue) {
            try {
                trans.rollback();
            } catch (Exception ex) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            flowCtrl.getCurrentReq().setAttribute("errmsg", ue.getMessage());
            flowCtrl.toErrorPage();
        } catch (Exception ex) {
            try {
                trans.rollback();
            } catch (Exception e) {
                flowCtrl.getCurrentReq().setAttribute("expmsg", ex.getMessage());
            }
            myLog.log(LogLevel.SEVERE, ex.toString());
            flowCtrl.getCurrentReq().setAttribute("expmsg", "exp100");
            flowCtrl.toErrorPage();
        }
    }
}
