/*
 * Logs into a mail store using server, user, password and protocol taken from request attributes,
 * then reads one page of INBOX messages. It writes them as an object-literal string of the form
 * {total:n,row:[...]}, where each row holds sender, subject, sent date, full sender and an unread
 * flag. getFrom supplies the two sender forms and isNewMail the unread flag. A missing server or
 * user, or any exception, yields the empty result, and the finally block closes whichever of
 * folder and store were opened.
 */
package com.dorrevia.interact;

import com.dorrevia.utils.DateUtil;
import com.dorrevia.utils.StringUtil;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MailBox {

	/**
	 * 获取邮件列表
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void getMailList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Store store = null;
		Folder folder = null;
		try {
			// Without a server or user, the method answers empty without connecting. The finally
			// block still runs, but folder and store are still null.
			if (StringUtil.isEmpty((String) request.getAttribute("mail.MAIL_RECEIVE"))
					|| StringUtil.isEmpty((String) request.getAttribute("mail.MAIL_USER"))) {
				response.getWriter().print("{total:0,row:[]}");
				return;
			}
			Properties props = new Properties();
			Session session = Session.getInstance(props, null);
			String type = (String) request.getAttribute("mail.MAIL_TYPE");
			store = session.getStore(type);
			store.connect((String) request.getAttribute("mail.MAIL_RECEIVE"), (String) request.getAttribute("mail.MAIL_USER"),
					(String) request.getAttribute("mail.MAIL_PWD"));
			folder = store.getFolder("INBOX");
			folder.open(Folder.READ_ONLY);
			StringBuilder buf = new StringBuilder();
			// The order is descending when MAIL_DESC is "2", or when both sort and dir are given
			// and dir matches DESC. The sort value itself is not used.
			boolean isFirst = true, desc = StringUtil.isEqual((String) request.getAttribute("mail.MAIL_DESC"), "2")
					|| (request.getParameter("sort") != null && request.getParameter("dir") != null && StringUtil.isSame(
							request.getParameter("dir"), "DESC"));
			int startValue, limitValue;
			{
				String start = StringUtil.fetchString(request, "start");
				if (start == null) {
					startValue = 0;
				} else {
					startValue = Integer.parseInt(start);
				}
				String limit = StringUtil.fetchString(request, "limit");
				if (limit == null) {
					// With no limit, the limit is set so that start plus limit equals
					// Integer.MAX_VALUE exactly. When a limit is given the sum is not guarded, and
					// a sum that wraps negative makes end negative, so no rows are written.
					limitValue = Integer.MAX_VALUE - startValue;
				} else {
					limitValue = Integer.parseInt(limit);
				}
			}
			int end = startValue + limitValue;
			Message[] msgs = folder.getMessages();
			int total = msgs.length;
			// The end is clamped to the message count. For example, start 20, limit 20 and total
			// 25 give rows 20 to 24.
			if (end > total) {
				end = total;
			}
			buf.append("{total:");
			buf.append(total);
			buf.append(",row:[");
			Message msg;
			for (int i = startValue; i < end; i++) {
				if (isFirst) {
					isFirst = false;
				} else {
					buf.append(",");
				}
				// In descending order, page position i maps to message total-i-1, so position 0 is
				// the last message in the folder.
				if (desc) {
					msg = msgs[total - i - 1];
				} else {
					msg = msgs[i];
				}
				buf.append("{from:\"");
				String[] froms = getFrom(msg);
				buf.append(StringUtil.toExpress(froms[0]));
				buf.append("\",subject:\"");
				buf.append(StringUtil.toExpress(msg.getSubject()));
				buf.append("\",sentDate:\"");
				buf.append(DateUtil.dateToString(msg.getSentDate()));
				buf.append("\",fromAll:\"");
				buf.append(StringUtil.toExpress(froms[1]));
				buf.append("\",isNew:");
				// Only IMAP and IMAPS report unread state; every other protocol reports 0.
				if (StringUtil.isSame(type, "imap") || StringUtil.isSame(type, "imaps")) {
					buf.append(isNewMail(msg));
				} else {
					buf.append("0");
				}
				buf.append("}");
			}
			buf.append("]}");
			response.getWriter().print(buf.toString());
		} catch (Exception e) {
			response.getWriter().print("{total:0,row:[]}");
		} finally {
			if (folder != null) {
				// The folder is closed with false, so nothing is expunged.
				folder.close(false);
			}
			if (store != null) {
				store.close();
			}
		}
	}
	
	/**
	 * 獲得是否未讀,返回1未讀，0已讀
	 * 
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	private int isNewMail(Message msg) throws Exception {
		// The method returns 1 unless SEEN is among the system flags.
		Flags.Flag[] flags = msg.getFlags().getSystemFlags();

		for (Flags.Flag flag : flags) {
			if (flag == Flags.Flag.SEEN) {
				return 0;
			}
		}
		return 1;
	}
	
	/**
	 * 获得发件人
	 * 
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	private String[] getFrom(Message msg) throws Exception {
		// Returns a display form and a full form. A personal name P with address A gives P and
		// "P<A>". With no personal name, both forms are the address, and with no sender both are
		// empty.
		String[] result = new String[2];
		InternetAddress[] address = (InternetAddress[]) msg.getFrom();

		if (address == null || address.length == 0) {
			result[0] = "";
			result[1] = "";
			return result;
		}

		String from = address[0].getAddress();
		String personal = address[0].getPersonal();

		if (from == null) {
			from = "";
		}

		if (StringUtil.isEmpty(personal)) {
			result[0] = from;
			result[1] = from;
		} else {
			result[0] = personal;
			result[1] = personal + "<" + from + ">";
		}
		return result;
	}
	
}
