/*
 * Drives the payments page end to end. A Spring Boot server on a random port talks to three Python
 * HTTP servers, which this class starts on free ports. Each test signs in through a Browser, posts
 * a form, and checks the shown message, the credit read from the database and the balances those
 * servers report. The tests share one database and the servers' accounts, so each one reads the
 * starting values first and asserts differences rather than absolute amounts. DirtiesContext
 * closes the context after the class, so no later test class gets a context bound to the stopped
 * servers' ports.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The payments page (payments.jsp, SimpleIpsController) posted the way a browser posts it, signed in
 * by HTTP Basic, against the Python stand-ins of the card gateway, the payment system and the cafeteria.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@DirtiesContext
class PaymentsPageTest {

    /**
     * Extracts the JSF view state token from a rendered page. Every post must send it back, or JSF
     * does not treat the request as a postback of that view.
     */
    private static final Pattern VIEW_STATE = Pattern.compile("name=\"javax.faces.ViewState\" id=\"[^\"]*\" value=\"([^\"]*)\"");
    /**
     * Captures the contents of the messages list across line breaks (DOTALL). message() then
     * strips the tags inside it.
     */
    private static final Pattern MESSAGES = Pattern.compile("<ul id=\"messages\">(.*?)</ul>", Pattern.DOTALL);
    private static final Pattern QR = Pattern.compile("<img id=\"qr\" src=\"([^\"]*)\"");
    /**
     * Maps each server name to the free port found in startStubs. The property suppliers and the
     * helpers that query the servers read it.
     */
    private static final Map<String, Integer> PORTS = new HashMap<>();
    /**
     * The started server processes, which stopStubs ends after all tests.
     */
    private static final List<Process> STUBS = new ArrayList<>();
    /**
     * A shared client that carries neither cookies nor credentials, used to read the servers
     * directly.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Static, so it exists before the context starts and can be passed in as photosDirectory. The
     * QR test expects the page to write its images here.
     */
    @TempDir
    static Path photos;

    @LocalServerPort
    private int port;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PaymentDao paymentDao;

    @BeforeAll
    static void startStubs() throws Exception {
        for (String name : List.of("comgate", "ips", "sodexo")) {
            // Binding port 0 lets the OS pick a free port. The socket is closed right away so the
            // Python server can bind that port itself.
            try (ServerSocket socket = new ServerSocket(0)) {
                PORTS.put(name, socket.getLocalPort());
            }
            // Runs python3 with a script path relative to the working directory, passing the port
            // as the only argument. Output is discarded, so a script that fails shows up only as
            // the start error below.
            Process stub = new ProcessBuilder("python3", "stubs/" + name + "/" + name + "_server.py", String.valueOf(PORTS.get(name)))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            STUBS.add(stub);
            // Polls by connecting every 100 ms until the server accepts. It gives up if the
            // process has exited or once i reaches 101, after about ten seconds of waiting.
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", PORTS.get(name))) {
                    break;
                } catch (IOException e) {
                    if (!stub.isAlive() || i > 100) {
                        throw new IllegalStateException(name + " stub did not start", e);
                    }
                    Thread.sleep(100);
                }
            }
        }
    }

    @AfterAll
    static void stopStubs() {
        // destroy asks each process to end and does not wait for it to exit.
        STUBS.forEach(Process::destroy);
    }

    @DynamicPropertySource
    static void stubProperties(DynamicPropertyRegistry registry) {
        // The registry takes suppliers, so PORTS and photos are read when the context resolves
        // these properties, not here. Each api.<name>.uri then points at the matching local
        // server.
        for (String name : List.of("comgate", "ips", "sodexo")) {
            registry.add("api." + name + ".uri", () -> "http://localhost:" + PORTS.get(name));
        }
        registry.add("photosDirectory", () -> photos.toString());
    }

    @Test
    void cardPaymentSendsTheMemberToTheGatewayAndTheAmountChecksRefuse() throws Exception {
        // Amounts 0, 50 and 6000 are each refused with a different message. 200 passes both bounds
        // and is answered with a 302 rather than a page, which is why message() is not used for
        // it.
        Browser novak = new Browser("novak", "novak123");
        double credit = credit(1);
        assertEquals("Částka pro převod nesmí být nulová či záporná.", message(novak.press("pay", "comgate", "pay:amount=0")));
        assertEquals("Minimální částka pro převod je 100Kč.", message(novak.press("pay", "comgate", "pay:amount=50")));
        assertEquals("Maximální částka pro převod je 5000Kč.", message(novak.press("pay", "comgate", "pay:amount=6000")));

        HttpResponse<String> redirect = novak.press("pay", "comgate", "pay:amount=200");
        assertEquals(302, redirect.statusCode());
        String gatewayPage = redirect.headers().firstValue("Location").orElseThrow();
        assertTrue(gatewayPage.startsWith("http://localhost:" + PORTS.get("comgate") + "/pay/"), gatewayPage);
        // Follows the Location with the plain client, which sends no credentials. The gateway page
        // is expected to show the member's name, the amount with two decimals and a pending state.
        String pending = HTTP.send(HttpRequest.newBuilder(URI.create(gatewayPage)).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(pending.contains("Kredit Jan Novák: 200.00 CZK") && pending.contains("čeká na zaplacení"), pending);
        // the payment stays unpaid: the credit does not move
        assertEquals(credit, credit(1));
    }

    @Test
    void creditGoesToTheCafeteria() throws Exception {
        Browser novak = new Browser("novak", "novak123");
        double credit = credit(1);
        double cafeteria = stub("sodexo", "OS1001").get("balance");
        assertEquals("Částka pro převod nesmí být nulová či záporná.", message(novak.press("pay", "sodexo", "pay:amount=0")));
        // An amount one above the current credit is refused. It is sent as Java prints a double: a
        // credit of 350.0 gives the field pay:amount=351.0.
        assertEquals("Nemáte dostatečný kredit. Zadejte nižší částku.", message(novak.press("pay", "sodexo", "pay:amount=" + (credit + 1))));
        assertEquals(credit, credit(1));

        String page = novak.press("pay", "sodexo", "pay:amount=100").body();
        // The shown amount and the credit span are compared with Java's double text. For example,
        // a credit of 350.0 must appear as 250.0 after the transfer.
        assertEquals("Bylo převedeno 100.0Kč do Cafeterie", message(page));
        assertEquals(credit - 100, credit(1));
        assertTrue(page.contains("<span id=\"credit\">" + (credit - 100) + "</span>"), page);
        // Exactly one row of -100 for member 1 must use the payment method id looked up through
        // PaymentDao and carry a cafeteria request id.
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM tplatby WHERE Stravnik_Id = 1 AND Castka = -100"
                + " AND ZpusobPlatby_Id = ? AND cafeteria_request_id IS NOT NULL", Integer.class,
                paymentDao.getPaymentMethodId(PaymentDao.SODEXO_ZPUSOB_PLATBY_SODEXO_INDEX)));
        assertEquals(cafeteria + 100, stub("sodexo", "OS1001").get("balance"));
        // the cafeteria balance: novak's orders since the limit's beginning, nothing blocked
        int orders = jdbcTemplate.queryForObject("SELECT SUM(kusu * cena) FROM tobjednavky WHERE Stravnik_Id = 1 AND Platne >= 0", Integer.class);
        assertTrue(page.contains("<span id=\"cafeteria\">" + (double) orders + "</span>"), page);
    }

    @Test
    void paymentSystemTransfersToTheCreditAndTakesItBack() throws Exception {
        Browser svoboda = new Browser("svoboda", "svoboda123");
        Map<String, Double> account = stub("ips", "OS1002");
        // The state button's message embeds both server balances as Java doubles, for example
        // 1200.0.
        assertEquals("Stav účtu - aktuální zůstatek: " + account.get("zustatekAktualni") + "Kč, disponibilní zůstatek: "
                + account.get("zustatekDisponibilni") + "Kč", message(svoboda.press("pay", "state")));

        double credit = credit(2);
        // Zero, a negative amount and one above the available balance all fail with the same
        // message and leave the credit unchanged. For example, an available balance of 1000.0
        // gives the refused amounts 0.0, -50.0 and 1001.0.
        for (double refused : new double[] {0, -50, account.get("zustatekDisponibilni") + 1}) {
            assertEquals("Nepodařilo se převést peníze z platebního systému", message(svoboda.press("pay", "transfer", "pay:amount=" + refused)));
        }
        assertEquals(credit, credit(2));
        assertEquals("Bylo převedeno 250.0Kč z platebního systému.", message(svoboda.press("pay", "transfer", "pay:amount=250")));
        assertEquals(credit + 250, credit(2));
        // Only the current balance is checked to drop by 250, not the available one.
        assertEquals(account.get("zustatekAktualni") - 250, stub("ips", "OS1002").get("zustatekAktualni"));
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM tplatby WHERE Stravnik_Id = 2 AND Castka = 250 AND ZpusobPlatby_Id = ?",
                Integer.class, paymentDao.getPaymentMethodId(PaymentDao.PAYMENT_METHOD_SYSTEM_INDEX)));

        // Clear returns the whole credit, including what member 2 had before the transfer. For
        // example, a starting credit of 80 gives 330.0 returned and leaves the server balance 80
        // above its start.
        assertEquals("Bylo vráceno " + (credit + 250) + "Kč do platebního systému.", message(svoboda.press("pay", "clear")));
        assertEquals(0, credit(2));
        assertEquals(account.get("zustatekAktualni") + credit, stub("ips", "OS1002").get("zustatekAktualni"));
        // A second clear with nothing left to return fails with its own message.
        assertEquals("Nepodařilo se vrátit peníze do platebního systému", message(svoboda.press("pay", "clear")));
    }

    @Test
    void directDebitSettingsAreCheckedAndSaved() throws Exception {
        Browser novak = new Browser("novak", "novak123");
        // The raw body is compared as a string, which shows that the refused save did not reach
        // the server at all.
        String account = stubBody("ips", "OS1001");
        assertEquals("Maximální částka nesmí být menší, než minimální.",
                message(novak.press("inkaso", "save", "inkaso:enabled=on", "inkaso:min=500", "inkaso:max=300")));
        assertEquals(account, stubBody("ips", "OS1001"));

        assertEquals("Nastavení inkasa bylo uloženo.",
                message(novak.press("inkaso", "save", "inkaso:enabled=on", "inkaso:min=150", "inkaso:max=800")));
        // Jackson reads whole JSON numbers as Integer, so the server must write min and max with a
        // fraction (150.0) for this map to be equal.
        assertEquals(Map.of("inkaso", true, "min", 150.0, "max", 800.0),
                new ObjectMapper().readValue(stubBody("ips", "OS1001"), Map.class).get("inkaso"));
    }

    @Test
    void qrCodeIsWrittenForAMemberWithAVariableSymbolOnly() throws Exception {
        Browser novak = new Browser("novak", "novak123");
        // Only member 1 gets a generated file. It is written into photosDirectory and then served
        // from the root path as PNG.
        assertEquals("/qr_2400123455-1001.png", qr(novak));
        assertTrue(Files.size(photos.resolve("qr_2400123455-1001.png")) > 0);
        assertEquals("image/png", novak.get("/qr_2400123455-1001.png").headers().firstValue("Content-Type").orElseThrow());

        Browser svoboda = new Browser("svoboda", "svoboda123");
        assertEquals("/unable_generate_qr.gif", qr(svoboda));
        assertEquals("image/gif", svoboda.get("/unable_generate_qr.gif").headers().firstValue("Content-Type").orElseThrow());
        // The directory must hold just that one file, so showing the fixed gif to member 2 must
        // not write anything.
        try (Stream<Path> files = Files.list(photos)) {
            assertEquals(List.of("qr_2400123455-1001.png"), files.map(file -> file.getFileName().toString()).collect(Collectors.toList()));
        }
    }

    private double credit(int stravnikId) {
        return jdbcTemplate.queryForObject("SELECT GetKonto(?, 0)", Double.class, stravnikId);
    }

    private static String stubBody(String name, String account) throws Exception {
        URI uri = URI.create("http://localhost:" + PORTS.get(name) + "/accounts/" + account);
        return HTTP.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Double> stub(String name, String account) throws Exception {
        Map<String, Object> json = new ObjectMapper().readValue(stubBody(name, account), Map.class);
        Map<String, Double> numbers = new HashMap<>();
        json.forEach((key, value) -> numbers.put(key, value instanceof Number ? ((Number) value).doubleValue() : null));
        return numbers;
    }

    private static String message(HttpResponse<String> response) {
        // Every message check also requires a 200 page. HttpClient does not follow redirects by
        // default, which is what lets the card test see its 302.
        assertEquals(200, response.statusCode());
        return message(response.body());
    }

    private static String message(String page) {
        Matcher messages = MESSAGES.matcher(page);
        assertTrue(messages.find(), page);
        // Removes every tag inside the list and trims, so a single item comes out as plain text.
        // Several items would run together into one string.
        return messages.group(1).replaceAll("<[^>]*>", "").trim();
    }

    private static String qr(Browser browser) throws Exception {
        // Loads the page afresh for each call, so the QR image is produced during that GET.
        Matcher qr = QR.matcher(browser.get("/faces/payments.jsp").body());
        assertTrue(qr.find());
        return qr.group(1);
    }

    /** A browser session signed in by HTTP Basic. */
    private class Browser {
        /**
         * Each Browser keeps its own cookie store, so the session and view state it obtains stay
         * with that member.
         */
        private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        private final String authorization;

        Browser(String login, String password) {
            // The header is built once and added to every request, so credentials are sent without
            // waiting for a challenge.
            authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        }

        HttpResponse<String> get(String path) throws Exception {
            return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)));
        }

        /** Loads the page and posts one of its forms with the button pressed and the given fields. */
        HttpResponse<String> press(String form, String button, String... fields) throws Exception {
            // Each press first fetches the page for a fresh view state. The form's name=name pair
            // marks which form was submitted, and form:button=x marks the pressed button, whose
            // value does not matter.
            Matcher viewState = VIEW_STATE.matcher(get("/faces/payments.jsp").body());
            assertTrue(viewState.find());
            // Fields are split at the first '=' only, so a value may itself contain '=', but every
            // field must contain one. For example, pay:amount=200 is encoded as pay%3Aamount=200.
            String body = Stream.concat(Stream.of(form + "=" + form, form + ":" + button + "=x", "javax.faces.ViewState=" + viewState.group(1)),
                            Stream.of(fields))
                    .map(field -> field.split("=", 2))
                    .map(field -> URLEncoder.encode(field[0], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(field[1], StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/faces/payments.jsp"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return http.send(request.header("Authorization", authorization).build(), HttpResponse.BodyHandlers.ofString());
        }
    }
}
