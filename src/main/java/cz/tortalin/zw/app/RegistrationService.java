/*
 * Exposes REST endpoints for a staged registration. A client gets a UUID token and posts token and
 * email to have a verification mail sent. Calling the verify endpoint stamps the address, after
 * which the check endpoint answers 200 and the full form can be posted; it is stored only for a
 * verified address and an active period. Registration endpoints validate token and email against
 * fixed patterns and turn NullPointerException or IllegalArgumentException into 400. The other
 * endpoints return the authenticated user, canteen info, serveries, periods and setting texts, and
 * log CSP reports.
 */
package cz.tortalin.zw.app;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.GlobalCanteenService;
import cz.tortalin.zw.icant.db.Jidelna;
import cz.tortalin.zw.icant.mailing.ApplicationMailer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Properties from the file named by the ic.properties placeholder are added after
 * application.properties, so a key defined in both takes the file's value.
 */
@RestController
@Configuration
@PropertySources(value = {
    @PropertySource(value = "classpath:application.properties"),
    @PropertySource(value = "file:${ic.properties}")
})
public class RegistrationService {

    private final Log logger = LogFactory.getLog(getClass());
    
    // Used only to answer /canteen/info.
    @Autowired
    GlobalCanteenService canteenService;
    
    // Sends both the verification mail and the acceptance notice.
    @Autowired
    ApplicationMailer applicationMailer;
    
    @Autowired
    RegistrationDao registrationDao;
    
    // Served whole as JSON by /secured/canteen/setting and the source of the GDPR and diet texts.
    @Autowired
    CanteenSetting globalSetting;
    
    // Base address prefixed to the redirect targets built in registrationVerifyEmail.
    @Value("${app.externalUrl}")
    private String url;
    
    // Stav ověření serveru.
    @RequestMapping(value = "/registration/status", method = RequestMethod.GET)
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseEntity<?> getStatus() {
        // Always answers an empty 200; nothing is checked.
        return new ResponseEntity<>(HttpStatus.OK);
    }
    
    // Generuje nové UUID.
    @RequestMapping("/registration/uuid")
    public Map<String, Object> generateUUID() {
        Map<String, Object> model = new HashMap<>();
        // The text form of a random UUID matches the token pattern checked by the registration
        // endpoints, so a client can use it as its token.
        model.put("id", UUID.randomUUID().toString());
        return model;
    }
    
    // Odesílá e-mail pro ověření.
    @Transactional
    @RequestMapping(value = "/registration/send", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> registrationSendEmail(@RequestBody JsonNode data, @RequestHeader HttpHeaders headers) {
        try {
            // JsonNode.get returns null for a missing field, so an absent token or email ends in a
            // NullPointerException that the catch turns into 400.
            String token = data.get("token").asText();
            String email = data.get("email").asText();

            Validate.notBlank(token);
            Validate.notBlank(email);
            // The token must have the UUID shape of 8-4-4-4-12 hex digits, and the email must
            // start with a letter or digit and end in 2 to 63 letters; a mismatch throws
            // IllegalArgumentException.
            Validate.matchesPattern(token, "^[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$");
            Validate.matchesPattern(email, "^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\.[a-zA-Z]{2,63}$");
                    
            // The row is written before the mail is sent. A false from the mailer returns 500
            // without an exception, so under default rollback rules the transaction commits and
            // the row stays. A DataAccessException from the DAO rolls it back and is not caught
            // here.
            registrationDao.requestEmailVerification(email, token);   
            if (applicationMailer.registrationVerificationSendTask(email, token)) {
                return new ResponseEntity<>(HttpStatus.OK);
            } else {
                return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            }
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }    
    
    // Ověření odeslaného e-mailu.
    @RequestMapping(value = "/registration/verify", method = RequestMethod.GET)
    public ResponseEntity<?> registrationVerifyEmail(@RequestParam String token, @RequestParam String email) {  
        try {
            Validate.notBlank(token);
            Validate.notBlank(email);
            // Same checks as the send endpoint; a failing one returns 400 instead of a redirect.
            Validate.matchesPattern(token, "^[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$");
            Validate.matchesPattern(email, "^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\.[a-zA-Z]{2,63}$");
            
            HttpHeaders httpHeaders = new HttpHeaders();
            if (registrationDao.confirmEmailVerification(email, token)) {
                // Success and failure both redirect with 303 to the external verified page. '+' is
                // sent as %2B because a raw plus in a query string is usually decoded as a space;
                // the other characters the email pattern admits are legal in a URI query.
                httpHeaders.setLocation(URI.create(getUrl() + "/registration/verified?status=success&email=" + email.replace("+", "%2B") + "&token=" + token));                
                return new ResponseEntity<>(httpHeaders, HttpStatus.SEE_OTHER);
            } else {
                httpHeaders.setLocation(URI.create(getUrl() + "/registration/verified?status=fail&email=" + email.replace("+", "%2B") + "&token=" + token));                 
                return new ResponseEntity<>(httpHeaders, HttpStatus.SEE_OTHER);
            }
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }    
    
    // Ověřuje a ukládá registraci.
    @RequestMapping(value = "/registration/save", method = RequestMethod.POST, consumes = {MediaType.APPLICATION_JSON_VALUE})
    public ResponseEntity<?> saveRegistration(@RequestBody JsonNode data, @RequestHeader HttpHeaders headers, final Authentication authentication) {        
        try {
            // Each field sits in a nested object; a missing object or field makes get return null
            // and the chained call throw, which ends in 400.
            String token = data.get("registration").get("reg_uuid").asText();
            String email = data.get("contacts").get("email").asText();
            String name = data.get("personalInfo").get("firstName").asText() + " " + data.get("personalInfo").get("lastName").asText();      
            String regServeryName = data.get("registration").get("regServeryName").asText();

            Validate.notBlank(token);
            Validate.notBlank(email);
            Validate.matchesPattern(token, "^[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$");
            Validate.matchesPattern(email, "^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\.[a-zA-Z]{2,63}$");
            // regPeriodId must be a digit string before asInt is used: "12" passes and becomes 12,
            // while "" or "-3" fails isNumeric and gives 400.
            Validate.isTrue(StringUtils.isNumeric(data.get("registration").get("regPeriodId").asText())); 

            Integer regperId = data.get("registration").get("regPeriodId").asInt();
            String regPerName = data.get("registration").get("regPeriodName").asText();
            // asInt yields a primitive that is boxed, so stravnikId is never null here;
            // non-numeric text becomes 0.
            Integer stravnikId = data.get("personalInfo").get("stravnikId").asInt();

            // Id strávníka se použije jen u přihlášeného uživatele se stejným id.
            if (stravnikId != null && authentication != null && ((CanteenUserDetails)authentication.getPrincipal()).getUser().getId() == stravnikId) {
                stravnikId = data.get("personalInfo").get("stravnikId").asInt();
            } else {
                // An anonymous or different submitter gets a null stravnik_id, so the saved row is
                // linked to no user.
                stravnikId = null;
            }
            
            // The period check runs first and short-circuits, so nothing is written for an
            // inactive period. The save matches only a verified email with its token, so send and
            // verify must come before it. The whole request JSON is stored as data.
            if (registrationDao.isActiveRegistrationPeriod(regperId) && registrationDao.saveRegistrationData(email, token, data.toString(), regperId, stravnikId)) { 
                // The response does not depend on the outcome of this mail.
                applicationMailer.sendGeneralMail("Vaše přihláška pro strávníka " + name + " na výdejnu " + regServeryName + " a období " + regPerName + ""
                        + " s identifikátorem '" + token + "' byla přijata ke zpracování jídelnou.", email, "Přijetí přihlášky");
                return new ResponseEntity<>(HttpStatus.OK);
            } else {
                // An inactive period, an unverified email and an unmatched token all end in the
                // same 400.
                return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
            }            
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }    
    
    // Ověření, zda byl e-mail ověřen.
    @RequestMapping(value = "/registration/check", method = RequestMethod.GET)
    public ResponseEntity<?> checkRegistrationEmail(@RequestParam String token, @RequestParam String email) {  
        try {
            Validate.notBlank(token);
            Validate.notBlank(email);
            Validate.matchesPattern(token, "^[0-9a-fA-F]{8}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{4}\\b-[0-9a-fA-F]{12}$");
            Validate.matchesPattern(email, "^[a-zA-Z0-9][+a-zA-Z0-9._\\-]*@[a-zA-Z0-9][a-zA-Z0-9._\\-]*[a-zA-Z0-9]*\\.[a-zA-Z]{2,63}$");
            
            if (registrationDao.checkEmailVerification(email, token)) {
                return new ResponseEntity<>( HttpStatus.OK);
            } else {
                // 412 tells the client that this token and email are not verified yet, as opposed
                // to 400 for malformed input.
                return new ResponseEntity<>(HttpStatus.PRECONDITION_FAILED);
            }            
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }    
    
    // Vrací data přihlášeného uživatele.
    @RequestMapping(value = "/secured/user/active", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> getUserData(final Authentication authentication) {
        // A missing Authentication makes getPrincipal throw NullPointerException, which is
        // answered with 400 rather than 401.
        try {
            // Získání přihlášeného uživatele přes CanteenUserDetails.
            CanteenUserDetails userDetails = (CanteenUserDetails) authentication.getPrincipal();
            return new ResponseEntity<>(userDetails.getUser(), HttpStatus.OK);
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }
    
    // Vrací kredit přihlášeného uživatele.
    @RequestMapping(value = "/secured/user/credit", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> getUserCredit(final Authentication authentication) {
        try {
            // Získání přihlášeného uživatele přes CanteenUserDetails.
            CanteenUserDetails userDetails = (CanteenUserDetails) authentication.getPrincipal();
            Map<String, Object> model = new HashMap<>();
            // The credit is wrapped as {"credit": value} rather than returned bare.
            model.put("credit", userDetails.getUser().getZustatekKreditu());
            return new ResponseEntity<>(model, HttpStatus.OK);
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }     
    
    // Ověřuje, zda je uživatel ověřený.
    @RequestMapping(value = "/public/user/authenticated", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> isUserAuthenticated(final Authentication authentication) {
        try {
            if (authentication != null) {
                return new ResponseEntity<>(HttpStatus.OK);
            }
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
        // Reached only when no Authentication was injected.
        return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
    }  
    
    // Vypisuje aktivní registrační období.
    @RequestMapping(value = "/registration/period/active", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public List<Map<String, Object>> getActiveRegistraionPeriods() {
        try {
            // The DAO already turns database errors into an empty list, so a failure here still
            // yields [].
            return registrationDao.getActiveRegistrationPeriod();
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ArrayList<>();
        }
    }
        
    // Získává základní informace o jídelně.
    @RequestMapping(value = "/canteen/info", method = RequestMethod.GET)
    @ResponseBody
    public Jidelna getCanteenInfo() {
        return canteenService.getInfoOnJidelna();
    }
    
    // Vypisuje veřejná výdejní místa.
    @RequestMapping(value = "/canteen/serveries", method = RequestMethod.GET)
    @ResponseBody
    public List<Map<String, Object>> getCanteenServeries() {
        try {
            // Only rows with verejna = 1, grouped to drop duplicate id and name pairs and sorted
            // by name.
            return registrationDao.getPublicServeries();
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ArrayList<>();
        }
    }
    
    // Získává globální nastavení.
    @RequestMapping(value = "/secured/canteen/setting", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseBody
    public ResponseEntity<?> getCanteenSetting() {
        try {
            return new ResponseEntity<>(globalSetting, HttpStatus.OK);
        } catch (NullPointerException | IllegalArgumentException ex) {
            logger.error("Chyba při získávání dat", ex);
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }
    }
    
    // Získává informaci o GDPR.
    @RequestMapping(value = "/gdprInfo", method = RequestMethod.GET)
    @ResponseBody
    public String getGdprInfo() {
        try {
            // Quotes are added so the body reads as a JSON string literal; a null value gives
            // "null" in quotes by string concatenation, and the empty body appears only when
            // globalSetting itself is null.
            return "\"" + globalSetting.getGdprInfo() + "\"";
        } catch (NullPointerException | IllegalArgumentException ex) {
            return "";
        }
    }
    
    // Navrací stringifikované informace o dietním stravování
    @RequestMapping(value = "/dietInfo", method = RequestMethod.GET)
    @ResponseBody
    public String getDietInfo() {
        try {
            // Same quoting rule as getGdprInfo.
            return "\"" + globalSetting.getDietInfo() + "\"";
        } catch (NullPointerException | IllegalArgumentException ex) {
            return "";
        }
    }
    
    // Pro CSP report.
    @RequestMapping(value = "/csp-report", method = RequestMethod.POST, consumes = {"application/csp-report"})
    @ResponseStatus(HttpStatus.OK)
    public void reportCsp(final HttpServletRequest request) {        
        // Lines of the body are joined without separators and then logged as one string at info
        // level; try-with-resources closes the reader.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()))) {
            StringBuilder responseBuilder = new StringBuilder();
            String inputStr;

            while ((inputStr = reader.readLine()) != null) {
                responseBuilder.append(inputStr);
            }
            
            String report = "";
            JsonParser parser = new ObjectMapper().getJsonFactory().createJsonParser(responseBuilder.toString());
            JsonToken token;
            while ((token = parser.nextToken()) != null && token != JsonToken.END_OBJECT) {
                report += parser.getText();
            }
            logger.info("\n" + responseBuilder.toString());
            
        } catch (JsonParseException jpe) {
            logger.error(jpe.getMessage(), jpe);        
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }
    
    // Read by registrationVerifyEmail when building redirects; setUrl replaces the injected value.
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
}
