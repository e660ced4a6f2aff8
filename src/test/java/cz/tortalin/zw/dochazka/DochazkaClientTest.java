/*
 * Starts a Python attendance server on a free local port once per class, points a freshly
 * configured DochazkaClient at it before each test, and checks that employee lists, month status
 * and month results come back parsed from its data. The port picked in startStub is shared through
 * static fields with setUp, so the server must be listening before any test runs. stopStub ends
 * the process once all tests are done. setUp builds a new client for every test, so credentials
 * changed in one test never reach another.
 */
package cz.tortalin.zw.dochazka;

import cz.tortalin.zw.dochazka.command.emplyeelist.EmployeeReply;
import cz.tortalin.zw.dochazka.command.monthresult.MonthResultReply;
import cz.tortalin.zw.dochazka.command.monthstatus.MonthStatusReplyType;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs DochazkaClient against the Python stand-in of the attendance system in stubs/dochazka,
 * whose answers come from stubs/dochazka/dochazka-data.json.
 */
class DochazkaClientTest {

    /**
     * Held so stopStub can end the process; it stays null if startStub failed before the process
     * was started.
     */
    private static Process stub;
    private static int port;

    private DochazkaClient client;

    @BeforeAll
    static void startStub() throws Exception {
        // Binding port 0 lets the operating system choose a free port. The socket is closed at
        // once so the Python process can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server's output and errors go to the test's own console, so a crash message shows up
        // in the build log.
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/dochazka/dochazka_server.py", String.valueOf(port))
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.INHERIT);
        // The credentials are passed through the environment and match the ones setUp gives the
        // client. Removing DOCHAZKA_DATA keeps a value inherited from the calling environment from
        // reaching the server.
        builder.environment().put("DOCHAZKA_UID", "dochazka");
        builder.environment().put("DOCHAZKA_PASSWORD", "dochazka");
        builder.environment().remove("DOCHAZKA_DATA");
        stub = builder.start();
        // Polls by connecting until the port accepts. A dead process fails at once. Otherwise it
        // gives up after 102 failed attempts 100 ms apart, about ten seconds.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (!stub.isAlive() || i > 100) {
                    throw new IllegalStateException("Dochazka stub did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStub() throws InterruptedException {
        if (stub != null) {
            stub.destroy();
            // Waiting for the exit makes sure the process is gone before the class finishes, so
            // its port is free again.
            stub.waitFor();
        }
    }

    @BeforeEach
    void setUp() {
        client = new DochazkaClient();
        client.setDochazkaUri("http://127.0.0.1:" + port + "/");
        client.setDochazkaUser("dochazka");
        client.setDochazkaPassword("dochazka");
        client.setSkupinaCafeteria("CAF");
        // This group is set by reflection on the field name, so renaming that field breaks the
        // test only at runtime.
        ReflectionTestUtils.setField(client, "skupinaCanteen", "CANT");
    }

    /**
     * Asserts success first, so an unsuccessful reply fails here rather than as a confusing list
     * mismatch. It then returns the oscislo values in reply order.
     */
    private static List<String> numbers(EmployeeReply reply) {
        assertTrue(reply.isStatusSuccessful());
        return reply.getEmployees().stream().map(EmployeeReply.Employee::getOscislo).collect(Collectors.toList());
    }

    @Test
    void employeeLists() {
        EmployeeReply all = client.getAllEmployeeList();
        // The full list keeps the server's order. The entry at index 2 (1003) is the inactive one
        // checked below.
        assertEquals(List.of("1001", "1002", "1003", "2001", "2002", "3001"), numbers(all));
        EmployeeReply.Employee first = all.getEmployees().get(0);
        assertEquals("Jan", first.getJmeno());
        assertEquals("Novák", first.getPrijmeni());
        assertEquals("CAF", first.getStrvskup());
        assertTrue(first.isAktivni());
        assertFalse(all.getEmployees().get(2).isAktivni());

        EmployeeReply active = client.getActiveEmployeeList();
        // The active list drops 1003 and 2002.
        assertEquals(List.of("1001", "1002", "2001", "3001"), numbers(active));
        assertTrue(active.getEmployees().stream().allMatch(EmployeeReply.Employee::isAktivni));

        // The expected lists tie the group codes set in setUp to the server data: CAF gives the
        // 100x numbers, CANT the 200x ones, and 3001 is in neither.
        assertEquals(List.of("1001", "1002", "1003"), numbers(client.getEmployeeListForCafeteria()));
        assertEquals(List.of("2001", "2002"), numbers(client.getEmployeeListForCanteen()));
    }

    @Test
    void monthStatus() {
        MonthStatusReplyType closed = client.getMonthStatus(2, 2024);
        assertTrue(closed.isStatusSuccessful());
        assertEquals(2, closed.getMesic());
        assertEquals(2024, closed.getRok());
        assertEquals("closed", closed.getStav());
        assertEquals("open", client.getMonthStatus(3, 2024).getStav());
        // A month missing from the data gives an unsuccessful reply rather than an exception.
        assertFalse(client.getMonthStatus(12, 2030).isStatusSuccessful());
    }

    @Test
    void monthResult() {
        MonthResultReply reply = client.getMonthResult(1, 2024, "STRAVNE");
        assertTrue(reply.isStatusSuccessful());
        assertEquals("STRAVNE", reply.getKonto());
        Map<String, BigDecimal> values = reply.getResults().stream()
                .collect(Collectors.toMap(MonthResultReply.Result::getOscislo, MonthResultReply.Result::getHodnota));
        // Map equality uses BigDecimal.equals, which compares scale too, so the client must return
        // "21" and not "21.0".
        assertEquals(Map.of("1001", new BigDecimal("21"), "1002", new BigDecimal("19"), "2001", new BigDecimal("20")), values);

        MonthResultReply overtime = client.getMonthResult(1, 2024, "PRESCAS");
        assertEquals(1, overtime.getResults().size());
        assertEquals(new BigDecimal("6.5"), overtime.getResults().get(0).getHodnota());
        // A month with no results is still a reply whose list is empty, not null.
        assertTrue(client.getMonthResult(5, 2024, "STRAVNE").getResults().isEmpty());
    }

    @Test
    void unsuccessfulReply() {
        // Only this test's client gets the wrong password.
        client.setDochazkaPassword("wrong");
        EmployeeReply reply = client.getAllEmployeeList();
        assertFalse(reply.isStatusSuccessful());
        // Even a failed reply has an empty, non-null employee list.
        assertTrue(reply.getEmployees().isEmpty());
        assertFalse(client.getMonthStatus(1, 2024).isStatusSuccessful());
    }
}
