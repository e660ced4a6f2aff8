/*
 * Exposes admin GET endpoints that each build a small XML payload and send one named command to an
 * external attendance HTTP service, returning the parsed reply. Every endpoint goes through
 * getDochazkaReply, which gets its request URI from getDochazkaUri: the configured base URI plus
 * user, password and command as query parameters, with the payload added as data only when there
 * is one. Connection settings and the group codes are injected from application.properties and
 * from a file whose path is the ic.properties property.
 */
package cz.tortalin.zw.dochazka;

import cz.tortalin.zw.dochazka.command.DochazkaReply;
import cz.tortalin.zw.dochazka.command.emplyeelist.EmployeeReply;
import cz.tortalin.zw.dochazka.command.emplyeelist.ErrorReply;
import cz.tortalin.zw.dochazka.command.monthresult.MonthResultReply;
import cz.tortalin.zw.dochazka.command.monthstatus.MonthStatusReplyType;

import java.net.URI;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * DochazkaClient
 */
@RestController
@Configuration
@PropertySources({
    // Sources are added in the order listed, so a key defined in both is taken from the external
    // file.
    @PropertySource("classpath:application.properties"),
    @PropertySource("file:${ic.properties}")
})
public class DochazkaClient {

    // Command names are sent verbatim as the command query parameter; the four employee-list
    // endpoints share the first one and differ only in their data payload.
    private static final String EMPLOYEE_LIST_COMMAND = "GETEMPLOYEELIST";
    private static final String MONTH_STATUS_COMMAND = "GETMONTHSTATUS";
    private static final String MONTH_RESULT_COMMAND = "GETMONTHRESULTS";

    private final Log logger = LogFactory.getLog(getClass());

    @Value("${api.dochazka.uri}")
    private String dochazkaUri;

    @Value("${api.dochazka.user}")
    private String dochazkaUser;

    @Value("${api.dochazka.password}")
    private String dochazkaPassword;

    @Value("${api.dochazka.sodexo.skupinaCafeteria}")
    private String skupinaCafeteria;

    @Value("${api.dochazka.sodexo.skupinaCanteen}")
    private String skupinaCanteen;

    @Value("${api.dochazka.sodexo.konto}")
    private String accounts;

    public DochazkaClient() {
    }

    // With no binding annotations, month and year come from request parameters of those names; a
    // missing one arrives as null, and String.valueOf writes it into the payload as the text null.
    @RequestMapping(value = "/admin/dochazka/monthstatus", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public MonthStatusReplyType getMonthStatus(Integer month, Integer year) {
        // For month 7 the payload holds <mesic>7</mesic>, then the year inside <rok>, all wrapped
        // in one xml element.
        String data =
                "<xml><mesic>".concat(String.valueOf(month))
                        .concat("</mesic>")
                        .concat("<rok>").concat(String.valueOf(year)).concat("</rok>")
                        .concat("</xml>");
        return getDochazkaReply(MonthStatusReplyType.class, MONTH_STATUS_COMMAND, data);
    }

    @RequestMapping(value = "/admin/dochazka/monthresult", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public MonthResultReply getMonthResult(Integer month, Integer year, String account) {
        // The account is XML-escaped, so a value such as A&B is sent as A&amp;B and cannot break
        // the element structure; a null account first becomes the text null.
        String data =
                "<xml><mesic>".concat(String.valueOf(month))
                        .concat("</mesic>")
                        .concat("<rok>").concat(String.valueOf(year)).concat("</rok>")
                        .concat("<konto>").concat(StringEscapeUtils.escapeXml10(String.valueOf(account))).concat("</konto>")
                        .concat("</xml>");
        return getDochazkaReply(MonthResultReply.class, MONTH_RESULT_COMMAND, data);
    }

    @RequestMapping(value = "/admin/dochazka/allemployeelist", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public EmployeeReply getAllEmployeeList() {
        // A null payload makes getDochazkaUri leave out the data parameter entirely.
        return getDochazkaReply(EmployeeReply.class, EMPLOYEE_LIST_COMMAND, null);
    }

    @RequestMapping(value = "/admin/dochazka/activeemployeelist", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public EmployeeReply getActiveEmployeeList() {
        String data= "<xml><aktivni>1</aktivni></xml>";
        return getDochazkaReply(EmployeeReply.class, EMPLOYEE_LIST_COMMAND, data);
    }

    @RequestMapping(value = "/admin/dochazka/employeelist", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public EmployeeReply getEmployeeListForCafeteria() {
        String data= "<xml><strvskup>".concat(skupinaCafeteria).concat("</strvskup></xml>");
        return getDochazkaReply(EmployeeReply.class, EMPLOYEE_LIST_COMMAND, data);
    }

    @RequestMapping(value = "/admin/dochazka/employeelist/canteen", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public EmployeeReply getEmployeeListForCanteen() {
        String data= "<xml><strvskup>".concat(skupinaCanteen).concat("</strvskup></xml>");
        return getDochazkaReply(EmployeeReply.class, EMPLOYEE_LIST_COMMAND, data);
    }

    /**
     * Stáhne odpověď příkazu; při neúspěchu znovu načte odpověď jako chybu a zaloguje ji.
     */
    @NotNull
    private <T extends DochazkaReply> T getDochazkaReply(Class<T> clazz, String command, String data) {
        // The string is already percent-encoded by getDochazkaUri; passing a URI object makes
        // RestTemplate use it as is instead of encoding it a second time.
        URI uri = URI.create(getDochazkaUri(command, data));
        RestTemplate restTemplate = new RestTemplate();
        // The default RestTemplate error handler throws on 4xx and 5xx responses, so the branch
        // below only sees a body that parsed but is null or reports an unsuccessful status.
        T result = restTemplate.getForObject(uri, clazz);
        if(result == null || !result.isStatusSuccessful()) {
            // On failure the command is sent a second time and the body is read as ErrorReply only
            // to log its data; a null error is logged as the text null.
            ErrorReply error = restTemplate.getForObject(uri, ErrorReply.class);
            logger.error("Chyba při stahování dat příkazu ".concat(command).concat(" z docházky: ".concat(String.valueOf(error == null ? null : error.getData()))));
        }
        // The first reply is returned whether or not its status check passed, so callers must
        // inspect it themselves.
        return result;
    }

    private String getDochazkaUri(String command, String data) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(dochazkaUri)
                .queryParam("uid", dochazkaUser)
                .queryParam("password", dochazkaPassword)
                .queryParam("command", command);
        // isNotEmpty treats both null and an empty string as no payload.
        if (StringUtils.isNotEmpty(data)) {
            builder.queryParam("data", data);
        }
        // encode() percent-encodes each component, so the angle brackets of the XML payload travel
        // as %3C and %3E.
        return builder.build().encode().toUriString();
    }

    public String getDochazkaUri() {
        return dochazkaUri;
    }

    // The field is read on every request, so a value set here applies from the next call.
    public void setDochazkaUri(String dochazkaUri) {
        this.dochazkaUri = dochazkaUri;
    }

    public String getDochazkaUser() {
        return dochazkaUser;
    }

    public void setDochazkaUser(String dochazkaUser) {
        this.dochazkaUser = dochazkaUser;
    }

    public String getDochazkaPassword() {
        return dochazkaPassword;
    }

    public void setDochazkaPassword(String dochazkaPassword) {
        this.dochazkaPassword = dochazkaPassword;
    }

    public String getSkupinaCafeteria() {
        return skupinaCafeteria;
    }

    public void setSkupinaCafeteria(String skupinaCafeteria) {
        this.skupinaCafeteria = skupinaCafeteria;
    }

    public String getAccounts() {
        return accounts;
    }

    public void setAccounts(String accounts) {
        this.accounts = accounts;
    }

}
