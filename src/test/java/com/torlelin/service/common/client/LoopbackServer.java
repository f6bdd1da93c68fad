package com.torlelin.service.common.client;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * The JDK's HttpServer on 127.0.0.1 with a free port, serving the tests' contexts.
 */
final class LoopbackServer implements AutoCloseable {
    private final HttpServer server;

    LoopbackServer() throws IOException {
        // Port 0 asks the system for a free port; url() reads the bound one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so a handler that sleeps doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Answers every request at the path with the status, content type and body. */
    void answer(String path, int status, String contentType, String body) {
        handle(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** Exports the service under /api + serviceUrl with Spring's HTTP invoker exporter. */
    <T> void export(String serviceUrl, Class<T> serviceInterface, T service) {
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setServiceInterface(serviceInterface);
        exporter.setService(service);
        // Prepares the exporter; it must run before the context serves a request.
        exporter.afterPropertiesSet();
        handle("/api" + serviceUrl, exporter);
    }

    /** A proxy of the service at /api + serviceUrl, built as a caller builds it. */
    <T> T proxy(Class<T> serviceInterface, String serviceUrl, Consumer<HttpInvokerClientFactory<T>> setup) {
        // The target ends in /api/; the builder drops the trailing slash, so serviceUrl is joined
        // to /api.
        return new ServiceClientBuilder<T, Void>((target, prefix, config, httpClient) -> {
            HttpInvokerClientFactory<T> factory = new HttpInvokerClientFactory<>(httpClient, new HttpTarget(target, prefix));
            factory.setServiceInterface(serviceInterface);
            factory.setServiceUrl(serviceUrl);
            setup.accept(factory);
            return factory.getObject();
        }).setTarget(URI.create(url("/api/"))).build();
    }

    @Override
    public void close() {
        // Delay 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
