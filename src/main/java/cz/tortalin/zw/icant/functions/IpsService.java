/*
 * Moves money between the signed-in member's account in an external REST payment service and the
 * canteen credit, and reads and updates that account. Every public method takes the member from
 * the security context and builds the account URL from the configured base and the member's
 * personal number. Transfers go through move, which records the credit change in PaymentDao only
 * after the remote call succeeds. The remote amount is always sent positive, and the sign of the
 * recorded credit gives the direction.
 */
package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.db.PaymentDao;
import cz.tortalin.zw.icant.util.ScopeUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The signed-in member's account in the external payment system, found by the member's personal
 * number. Money moved to or from the canteen credit is recorded in tplatby.
 */
public class IpsService {

    private static final Log logger = LogFactory.getLog(IpsService.class);

    /**
     * A single RestTemplate, created here rather than injected, serves every call this service
     * makes.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @Autowired
    private PaymentDao paymentDao;

    @Value("${api.ips.uri}")
    private String ipsUri;

    public AccountState getAccountState() {
        return restTemplate.getForObject(accountUri(ScopeUtils.getUser()), AccountState.class);
    }

    /**
     * Moves the amount (above zero) from the payment system into the canteen credit.
     */
    public boolean transferMoney(double amount) {
        // A zero, negative or NaN amount returns false without any call. For 10.5 the service
        // receives 10.5 at /withdraw and the credit records +10.5.
        return amount > 0 && move(ScopeUtils.getUser(), "/withdraw", BigDecimal.valueOf(amount));
    }

    /**
     * Returns the canteen credit (above zero) back to the payment system.
     */
    public boolean clearAccount(BigDecimal kredit) {
        // A credit of 30 sends 30 to /deposit and records -30, which lowers the canteen credit. A
        // zero or negative credit returns false and makes no call.
        return kredit.signum() > 0 && move(ScopeUtils.getUser(), "/deposit", kredit.negate());
    }

    /**
     * Saves the member's direct-debit settings in the payment system.
     */
    public void saveInkaso() {
        CanteenUser user = ScopeUtils.getUser();
        Map<String, Object> inkaso = new HashMap<>();
        inkaso.put("inkaso", user.isInkaso());
        inkaso.put("min", user.getInkasoMin());
        inkaso.put("max", user.getInkasoMax());
        restTemplate.put(accountUri(user) + "/inkaso", inkaso);
    }

    // The payment system moves the amount; the canteen credit changes by credit.
    private boolean move(CanteenUser user, String operation, BigDecimal credit) {
        // If the remote call fails, the method returns false before anything is written, so the
        // credit changes only for transfers the service accepted. Otherwise the result is the
        // outcome of the database write.
        try {
            restTemplate.postForObject(accountUri(user) + operation, Map.of("amount", credit.abs()), Map.class);
        } catch (RestClientException ex) {
            logger.error("Platební systém odmítl převod " + credit + " uživatele " + user.getId(), ex);
            return false;
        }
        return paymentDao.addMoneyToUser(user.getId(), credit, paymentDao.getPaymentMethodId(PaymentDao.PAYMENT_METHOD_SYSTEM_INDEX),
                paymentDao.getPaymentTypeId(PaymentDao.PAYMENT_TYPE_MEAL_INDEX), "Platební systém");
    }

    private String accountUri(CanteenUser user) {
        return ipsUri + "/accounts/" + user.getPersonalNumber();
    }
}
