/*
 * Represents a launcher user with an id, email, anonymous flag and at most one enablement per
 * enablement type. fromElement parses a DOM element and its user_enablement children, skipping any
 * child that fails to parse. It passes the result to the constructor, which resolves duplicate
 * types by expiry.
 */
package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.model.UserEnablementType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

public class LauncherUser {

	private final int id;
	private final String email;
	private final Map<UserEnablementType, LauncherUserEnablement> enablements;
	private final boolean anonymous;

	public LauncherUser(Integer id, String email, Set<LauncherUserEnablement> enablements, boolean anonymous) {
		// A null id is stored as -1.
		this.id = id == null ? -1 : id;
		this.email = email;
		this.anonymous = anonymous;
		this.enablements = new HashMap<UserEnablementType, LauncherUserEnablement>();
		if (enablements != null) {

			for (LauncherUserEnablement enablement : enablements) {
				// handle multiple enablements here by keeping the one that
				// expires latest and ignoring the others.
				LauncherUserEnablement other = this.enablements.get(enablement.getType());
				// For two enablements of one type, the later expiry wins. On equal expiry, the one
				// reached later in the set's iteration replaces the earlier one.
				if (other == null || other.getExpiresOn().compareTo(enablement.getExpiresOn()) <= 0) {
					this.enablements.put(enablement.getType(), enablement);
				}
			}
		}
	}

	public static LauncherUser fromElement(Element ele) {

		// A missing or non-numeric id attribute makes parseInt throw NumberFormatException, which
		// is not caught here.
		int id = Integer.parseInt(ele.getAttribute("id"));
		String email = ele.getAttribute("email");
		// Only the exact value "true" marks the user anonymous.
		boolean anonymous = Boolean.TRUE.toString().equals(ele.getAttribute("is_anonymous"));
		
		Set<LauncherUserEnablement> enablements = new HashSet<LauncherUserEnablement>();
		MaynstallElements found = MaynstallElements.findChildren(ele, "user_enablement");
		if (found != null) {
			for (Iterator iterator = found.iterator(); iterator.hasNext();) {
				Element enabEle = (Element) iterator.next();
				try {
					enablements.add(LauncherUserEnablement.fromElement(enabEle));
				} catch (Throwable e) {
					System.err.println(e);
				}
			}
		}
		return new LauncherUser(id, email, enablements, anonymous);
	}

	public int getId() {
		return id;
	}

	public LauncherUserEnablement getEnablement(UserEnablementType enablementType) {
		return enablements.get(enablementType);
	}

	/**
	 * Replaces any enablement of the same type without comparing expiry, unlike the constructor.
	 */
	public void addEnablement(LauncherUserEnablement userEnablement) {
		enablements.put(userEnablement.getType(), userEnablement);
	}
	
	public boolean isAnonymous() {
		return anonymous;
	}

	public String getEmail() {
		return email;
	}

}
