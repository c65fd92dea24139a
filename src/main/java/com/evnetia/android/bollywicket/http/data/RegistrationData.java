/*
 * Plain holder of the account, contact, address and card fields gathered for a registration;
 * unlike most classes here, it is not Serializable.
 */
package com.evnetia.android.bollywicket.http.data;

public class RegistrationData {

	public String userName;
	public String password;
	public String email;
	public String firstName;
	public String lastName;
	public String phone;
	public String countryCode;
	public String city;
	public String state;
	public String cardNumber;
	public String cardType;
	public String expiryDate;
	public String addressFirst;
	public String addressSecond;
	public String zip;
}
