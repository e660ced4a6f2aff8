/*
 * Runs each sample through both the static isValid and the JSF validate method, which must agree.
 * validate returns quietly for a valid number and otherwise throws ValidatorException with a fixed
 * summary.
 */
package cz.tortalin.zw.icant.mailing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import javax.faces.validator.ValidatorException;

import org.junit.jupiter.api.Test;

class PhoneValidatorTest {

    @Test
    void validAndInvalidForms() {
        PhoneValidator validator = new PhoneValidator();
        // Accepted shapes: nine digits, either ungrouped or in groups of three, optionally after
        // +420 or +42 with or without a space. Trailing spaces pass in the +421 sample.
        for (String ok : new String[] {"777123456", "777 123 456", "+420777123456", "+42777123456",
                "+420 777 123 456", "+421 900123456  "}) {
            assertThat(PhoneValidator.isValid(ok)).as(ok).isTrue();
            // Null component and context are passed, so validate must not need them for these
            // values.
            validator.validate(null, null, ok);
        }
        // Rejected: empty input, 8 or 10 digits, dashes, a prefix glued to grouped digits, too
        // many digits after a prefix, and a grouped number with one trailing space.
        for (String bad : new String[] {"", "77712345", "7771234567", "777-123-456", "+420777 123 456",
                "+4207771234567", "777 123 456 "}) {
            assertThat(PhoneValidator.isValid(bad)).as(bad).isFalse();
            assertThatThrownBy(() -> validator.validate(null, null, bad)).as(bad)
                    .isInstanceOf(ValidatorException.class)
                    .satisfies(e -> assertThat(((ValidatorException) e).getFacesMessage().getSummary())
                            .isEqualTo("Zadejte prosím správné telefonní číslo."));
        }
    }
}
