/*
 * Runnable example that starts an HttpServer on a free loopback port and greets each command-line
 * name through an HTTP invoker proxy built with ServiceClientBuilder. It then requests an order
 * that answers with a problem and prints the problem taken from the ProblemException. The server
 * is stopped in finally, whether the calls succeed or throw.
 */
package com.torlelin.service.common.client.example;

import com.torlelin.service.common.Problem;
import com.torlelin.service.common.ProblemException;
import com.torlelin.service.common.client.AbstractProblemSupportingResponseHandler;
import com.torlelin.service.common.client.HttpInvokerClientFactory;
import com.torlelin.service.common.client.HttpTarget;
import com.torlelin.service.common.client.JacksonClientAccessor;
import com.torlelin.service.common.client.ServiceClientBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Example of the library. The JDK's in-process HttpServer started here stands in for a real service:
 * Spring's SimpleHttpInvokerServiceExporter serves {@link Greeter} under /api, and /api/orders
 * answers every request with a problem.
 */
public class ClientExample {
    /**
     * Remote interface, exported on the server side and proxied on the client side.
     */
    public interface Greeter {
        String greet(String name);
    }

    public static void main(String[] args) throws Exception {
        // Without names there is nothing to greet, so it prints usage before any server starts.
        if (args.length == 0) {
            System.out.println("usage: ClientExample NAME...");
            return;
        }

        // Port 0 lets the system pick a free port, read back later to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setServiceInterface(Greeter.class);
        // The cast gives the lambda the Greeter type; for example the argument abc prints Hello,
        // abc! Your name has 3 letters.
        exporter.setService((Greeter) name -> "Hello, " + name + "! Your name has " + name.length() + " letters.");
        // afterPropertiesSet prepares the exporter; it is called by hand because no Spring
        // container runs here.
        exporter.afterPropertiesSet();
        server.createContext("/api/greeter", exporter);
        // HttpServer contexts match by path prefix, so this context also answers /api/orders/42.
        server.createContext("/api/orders", exchange -> {
            // The detail echoes the requested path, so the run below prints No order at
            // /api/orders/42.
            byte[] body = ("{\"type\":\"urn:problem-type:order-not-found\",\"title\":\"Order not found\",\"status\":404,"
                    + "\"detail\":\"No order at " + exchange.getRequestURI().getPath() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/problem+json");
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The builder hands this lambda the target and prefix taken from the /api/ URI, and
            // the factory adds /greeter as the service URL.
            Greeter greeter = new ServiceClientBuilder<Greeter, Void>((target, prefix, config, httpClient) -> {
                HttpInvokerClientFactory<Greeter> factory = new HttpInvokerClientFactory<>(httpClient, new HttpTarget(target, prefix));
                factory.setServiceInterface(Greeter.class);
                factory.setServiceUrl("/greeter");
                return factory.getObject();
            }).setTarget(URI.create(base + "/api/")).setTimeout(5_000).build();
            for (String name : args) {
                System.out.println(greeter.greet(name));
            }

            JacksonClientAccessor accessor = new JacksonClientAccessor(Logger.getLogger(ClientExample.class.getName()), new ObjectMapper());
            try (CloseableHttpClient client = new ServiceClientBuilder<>(ServiceClientBuilder.HTTP_CLIENT_FACTORY).build()) {
                // The 404 problem body makes the handler throw ProblemException, so processEntity
                // is not reached.
                client.execute(new HttpGet(base + "/api/orders/42"), new AbstractProblemSupportingResponseHandler<String>(accessor) {
                    @Override
                    protected String processEntity(int statusCode, HttpEntity entity) throws IOException {
                        return entityToString(entity);
                    }
                });
            } catch (ProblemException e) {
                // Only problem answers are caught; any other failure leaves main after the finally
                // block stops the server.
                Problem problem = e.getProblem();
                System.out.println("Problem: " + problem.title + ": " + problem.detail);
            }
        } finally {
            // stop(0) closes at once, without waiting for open exchanges to finish.
            server.stop(0);
        }
    }
}
