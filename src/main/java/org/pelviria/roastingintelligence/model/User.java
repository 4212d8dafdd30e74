/*
 * Read-only user record created from JSON, with a display name built from first and last name.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class User {
	private final String _username;
	private final String _nameEmail;
	private final String _lastName;
	private final String _firstName;

	@JsonCreator
	public User(
			@JsonProperty("username") String username,
			@JsonProperty("nameEmail") String nameEmail,
			@JsonProperty("lastName") String lastName,
			@JsonProperty("firstName") String firstName
	) {
		_username = username;
		_nameEmail = nameEmail;
		_lastName = lastName;
		_firstName = firstName;
	}

	public String getUsername() {
		return _username;
	}

	public String getNameEmail() {
		return _nameEmail;
	}

	public String getLastName() {
		return _lastName;
	}

	public String getFirstName() {
		return _firstName;
	}
	
	/**
	 * Joins first and last name with a space, so "A" and "B" give "A B". If one part is null the
	 * other is returned alone, and null comes back when both are missing.
	 */
	public String getFullName() {
		if(_firstName==null && _lastName==null)
			return null;
		else if(_firstName==null)
			return _lastName;
		else if(_lastName==null)
			return _firstName;
		else
			return _firstName + " " + _lastName;
	}

}
