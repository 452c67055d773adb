/*
 * Carries a login's username and password, the server's id and token, the role letter and two open
 * counters, and is Serializable so an instance can be stored or passed whole. Most fields have
 * setters, so an instance built with placeholders, as MainActivity builds it with zeros and empty
 * strings, can be filled in later.
 */
package com.elnorel.pojos;

import java.io.Serializable;

/**
 * The user who logs in. userType is "S" (supervisor), "D" (director) or "N" (no access).
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id;
	private long idExternal;
	private String username;
	private String password;
	private String fullName;
	private String token;
	private String userType;
	/**
	 * Boxed Long, unlike the ids, so these counters may be null; unboxing a null one into a long
	 * throws NullPointerException.
	 */
	private Long timesOpenSupervisor;
	private Long timesOpenDirector;

	/**
	 * Stores the arguments as given; userType is not checked, so any value other than S or D makes
	 * both isSupervisor and isDirector false.
	 */
	public User(long id, long idExternal, String username, String password, String fullName, String token,
			String userType, Long timesOpenSupervisor, Long timesOpenDirector) {
		this.id = id;
		this.idExternal = idExternal;
		this.username = username;
		this.password = password;
		this.fullName = fullName;
		this.token = token;
		this.userType = userType;
		this.timesOpenSupervisor = timesOpenSupervisor;
		this.timesOpenDirector = timesOpenDirector;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getIdExternal() {
		return idExternal;
	}

	public void setIdExternal(long idExternal) {
		this.idExternal = idExternal;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserType() {
		return userType;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public Long getTimesOpenSupervisor() {
		return timesOpenSupervisor;
	}

	public void setTimesOpenSupervisor(Long timesOpenSupervisor) {
		this.timesOpenSupervisor = timesOpenSupervisor;
	}

	public Long getTimesOpenDirector() {
		return timesOpenDirector;
	}

	public void setTimesOpenDirector(Long timesOpenDirector) {
		this.timesOpenDirector = timesOpenDirector;
	}

	public boolean isSupervisor() {
		// Calling equalsIgnoreCase on the literal makes a null userType give false instead of
		// throwing, and accepts "s" as well as "S".
		return "S".equalsIgnoreCase(userType);
	}

	public boolean isDirector() {
		return "D".equalsIgnoreCase(userType);
	}
}
