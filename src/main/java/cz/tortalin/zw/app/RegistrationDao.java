/*
 * Declares the registration data operations used by the REST layer: storing and confirming a
 * verification token for an email, checking that confirmation, saving submitted form data, and
 * listing active registration periods and public serveries. Each method that validates something
 * reports its answer as a boolean rather than through an exception.
 */
package cz.tortalin.zw.app;

import java.util.List;
import java.util.Map;

public interface RegistrationDao {
	
	/**
	 * Ukládá požadavek na ověření e-mailové adresy.
	 * 
	 */
	public void requestEmailVerification(String email, String token);
	
	/**
	 * Ověřuje platnost tokenu s e-mailovou adresou.
	 * 
	 */
	public boolean confirmEmailVerification(String email, String token);
	
	/**
	 * Ukládá registrační data.
	 * 
	 */
	public boolean saveRegistrationData(String email, String token, String data, Integer regperId, Integer stravnikId);
	
	/**
	 * Ověřuje platnost tokenu používaného pro registraci.
	 * 
	 */
	public boolean checkEmailVerification(String email, String token);
	
	/**
	 * Vypisuje aktivní registrační období.
	 * 
	 */
	public List<Map<String, Object>> getActiveRegistrationPeriod();
	
	/**
	 * Ověřuje, zda se jedná o aktivní registrační období.
	 * 
	 */
	public boolean isActiveRegistrationPeriod(Integer regperId);
	
	/**
	 * Vypisuje veřejné výdejny.
	 * 
	 */
	public List<Map<String, Object>> getPublicServeries();
	
}
