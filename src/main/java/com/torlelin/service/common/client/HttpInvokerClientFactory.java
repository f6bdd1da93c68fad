/*
 * Builds a Spring HTTP invoker proxy whose calls go through the given Apache HttpClient instead of
 * Spring's request executor. Each call Java-serializes the RemoteInvocation and POSTs it to the
 * current target's path joined with the service URL. The response body is then deserialized into a
 * RemoteInvocationResult. A socket timeout is chosen per method, from @Category annotations
 * through a timeout provider or else from @Timeout annotations. Failures such as 401 responses and
 * socket timeouts are turned into specific exceptions in convertHttpInvokerAccessException.
 */
package com.torlelin.service.common.client;

import com.torlelin.service.common.Category;
import com.torlelin.service.common.OperationCategory;
import com.torlelin.service.common.Timeout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.Configurable;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.AbstractResponseHandler;
import org.springframework.core.ConfigurableObjectInputStream;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.RemoteTimeoutException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.util.ClassUtils;

/**
 * Generates a client side HTTP invoker proxy for the given service interface.
 */
public class HttpInvokerClientFactory<T> extends HttpInvokerProxyFactoryBean {
    /**
     * Serialized invocations larger than this many bytes are logged at info level; smaller ones
     * are logged only when trace is enabled.
     */
    private static final int BIG_PAYLOAD_SIZE = 8 * 1024;

    private final HttpClient httpClient;
    /**
     * Queried on every request and again in the timeout message, so the target may change between
     * calls. A null result makes the call fail with TargetServiceNotConfiguredException.
     */
    private final Supplier<HttpTarget> targetSupplier;
    /**
     * Maps an operation category to a socket timeout in milliseconds; zero or less means none was
     * resolved. It stays null until one of the two setters below is called.
     */
    private ToIntFunction<Class<? extends OperationCategory>> timeoutProvider;

    public HttpInvokerClientFactory(HttpClient httpClient, HttpHost target) {
        // An empty prefix makes request paths equal to the service URL alone.
        this(httpClient, new HttpTarget(target, ""));
    }

    public HttpInvokerClientFactory(HttpClient httpClient, HttpTarget target) {
        this(httpClient, () -> target);
    }

    public HttpInvokerClientFactory(HttpClient httpClient, Supplier<HttpTarget> targetSupplier) {
        this.httpClient = httpClient;
        this.targetSupplier = targetSupplier;
    }

    public void setTimeoutProvider(ToIntFunction<Class<? extends OperationCategory>> timeoutProvider) {
        // Rejected once setCategoryTimeout has installed its own map-backed provider, so earlier
        // category timeouts cannot be silently replaced.
        if (this.timeoutProvider instanceof ConfigurableTimeoutProvider) {
            throw new IllegalStateException(
                    "setTimeoutProvider() is not compatible with setCategoryTimeout() used previously");
        } else {
            this.timeoutProvider = timeoutProvider;
        }
    }

    private static class ConfigurableTimeoutProvider implements ToIntFunction<Class<? extends OperationCategory>> {
        final Map<Class<? extends OperationCategory>, Integer> timeouts = new HashMap<>();

        @Override
        public int applyAsInt(Class<? extends OperationCategory> category) {
            return timeouts.getOrDefault(category, 0);
        }
    }

    /**
     * Creates the map-backed provider on the first call and adds to it afterwards; a repeated
     * category replaces its earlier timeout. Throws if a different provider was set first through
     * setTimeoutProvider.
     */
    public void setCategoryTimeout(Class<? extends OperationCategory> category, int timeout) {
        ConfigurableTimeoutProvider provider;
        if (timeoutProvider != null) {
            if (timeoutProvider instanceof ConfigurableTimeoutProvider) {
                provider = (ConfigurableTimeoutProvider) timeoutProvider;
            } else {
                throw new IllegalStateException("Incompatible timeoutProvider " + timeoutProvider + " has already been set");
            }
        } else {
            this.timeoutProvider = provider = new ConfigurableTimeoutProvider();
        }
        provider.timeouts.put(category, timeout);
    }

    @Override
    @Nonnull
    @SuppressWarnings("unchecked")
    public T getObject() {
        // Before afterPropertiesSet has run, the parent holds no proxy, so the proxy is built here
        // on first access.
        Object object = super.getObject();
        if (object == null) {
            afterPropertiesSet();
            object = super.getObject();
        }
        return (T) object;
    }

    @Override
    @Nonnull
    public HttpInvokerRequestExecutor getHttpInvokerRequestExecutor() {
        // executeRequest below sends requests itself, so this executor is never reached from it;
        // anything that does reach the executor fails immediately.
        return (config, invocation) -> {
            throw new UnsupportedOperationException("HttpInvokerRequestExecutor.executeRequest");
        };
    }

    private int getTimeout(Method method) {
        if (timeoutProvider != null) {
            Category category = method.getAnnotation(Category.class);
            if (category != null) {
                Class<? extends OperationCategory> categoryType = category.value();
                int value = timeoutProvider.applyAsInt(categoryType);
                if (value > 0) {
                    return value;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No timeout resolved for category " + categoryType.getName() + " on method " + method.getName());
                    }
                }
            }
            // The type-level category is still checked when the method's own category resolved to
            // nothing.
            category = method.getDeclaringClass().getAnnotation(Category.class);
            if (category != null) {
                Class<? extends OperationCategory> categoryType = category.value();
                int value = timeoutProvider.applyAsInt(categoryType);
                if (value > 0) {
                    return value;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No timeout resolved for category " + categoryType.getName() + " on type " + method.getDeclaringClass().getName());
                    }
                }
            }
        }

        Timeout timeout = method.getAnnotation(Timeout.class);
        if (timeout != null) {
            // Converted to milliseconds and cast to int; a zero value gives 0, so no per-request
            // timeout is applied.
            return (int) timeout.unit().toMillis(timeout.value());
        } else {
            timeout = method.getDeclaringClass().getAnnotation(Timeout.class);
            if (timeout != null) {
                return (int) timeout.unit().toMillis(timeout.value());
            }
        }

        return 0;
    }

    /**
     * Execute the given remote invocation, serializing it to a byte array
     * and sending it HTTP POST to the service URL.
     * The default implementation creates a standard HttpPost with "application/x-java-serialized-object"
     * as "Content-Type" header value.
     *
     * @param invocation the RemoteInvocation to execute
     * @param originalInvocation the original MethodInvocation
     * @return the RemoteInvocationResult object
     */
    @Override
    @Nonnull
    protected RemoteInvocationResult executeRequest(@Nonnull RemoteInvocation invocation,
                                                    @Nonnull MethodInvocation originalInvocation) throws Exception {
        // Read fresh for each call. The error names the interface and method so the unconfigured
        // call can be found.
        HttpTarget target = targetSupplier.get();
        if (target == null) {
            Method method = originalInvocation.getMethod();
            throw new TargetServiceNotConfiguredException("Target is not configured while calling "
                    + method.getDeclaringClass().getSimpleName() + '.' + method.getName() + "()");
        }

        // The whole invocation is serialized into memory first, so its size is known for logging
        // and it can be sent as a byte-array entity.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(invocation);
        }

        if (baos.size() > BIG_PAYLOAD_SIZE) {
            logger.info("Sending HTTP invoker request for service at " + target + getServiceUrl() +
                    " method=" + invocation.getMethodName() + ", size=" + baos.size());

        } else if (logger.isTraceEnabled()) {
            logger.trace("Sending HTTP invoker request for service at " + target + getServiceUrl() +
                    " method=" + invocation.getMethodName() + ", size=" + baos.size());
        }

        // The path is the target's prefix plus the service URL; the host is passed separately to
        // execute below.
        final HttpPost request = new HttpPost(target.getFullPath(getServiceUrl()));
        int timeout = getTimeout(originalInvocation.getMethod());
        // A positive timeout overrides only the socket timeout. The base config is copied from the
        // client when it exposes one, otherwise from ServiceClientBuilder's default, so all other
        // settings are kept. No per-request config is set when the timeout already equals the base
        // socket timeout.
        if (timeout > 0) {
            RequestConfig defaultRequestConfig = httpClient instanceof Configurable
                    ? ((Configurable) httpClient).getConfig()
                    : ServiceClientBuilder.DEFAULT_REQUEST_CONFIG;
            if (timeout != defaultRequestConfig.getSocketTimeout()) {
                RequestConfig requestConfig = RequestConfig.copy(defaultRequestConfig)
                        .setSocketTimeout(timeout)
                        .build();
                request.setConfig(requestConfig);
            }
        }
        ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray());
        entity.setContentType("application/x-java-serialized-object");
        request.setEntity(entity);
        // Taken just before sending, so the elapsed time logged below covers sending the request
        // and waiting for the response, but not deserializing the result.
        final long startTime = System.currentTimeMillis();

        // AbstractResponseHandler consumes the body and throws HttpResponseException for statuses
        // of 300 and above; convertHttpInvokerAccessException then maps that exception. It returns
        // null without calling handleEntity when there is no body.
        return httpClient.execute(target.getHost(), request, new AbstractResponseHandler<RemoteInvocationResult>() {
            @Override
            public RemoteInvocationResult handleEntity(HttpEntity entity) throws IOException {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // Calls slower than one second are logged at info level with the interface name;
                // others are logged only at trace.
                if (elapsedTime > 1000) {
                    logger.info(getServiceInterface().getSimpleName() + '.' + invocation.getMethodName() + "() executed in " + elapsedTime + "ms");
                } else if (logger.isTraceEnabled()) {
                    logger.trace(invocation.getMethodName() + "() executed in " + elapsedTime + "ms");
                }
                try {
                    return readRemoteInvocationResult(entity.getContent());
                } catch (ClassNotFoundException ex) {
                    // Defers the failure, so the ClassNotFoundException is thrown when the proxy
                    // recreates the result and not while the HTTP response is being read.
                    return new ClassNotFoundResult(ex);
                }
            }
        });
    }

    private RemoteInvocationResult readRemoteInvocationResult(InputStream is) throws IOException, ClassNotFoundException {
        // Resolves classes through ClassUtils' default class loader. Closing the object stream
        // also closes the response content stream.
        try (ObjectInputStream ois = new ConfigurableObjectInputStream(is, ClassUtils.getDefaultClassLoader())) {
            Object obj = ois.readObject();
            // Any other deserialized type is rejected with a RemoteException naming that type.
            if (!(obj instanceof RemoteInvocationResult)) {
                throw new RemoteException("Deserialized object needs to be assignable to type [" +
                        RemoteInvocationResult.class.getName() + "]: " +
                        ClassUtils.getDescriptiveType(obj));
            }
            return (RemoteInvocationResult) obj;
        }
    }

    /**
     * Convert the given HTTP invoker access exception to an appropriate
     * Spring RemoteAccessException.
     *
     * @param ex the exception to convert
     * @return the RemoteAccessException to throw
     */
    @Override
    protected RemoteAccessException convertHttpInvokerAccessException(@Nonnull Throwable ex) {
        // These two branches throw instead of returning, so callers receive NotAuthorizedException
        // or RemoteTimeoutException directly, not a wrapped RemoteAccessException.
        if (ex instanceof HttpResponseException && ((HttpResponseException) ex).getStatusCode() == 401) {
            throw new NotAuthorizedException(ex);
        } else if (ex instanceof SocketTimeoutException) {
            throw new RemoteTimeoutException("Timeout while accessing HTTP invoker remote service at ["
                    + targetSupplier.get() + getServiceUrl() + "]", ex);
        } else if (ex instanceof TargetServiceNotConfiguredException) {
            // Returning null makes the Spring interceptor rethrow the original
            // TargetServiceNotConfiguredException unchanged.
            return null;
        }
        return super.convertHttpInvokerAccessException(ex);
    }

    /**
     * Carries a local deserialization failure inside a result and rethrows it when the proxy
     * unpacks the result through recreate.
     */
    private static class ClassNotFoundResult extends RemoteInvocationResult {
        private final ClassNotFoundException exception;

        ClassNotFoundResult(@Nonnull ClassNotFoundException exception) {
            this.exception = exception;
        }

        @Override
        public Object recreate() throws Throwable {
            throw exception;
        }
    }
}
