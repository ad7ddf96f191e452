/*
 * Stand-in for the JDBC driver's proxy facility, which can't be had here; written from the
 * add-in's use of it. The proxy classes are generated with ByteBuddy.
 */
package oracle.jdbc.proxy;

import static net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.none;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatcher;
import oracle.jdbc.proxy.annotation.GetCreator;
import oracle.jdbc.proxy.annotation.GetDelegate;
import oracle.jdbc.proxy.annotation.Methods;
import oracle.jdbc.proxy.annotation.OnError;
import oracle.jdbc.proxy.annotation.Post;
import oracle.jdbc.proxy.annotation.Pre;
import oracle.jdbc.proxy.annotation.ProxyFor;
import oracle.jdbc.proxy.annotation.SetDelegate;
import oracle.jdbc.proxy.annotation.Signature;

/**
 * Wraps objects in generated subclasses of annotated abstract proxy classes. Each call of an
 * interface method runs the matching Pre handler, the delegate, then the matching Post handler,
 * or the matching OnError handler when the delegate throws. Results that fit a proxy class are
 * wrapped in turn, with the calling proxy as their creator. No proxy is kept here.
 */
public class ProxyFactory {

    private static final String DELEGATE = "delegate";
    private static final String CREATOR = "creator";

    private final Class<?>[] proxyClasses;

    /** Generated classes by proxy class followed by the interfaces they implement. */
    private final Map<List<Class<?>>, Class<?>> generated = new ConcurrentHashMap<List<Class<?>>, Class<?>>();

    private volatile ClassLoader classLoader = ProxyFactory.class.getClassLoader();

    private ProxyFactory(Class<?>[] proxyClasses) {
        this.proxyClasses = proxyClasses.clone();
    }

    public static ProxyFactory createJDBCProxyFactory(Class<?>... proxyClasses) {
        return new ProxyFactory(proxyClasses);
    }

    /**
     * The loader through which the generated classes are loaded.
     */
    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    /**
     * A new proxy for the delegate, or the delegate itself when no proxy class fits it.
     */
    @SuppressWarnings("unchecked")
    public <T> T proxyFor(T delegate) {
        return (T) proxyFor(delegate, null);
    }

    private Object proxyFor(Object delegate, Object creator) {
        if (delegate == null) {
            return null;
        }
        for (Class<?> proxyClass : proxyClasses) {
            List<Class<?>> key = new ArrayList<Class<?>>();
            key.add(proxyClass);
            for (Class<?> type : proxyClass.getAnnotation(ProxyFor.class).value()) {
                if (type.isInstance(delegate)) {
                    key.add(type);
                }
            }
            if (key.size() > 1) {
                Class<?> generatedClass = generated.computeIfAbsent(key, this::generate);
                try {
                    Object proxy = generatedClass.getConstructor().newInstance();
                    generatedClass.getField(DELEGATE).set(proxy, delegate);
                    generatedClass.getField(CREATOR).set(proxy, creator);
                    return proxy;
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return delegate;
    }

    private Class<?> generate(List<Class<?>> key) {
        Class<?> proxyClass = key.get(0);
        List<Class<?>> interfaces = key.subList(1, key.size());
        Set<Class<?>> declaring = new LinkedHashSet<Class<?>>();
        for (Class<?> type : interfaces) {
            addWithSuperInterfaces(type, declaring);
        }
        ElementMatcher.Junction<MethodDescription> interfaceMethods = none();
        for (Class<?> type : declaring) {
            interfaceMethods = interfaceMethods.or(isDeclaredBy(type));
        }
        return new ByteBuddy()
                .subclass(proxyClass, ConstructorStrategy.Default.DEFAULT_CONSTRUCTOR)
                .name(proxyClass.getName() + "$$$Proxy")
                .implement(interfaces)
                .implement(_Proxy_.class)
                .defineField(DELEGATE, Object.class, Visibility.PUBLIC)
                .defineField(CREATOR, Object.class, Visibility.PUBLIC)
                .method(interfaceMethods).intercept(InvocationHandlerAdapter.of(new Handler(proxyClass)))
                .method(isAnnotatedWith(GetDelegate.class).or(isAnnotatedWith(SetDelegate.class))
                        .or(named("_getDelegate_"))).intercept(FieldAccessor.ofField(DELEGATE))
                .method(isAnnotatedWith(GetCreator.class)).intercept(FieldAccessor.ofField(CREATOR))
                .make()
                .load(classLoader, ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
    }

    private static void addWithSuperInterfaces(Class<?> type, Set<Class<?>> types) {
        if (types.add(type)) {
            for (Class<?> superInterface : type.getInterfaces()) {
                addWithSuperInterfaces(superInterface, types);
            }
        }
    }

    /**
     * Runs the handlers of one proxy class around each call of an interface method.
     */
    private final class Handler implements InvocationHandler {

        private final List<Method> handlers = new ArrayList<Method>();

        Handler(Class<?> proxyClass) {
            for (Class<?> type = proxyClass; type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(Methods.class)) {
                        method.setAccessible(true);
                        handlers.add(method);
                    }
                }
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object[] callArgs = args != null ? args : new Object[0];
            Method pre = find(Pre.class, method, null);
            if (pre != null) {
                call(pre, proxy, method, proxy, callArgs);
            }
            Object result;
            try {
                result = method.invoke(((_Proxy_<?>) proxy)._getDelegate_(), callArgs);
            } catch (InvocationTargetException e) {
                Throwable error = e.getCause();
                Method onError = (error instanceof SQLException || error instanceof RuntimeException)
                        ? find(OnError.class, method, error) : null;
                if (onError == null) {
                    throw error;
                }
                return call(onError, proxy, method, error);
            }
            result = proxyFor(result, proxy);
            Method post = find(Post.class, method, null);
            if (post != null && post.getParameterCount() == 1) {
                call(post, proxy, method);
            } else if (post != null) {
                result = call(post, proxy, method, result);
            }
            return result;
        }

        private Method find(Class<? extends java.lang.annotation.Annotation> kind, Method method, Throwable error) {
            for (Method handler : handlers) {
                if (handler.isAnnotationPresent(kind)
                        && (error == null || handler.getAnnotation(OnError.class).value().isInstance(error))) {
                    for (Signature signature : handler.getAnnotation(Methods.class).signatures()) {
                        if (signature.name().equals(method.getName())
                                && Arrays.equals(signature.args(), method.getParameterTypes())) {
                            return handler;
                        }
                    }
                }
            }
            return null;
        }

        private Object call(Method handler, Object proxy, Object... args) throws Throwable {
            try {
                return handler.invoke(proxy, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
