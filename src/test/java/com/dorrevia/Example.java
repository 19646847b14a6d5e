package com.dorrevia;

import com.dorrevia.utils.SysUtil;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The README's example: plays the framework's part for one server method, TestAdmin.getSelfResult,
 * with the answers that the self assessment form posts, and prints what the method set for the module's update.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("subjectLengh", "3");
		request.setParameter("totalRate", "70");
		request.setParameter("totalEmpty", "1");
		request.setParameter("hd0", "40");
		request.setParameter("hd1", "30");
		request.setParameter("hd2", "");
		request.setParameter("rd0", "5");
		request.setParameter("rd1", "4");
		request.setParameter("rd2", "3");
		request.setParameter("submitMode", "true");
		SysUtil.executeMethod("com.dorrevia.interact.TestAdmin.getSelfResult", request, new MockHttpServletResponse());
		for (String name: new String[] {"rank", "result", "updateRank"})
			System.out.println(name + " = " + request.getAttribute(name));
	}
}
