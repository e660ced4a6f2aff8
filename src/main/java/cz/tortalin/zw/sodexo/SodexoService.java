/*
 * Moves money from the canteen credit to the member's cafeteria benefit account over REST and
 * records it as a negative payment. The POST goes to the configured base URL plus the account path
 * built from the personal number. The reply must carry a requestId, which is stored with the
 * payment.
 */
package cz.tortalin.zw.sodexo;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.PaymentDao;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Credits the member's cafeteria (benefit) account, found by the personal number.
 */
public class SodexoService {

    private static final Log logger = LogFactory.getLog(SodexoService.class);

    private final RestTemplate restTemplate = new RestTemplate();

    @Autowired
    private PaymentDao paymentDao;

    @Value("${api.sodexo.uri}")
    private String sodexoUri;

    /**
     * The amount leaves the canteen credit as a payment holding the cafeteria's request id.
     */
    public boolean putMoneyToSodexo(CanteenUser user, BigDecimal amount) {
        try {
            Map<?, ?> reply = restTemplate.postForObject(sodexoUri + "/accounts/" + user.getPersonalNumber() + "/credit",
                    Map.of("amount", amount), Map.class);
            // The value is read through toString, so it parses whether the reply holds it as a
            // JSON number or as a numeric string.
            BigInteger requestId = new BigInteger(reply.get("requestId").toString());
            // An amount of 100 is recorded as -100, so the credit drops by what was sent.
            return paymentDao.addMoneyToUser(user.getId(), amount.negate(), paymentDao.getPaymentMethodId(PaymentDao.SODEXO_ZPUSOB_PLATBY_SODEXO_INDEX),
                    paymentDao.getPaymentTypeId(PaymentDao.PAYMENT_TYPE_MEAL_INDEX), "Převod do Cafeterie", requestId);
        } catch (RestClientException | NullPointerException ex) {
            logger.error("Cafeterie odmítla převod " + amount + " uživatele " + user.getId(), ex);
            return false;
        }
    }
}
