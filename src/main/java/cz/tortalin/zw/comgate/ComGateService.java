/*
 * Builds a form-encoded create request for the card payment gateway from the member and the
 * amount, and posts it to the configured address plus /create. The gateway answers with a
 * form-encoded string, which is parsed to find the address the member is sent to. Merchant,
 * secret, test flag and base address come from the api.comgate properties.
 */
package cz.tortalin.zw.comgate;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Asks the card payment gateway for a payment.
 */
public class ComGateService {

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${api.comgate.uri}")
    private String comgateUri;

    @Value("${api.comgate.merchant}")
    private String merchant;

    @Value("${api.comgate.secret}")
    private String secret;

    @Value("${api.comgate.test}")
    private boolean test;

    /**
     * Returns the gateway's address to send the member to, null when the gateway refuses.
     */
    public String payWithComgate(CanteenUser user, BigDecimal amount) {
        MultiValueMap<String, String> request = new LinkedMultiValueMap<>();
        request.add("merchant", merchant);
        request.add("secret", secret);
        request.add("test", String.valueOf(test));
        // The price is in hundredths of the currency.
        request.add("price", amount.movePointRight(2).toBigInteger().toString());
        request.add("curr", "CZK");
        request.add("label", "Kredit " + user.getFirstName() + " " + user.getLastName());
        request.add("refId", String.valueOf(user.getId()));
        request.add("email", user.getEmail());
        request.add("prepareOnly", "true");
        String reply = restTemplate.postForObject(comgateUri + "/create", request, String.class);
        // Prefixing "?" lets the reply be parsed as a query string, e.g. code=0&redirect=...
        // becomes two parameters. build(true) keeps the values encoded, which is why redirect is
        // URL-decoded below.
        MultiValueMap<String, String> answer = UriComponentsBuilder.fromUriString("?" + reply).build(true).getQueryParams();
        // Only a code of exactly "0" yields an address. Any other code, or no code at all, returns
        // null.
        return "0".equals(answer.getFirst("code")) ? URLDecoder.decode(answer.getFirst("redirect"), StandardCharsets.UTF_8) : null;
    }
}
