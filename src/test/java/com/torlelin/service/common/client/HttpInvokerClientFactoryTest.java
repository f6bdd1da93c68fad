/*
 * Tests HttpInvokerClientFactory against Spring HTTP invoker exports on a LoopbackServer. Each
 * test registers an implementation at a path, builds a proxy through server.proxy, and checks
 * results, exceptions, timeouts and configuration errors. The calculator export is added before
 * every test and the server is closed after it.
 */
package com.torlelin.service.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlelin.service.common.Category;
import com.torlelin.service.common.OperationCategory;
import com.torlelin.service.common.RunningServiceInfo;
import com.torlelin.service.common.Timeout;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.remoting.RemoteTimeoutException;

class HttpInvokerClientFactoryTest {
    /**
     * Remote interface exported before each test; divide turns integer division into text, so a
     * zero divisor raises ArithmeticException on the server side.
     */
    public interface Calculator {
        int add(int a, int b);

        String divide(int a, int b);
    }

    /**
     * Category that lets sleepPatiently get its own limit through setCategoryTimeout.
     */
    interface Patient extends OperationCategory {
    }

    /**
     * Both methods carry a 100 ms limit; sleepPatiently is also in the Patient category, so the
     * test can give it a different limit by category.
     */
    public interface Sleeper {
        @Timeout(100)
        String sleep(long millis);

        @Timeout(100)
        @Category(Patient.class)
        String sleepPatiently(long millis);
    }

    private final LoopbackServer server;

    /**
     * JUnit Jupiter makes one instance per test method by default, so each test gets its own
     * server, which stop closes.
     */
    HttpInvokerClientFactoryTest() throws Exception {
        server = new LoopbackServer();
    }

    /**
     * Runs before each test so every test can reach /api/calculator.
     */
    @BeforeEach
    void export() {
        server.export("/calculator", Calculator.class, new Calculator() {
            @Override
            public int add(int a, int b) {
                return a + b;
            }

            @Override
            public String divide(int a, int b) {
                return String.valueOf(a / b);
            }
        });
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void callReachesServiceUnderPrefixAndItsExceptionComesBack() {
        // An empty setup leaves the factory as server.proxy builds it: the /api/ target plus
        // /calculator.
        Calculator calculator = server.proxy(Calculator.class, "/calculator", factory -> { });

        assertEquals(5, calculator.add(2, 3));
        // The server-side exception comes back through the invoker with its own type and message,
        // not wrapped.
        ArithmeticException e = assertThrows(ArithmeticException.class, () -> calculator.divide(1, 0));
        assertEquals("/ by zero", e.getMessage());
    }

    @Test
    void managementClientIsCalledAsRemoteInterface() throws Exception {
        // Thread-safe list, since the export runs on the server's executor threads while the test
        // thread reads it.
        List<String> calls = new CopyOnWriteArrayList<>();
        server.export("/management", ServiceManagementClient.class, new ServiceManagementClient() {
            @Override
            public RunningServiceInfo getServiceInfo() {
                calls.add("info");
                return new RunningServiceInfo();
            }

            @Override
            public void pair() {
                calls.add("pair");
            }

            @Override
            public void unpair() {
                calls.add("unpair");
            }
        });
        ServiceManagementClient client = server.proxy(ServiceManagementClient.class, "/management", factory -> { });

        assertNotNull(client.getServiceInfo());
        client.pair();
        client.unpair();
        // The recorded order shows that each proxy call reached the export once, in sequence.
        assertEquals(Arrays.asList("info", "pair", "unpair"), calls);
    }

    @Test
    void timeoutsComeFromAnnotationsAndCategories() {
        server.export("/sleeper", Sleeper.class, new Sleeper() {
            @Override
            public String sleep(long millis) {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return "woke after " + millis;
            }

            @Override
            public String sleepPatiently(long millis) {
                return sleep(millis);
            }
        });

        // With no category timeout set, the @Timeout(100) annotations apply, so a 1000 ms sleep
        // times out for both methods.
        Sleeper annotated = server.proxy(Sleeper.class, "/sleeper", factory -> { });
        assertThrows(RemoteTimeoutException.class, () -> annotated.sleep(1_000));
        assertThrows(RemoteTimeoutException.class, () -> annotated.sleepPatiently(1_000));

        // A 5000 ms limit for Patient lets the 300 ms sleepPatiently call finish although its
        // annotation says 100 ms.
        Sleeper categorized = server.proxy(Sleeper.class, "/sleeper",
                factory -> factory.setCategoryTimeout(Patient.class, 5_000));
        assertEquals("woke after 300", categorized.sleepPatiently(300));
    }

    @Test
    void timeoutProviderAndCategoryTimeoutsExcludeEachOther() {
        // No call is made here, so the target argument can be a lambda returning null.
        HttpInvokerClientFactory<Sleeper> categories = new HttpInvokerClientFactory<>(HttpClients.createMinimal(), () -> null);
        categories.setCategoryTimeout(Patient.class, 1_000);
        // Once a category timeout is set, a timeout provider is refused, and the reverse is
        // checked below: one factory takes only one of the two ways.
        assertThrows(IllegalStateException.class, () -> categories.setTimeoutProvider(category -> 1_000));

        HttpInvokerClientFactory<Sleeper> provider = new HttpInvokerClientFactory<>(HttpClients.createMinimal(), () -> null);
        provider.setTimeoutProvider(category -> 1_000);
        assertThrows(IllegalStateException.class, () -> provider.setCategoryTimeout(Patient.class, 1_000));
    }

    @Test
    void unauthorizedAnswerAndMissingTargetEndInServiceExceptions() {
        // Context /api/secret answers every request with a plain-text 401, so the invoker call
        // sees an unauthorized status.
        server.answer("/api/secret", 401, "text/plain", "who are you?");
        Calculator secret = server.proxy(Calculator.class, "/secret", factory -> { });
        // The 401 is expected to surface as NotAuthorizedException, not as an HTTP or remoting
        // error.
        assertThrows(NotAuthorizedException.class, () -> secret.add(1, 1));

        // The target lambda returns null, so the proxy has no service to send calls to.
        HttpInvokerClientFactory<Calculator> factory = new HttpInvokerClientFactory<>(HttpClients.createMinimal(), () -> null);
        factory.setServiceInterface(Calculator.class);
        factory.setServiceUrl("/calculator");
        // Building the proxy still succeeds; the failure is expected at call time.
        Calculator unconfigured = factory.getObject();
        TargetServiceNotConfiguredException e = assertThrows(TargetServiceNotConfiguredException.class,
                () -> unconfigured.add(1, 1));
        // The message must name the interface and method, as in Calculator.add().
        assertTrue(e.getMessage().contains("Calculator.add()"), e.getMessage());
    }
}
