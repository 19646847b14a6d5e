/*
 * Tests MailBox.getMailList against an in-memory GreenMail server on the loopback POP3 and IMAP
 * ports. Each test gets a fresh server with one account holding three messages, calls the method
 * through mailList and parses the JSON it writes. The request attributes under mail. name the
 * server, the account, the protocol and the order, and the start and limit parameters page the
 * list.
 */
package com.dorrevia.interact;

import static com.dorrevia.interact.InterUtilTest.run;
import static org.junit.Assert.*;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class MailBoxTest {

	private GreenMail greenMail;

	@Before
	public void start() throws Exception {
		greenMail = new GreenMail(new ServerSetup[] { new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
				new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
		greenMail.start();
		GreenMailUser user = greenMail.setUser("bob@localhost", "bob", "secret");
		// The senders cover a UTF-8 personal name, a bare address and an ASCII personal name, so
		// from and fromAll can be checked for each shape.
		InternetAddress[] froms = { new InternetAddress("zs@example.com", "张三", "utf-8"), new InternetAddress("ls@example.com"),
				new InternetAddress("w@example.com", "Wang") };
		for (int i = 0; i < 3; i++) {
			MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
			msg.setFrom(froms[i]);
			msg.setSubject("周报 \"" + (i + 1) + "\"", "utf-8");
			// The sent dates fall on consecutive days, one per message, so date order matches
			// delivery order.
			msg.setSentDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-0" + (i + 1) + " 09:00:00"));
			msg.setText("正文", "utf-8");
			user.deliver(msg);
		}
		// Only the first delivered message is marked seen, which gives IMAP one old message and
		// two new ones.
		greenMail.getManagers().getImapHostManager().getInbox(user).getMessages().get(0).setFlag(Flags.Flag.SEEN, true);
	}

	@After
	public void stop() {
		greenMail.stop();
	}

	private static JSONObject mailList(String type, String desc, String start, String limit) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("mail.MAIL_RECEIVE", "127.0.0.1");
		request.setAttribute("mail.MAIL_USER", "bob");
		request.setAttribute("mail.MAIL_PWD", "secret");
		request.setAttribute("mail.MAIL_TYPE", type);
		request.setAttribute("mail.MAIL_DESC", desc);
		// The paging parameters are set only when a start is given, and a null start lists every
		// message.
		if (start != null) {
			request.setParameter("start", start);
			request.setParameter("limit", limit);
		}
		return new JSONObject(run("MailBox.getMailList", request).getContentAsString());
	}

	@Test
	public void pop3PageInDescOrder() throws Exception {
		// With order 2 the rows run newest first, and start 1 skips one row: of three messages the
		// second and the first remain, while total still counts all three.
		JSONObject list = mailList("pop3", "2", "1", "5");
		assertEquals(3, list.getInt("total"));
		JSONArray row = list.getJSONArray("row");
		assertEquals(2, row.length());
		JSONObject mail = row.getJSONObject(0);
		assertEquals("ls@example.com", mail.getString("from"));
		assertEquals("ls@example.com", mail.getString("fromAll"));
		assertEquals("周报 \"2\"", mail.getString("subject"));
		assertEquals("2026-12-02 09:00:00", mail.getString("sentDate"));
		assertEquals(0, mail.getInt("isNew"));
		assertEquals("张三", row.getJSONObject(1).getString("from"));
		assertEquals("张三<zs@example.com>", row.getJSONObject(1).getString("fromAll"));
	}

	@Test
	public void imapMarksNewMails() throws Exception {
		// Order 1 keeps delivery order; the seen message reports isNew 0 and the others report 1,
		// and start 2 leaves one of the three rows.
		JSONArray row = mailList("imap", "1", null, null).getJSONArray("row");
		assertEquals(3, row.length());
		assertEquals("周报 \"1\"", row.getJSONObject(0).getString("subject"));
		assertEquals(0, row.getJSONObject(0).getInt("isNew"));
		assertEquals(1, row.getJSONObject(1).getInt("isNew"));
		assertEquals("Wang", row.getJSONObject(2).getString("from"));
		assertEquals(1, row.getJSONObject(2).getInt("isNew"));
		assertEquals(1, mailList("imap", "1", "2", "10").getJSONArray("row").length());
	}

	@Test
	public void emptyListWhenUnsetOrFailing() throws Exception {
		// Without account settings, and again with a wrong password, the method writes the same
		// empty result instead of failing.
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setAttribute("mail.MAIL_RECEIVE", "127.0.0.1");
		assertEquals("{total:0,row:[]}", run("MailBox.getMailList", request).getContentAsString());
		request.setAttribute("mail.MAIL_USER", "bob");
		request.setAttribute("mail.MAIL_PWD", "wrong");
		request.setAttribute("mail.MAIL_TYPE", "imap");
		assertEquals("{total:0,row:[]}", run("MailBox.getMailList", request).getContentAsString());
	}
}
