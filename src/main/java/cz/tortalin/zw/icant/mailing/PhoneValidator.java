/*
 * JSF validator that rejects a phone input not matching one of four fixed formats, showing a Czech
 * error summary.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.application.FacesMessage;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

public class PhoneValidator implements Validator {

	@Override
	public void validate(FacesContext facesContext, UIComponent uiComponent, Object value) throws ValidatorException {
		// The submitted value is cast to String, so the component must deliver text.
		String enteredPhone = (String) value;
		if (!isValid(enteredPhone)) {
			FacesMessage message = new FacesMessage();
			message.setSummary("Zadejte prosím správné telefonní číslo.");
			throw new ValidatorException(message);
		}
	}

	public static boolean isValid(String phone) {
		// matches() needs the whole input to fit one branch: 9 digits (123456789), 11 digits or
		// spaces (123 456 789), a plus with 2 or 3 digits, a space and 11 digits or spaces, or a
		// plus with 2 or 3 digits then 9 digits (+420123456789).
		Pattern p = Pattern.compile("^([0-9]{9}|[0-9\\s]{11}|\\+[0-9]{2,3}\\s[0-9\\s]{11,11}|\\+[0-9]{2,3}[0-9]{9})");
		Matcher m = p.matcher(phone);
		return m.matches();
	}

}
