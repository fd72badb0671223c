/*
 * Lets tests drive servlet and Struts code without a container. A Call wraps one request, its
 * reply and its session, exposed through dynamic proxies answered by onRequest and onResponse. run
 * binds a call as the current ActionContext request, runs the job, then folds Set-Cookie headers
 * into the shared jar. call builds calls from a snapshot of that jar and the named server's
 * session. serve and providers answer real HTTP on a local port by building a Call per exchange,
 * and providers points the provider URL settings at that port.
 */
package com.zoho.accounts.internal.fs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ActionContext;

import com.sun.net.httpserver.HttpServer;
import com.zoho.accounts.stub.AzureUsersStub;
import com.zoho.accounts.stub.OAuth1ProviderStub;
import com.zoho.accounts.stub.OAuth2ProviderStub;

/**
 * A browser for the job tests: runs server code on Proxy-made requests and responses, bound as the
 * current request, with one cookie jar (as for localhost) and a session per server; and serves the
 * provider stand-ins and other routes over com.sun.net.httpserver for the server's outbound calls.
 */
public class Browser {

    /**
     * Server code under test, run against one Call.
     */
    public interface Job {
        void run(Call call) throws Exception;
    }

    /**
     * One jar for all servers, as a browser keeps for localhost whatever the port; insertion order
     * is kept.
     */
    public final Map<String, String> cookies = new LinkedHashMap<>();
    /**
     * Maps a server name to its session attributes; a session lives as long as the Browser.
     */
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();

    /** A call to a server: url is a path with an optional query; form holds name, value pairs. */
    public Call call(String server, String method, String url, String... form) {
        // Cookies are copied, so the call sees the jar as it was. The session is the live map, so
        // server writes stay visible to the test and to later calls.
        Call c = new Call(method, url, new LinkedHashMap<>(cookies), session(server));
        c.headers.put("user-agent", "Mozilla/5.0 (job test)");
        // Form holds name, value pairs. An odd last name is ignored, and a form name already in
        // the query overwrites the query value.
        for (int i = 0; i + 1 < form.length; i += 2) {
            c.params.put(form[i], form[i + 1]);
        }
        return c;
    }

    /** Runs the job on the call as the current request and keeps the cookies it sets. */
    public Call run(Call c, Job job) throws Exception {
        // Binding makes the proxied request the current one for code that reads ActionContext
        // rather than its arguments.
        ActionContext.of().withServletRequest(c.request).withServletResponse(c.response).bind();
        try {
            job.run(c);
        } finally {
            // The context is cleared even when the job throws, and the writer is flushed so text
            // and the served bytes hold all output.
            ActionContext.clear();
            c.writer.flush();
        }
        // Reached only when the job returns, so a throwing job keeps no cookies. The name is what
        // precedes the first =, and the value runs up to the first ;. For example, dcl_pfx=eu;
        // Path=/ stores dcl_pfx as eu.
        for (String set : c.setCookies) {
            String name = set.substring(0, set.indexOf('=')), value = set.split(";")[0].substring(name.length() + 1);
            // Max-Age=0 or an empty value deletes the cookie.
            if (set.contains("Max-Age=0") || value.isEmpty()) {
                cookies.remove(name);
            } else {
                cookies.put(name, value);
            }
        }
        return c;
    }

    public Call get(String server, String url, Job job) throws Exception {
        return run(call(server, "GET", url), job);
    }

    /** Posts a form (the query of formUrl, and more) as a browser does; returns where the reply redirects. */
    public static String submit(String formUrl, String more) throws Exception {
        // The query of formUrl becomes the body and more is appended as is, so it must start with
        // &. The default HttpClient does not follow redirects, so the first reply's Location is
        // returned. A reply without one fails with its status and body.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(formUrl.split("\\?")[0])).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formUrl.substring(formUrl.indexOf('?') + 1) + more)).build(), HttpResponse.BodyHandlers.ofString());
        return r.headers().firstValue("Location").orElseThrow(() -> new AssertionError(r.statusCode() + " " + r.body()));
    }

    public Map<String, Object> session(String server) {
        return sessions.computeIfAbsent(server, s -> new HashMap<>());
    }

    /** Serves each path prefix with its job; the call's pathInfo is the path after the prefix. */
    public static HttpServer serve(Map<String, Job> routes) throws Exception {
        // Port 0 lets the system choose a free port; callers read it from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // HttpServer hands each request to the context with the longest matching path prefix.
        routes.forEach((prefix, job) -> server.createContext(prefix, ex -> {
            // Each exchange gets its own Call, with cookies parsed from the Cookie header and an
            // empty session, so served routes keep no session between requests.
            Call c = new Call(ex.getRequestMethod(), ex.getRequestURI().toString(), parse(ex.getRequestHeaders().getFirst("Cookie"), ";\\s*"), new HashMap<>());
            c.port = server.getAddress().getPort();
            // Keeps the leading slash: prefix /stub/oauth2/ with path /stub/oauth2/google/token
            // gives /google/token.
            c.pathInfo = ex.getRequestURI().getPath().substring(prefix.length() - 1);
            // Header names are lowercased to match getHeader lookups, and only the first value of
            // each is kept.
            ex.getRequestHeaders().forEach((k, v) -> c.headers.put(k.toLowerCase(), v.get(0)));
            try (InputStream body = ex.getRequestBody()) {
                c.body = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                // Uses a fresh Browser per request, so no cookie jar is shared. Any failure
                // becomes status 500.
                new Browser().run(c, job);
            } catch (Exception e) {
                c.status = 500;
            }
            c.setCookies.forEach(s -> ex.getResponseHeaders().add("Set-Cookie", s));
            ex.getResponseHeaders().add("Connection", "close");
            if (c.redirect != null) {
                ex.getResponseHeaders().add("Location", c.redirect);
            }
            byte[] out = c.out.toByteArray();
            // A length of -1 tells HttpServer there is no body; otherwise the exact length is
            // sent.
            ex.sendResponseHeaders(c.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }));
        server.start();
        return server;
    }

    /**
     * Pairs of a setting name and a path under /stub/; providers and stop step through it two at a
     * time.
     */
    static final String[] PROVIDERS = {"google.oauth2.authorize.url", "oauth2/google/authorize", "google.oauth2.token.url", "oauth2/google/token", "google.profile.url",
        "oauth2/google/profile", "twitter.oauth1.requesttoken.url", "oauth1/twitter/request_token", "twitter.oauth1.authorize.url", "oauth1/twitter/authorize",
        "twitter.oauth1.accesstoken.url", "oauth1/twitter/access_token", "twitter.oauth1.data.url", "oauth1/twitter/verify_credentials",
        "yahoo.oauth1.requesttoken.url", "oauth1/yahoo/request_token", "yahoo.oauth1.authorize.url", "oauth1/yahoo/authorize",
        "yahoo.oauth1.accesstoken.url", "oauth1/yahoo/access_token", "yahoo.oauth1.data.url", "oauth1/yahoo/profile/{guid}", "iam.dlserver.url", "dl/",
        "gadgets.azure.api.url", "gadgets/azure/users"};

    /**
     * Serves the sign-in provider stand-ins under /stub/, with the data-location server at /stub/dl/
     * (an email or id holding "remote" is at DC eu), and more routes; points the settings at them.
     */
    public static HttpServer providers(Map<String, Job> more) throws Exception {
        // Copied so the caller's map is left alone. The stub routes are put afterwards and win
        // over a same prefix in more.
        Map<String, Job> routes = new HashMap<>(more);
        routes.put("/stub/oauth2/", c -> new OAuth2ProviderStub().service(c.request, c.response));
        // One OAuth1 stub serves every OAuth1 call, while the OAuth2 and Azure stubs are made new
        // per request.
        routes.put("/stub/oauth1/", c -> OAUTH1.service(c.request, c.response));
        routes.put("/stub/gadgets/azure/users", c -> new AzureUsersStub().service(c.request, c.response));
        // A query holding remote answers with location eu; any other query gets an empty body.
        routes.put("/stub/dl/", c -> c.response.getWriter().print(c.query.contains("remote") ? "{\"location\":\"eu\"}" : ""));
        HttpServer server = serve(routes);
        for (int i = 0; i < PROVIDERS.length; i += 2) {
            System.setProperty(PROVIDERS[i], "http://localhost:" + server.getAddress().getPort() + "/stub/" + PROVIDERS[i + 1]);
        }
        return server;
    }

    public static void stop(HttpServer providers) {
        for (int i = 0; i < PROVIDERS.length; i += 2) {
            System.clearProperty(PROVIDERS[i]);
        }
        // Stops at once, with no wait for open exchanges.
        providers.stop(0);
    }

    private static final OAuth1ProviderStub OAUTH1 = new OAuth1ProviderStub();

    /** One request, its session and its reply. */
    public static class Call {
        public final String method, path, query;
        public String body = "", pathInfo, redirect, forward, contentType;
        /**
         * Port 8080 applies to Browser-made calls, and serve replaces it with its own port. Status
         * stays 200 unless the code sets one.
         */
        public int port = 8080, status = 200;
        public final Map<String, String> params, headers = new HashMap<>(), cookiesIn;
        public final Map<String, Object> attributes = new HashMap<>(), session;
        public final List<String> setCookies = new ArrayList<>();
        /**
         * Collects bytes from both the writer and the output stream; text and serve read them from
         * here.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintWriter writer = new PrintWriter(out, false, StandardCharsets.UTF_8);
        public final HttpServletRequest request = proxy(HttpServletRequest.class, this::onRequest);
        public final HttpServletResponse response = proxy(HttpServletResponse.class, this::onResponse);

        Call(String method, String url, Map<String, String> cookies, Map<String, Object> session) {
            this.method = method;
            // Splits at the first ?; with none, query is null and params is empty.
            this.path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
            this.query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : null;
            this.params = parse(query, "&");
            this.cookiesIn = cookies;
            this.session = session;
        }

        public String text() {
            writer.flush();
            return out.toString(StandardCharsets.UTF_8);
        }

        public Map<String, String> redirectParams() {
            // With no ? in redirect, indexOf gives -1 and the whole URL is parsed.
            return parse(redirect.substring(redirect.indexOf('?') + 1), "&");
        }

        private String param(Object name) {
            // A form body wins over the query for a name it holds. A body without = is ignored.
            return body.contains("=") && parse(body, "&").containsKey(name) ? parse(body, "&").get(name) : params.get(name);
        }

        private Object onRequest(String name, Object[] a) {
            switch (name) {
            case "getParameter": return param(a[0]);
            case "getMethod": return method;
            case "getRequestURI": return path;
            case "getRequestURL": return new StringBuffer("http://localhost:" + port + path);
            case "getPathInfo": return pathInfo;
            case "getContextPath": return "";
            case "getQueryString": return query;
            case "getHeader": return headers.get(((String) a[0]).toLowerCase());
            case "getCookies": return cookiesIn.entrySet().stream().map(e -> new Cookie(e.getKey(), e.getValue())).toArray(Cookie[]::new);
            // Every getSession returns a proxy over the same session map. Methods other than get,
            // set and remove attribute answer defaults.
            case "getSession": return proxy(HttpSession.class, (n, b) -> n.equals("getAttribute") ? session.get(b[0])
                    : n.equals("setAttribute") ? session.put((String) b[0], b[1]) : n.equals("removeAttribute") ? session.remove(b[0]) : null);
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": return attributes.put((String) a[0], a[1]);
            case "removeAttribute": return attributes.remove(a[0]);
            case "getRemoteAddr": return "127.0.0.1";
            case "getLocale": return Locale.ENGLISH;
            case "getServerPort": return port;
            case "getRequestDispatcher": return dispatcher((String) a[0]);
            case "getServletContext": return proxy(ServletContext.class, (n, b) -> n.equals("getRequestDispatcher") ? dispatcher((String) b[0]) : null);
            case "getInputStream": {
                // Builds a new stream over the body on each call, so the body can be read again.
                ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
                return new ServletInputStream() {
                    public int read() { return in.read(); }
                    public boolean isFinished() { return false; }
                    public boolean isReady() { return true; }
                    public void setReadListener(ReadListener l) { }
                };
            }
            default: return null;
            }
        }

        private Object onResponse(String name, Object[] a) {
            switch (name) {
            // sendError is treated like setStatus, and no error page is produced.
            case "setStatus": case "sendError": status = (Integer) a[0]; return null;
            case "sendRedirect": redirect = (String) a[0]; status = 302; return null;
            case "addHeader": case "setHeader":
                // Only Set-Cookie headers are kept; all other headers are dropped.
                if ("Set-Cookie".equalsIgnoreCase((String) a[0])) {
                    setCookies.add((String) a[1]);
                }
                return null;
            case "setContentType": contentType = (String) a[0]; return null;
            case "getWriter": return writer;
            case "getOutputStream": return new ServletOutputStream() {
                // Flushing the writer first keeps text and byte output in the order written.
                public void write(int b) { writer.flush(); out.write(b); }
                public boolean isReady() { return true; }
                public void setWriteListener(WriteListener l) { }
            };
            // Committed once a redirect or forward has been recorded.
            case "isCommitted": return redirect != null || forward != null;
            default: return null;
            }
        }

        private RequestDispatcher dispatcher(String target) {
            // Any method on the dispatcher, forward or include, records the target as the forward.
            return proxy(RequestDispatcher.class, (n, b) -> forward = target);
        }
    }

    interface Handler {
        Object on(String name, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler h) {
        return (T) Proxy.newProxyInstance(Browser.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            // hashCode and equals are answered by identity, so proxies work as map keys;
            // everything else goes to the handler.
            Object r = m.getName().equals("hashCode") ? (Object) System.identityHashCode(p) : m.getName().equals("equals") ? (Object) (p == a[0])
                    : h.on(m.getName(), a == null ? new Object[0] : a);
            Class<?> t = m.getReturnType();
            if (t == void.class || t == boolean.class) {
                // A boolean method returns true only if the handler returned Boolean.TRUE, so
                // unhandled ones give false.
                return t == void.class ? null : (Object) Boolean.TRUE.equals(r);
            }
            // A null answer for a primitive return becomes 0L for long and 0 otherwise, since a
            // proxy may not return null there.
            return r != null || !t.isPrimitive() ? r : t == long.class ? (Object) 0L : (Object) 0;
        });
    }

    /** name=value pairs (URL-decoded) separated by sep. */
    public static Map<String, String> parse(String text, String sep) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split(sep)) {
            int eq = pair.indexOf('=');
            // Pairs without = or with an empty name are skipped, and a repeated name keeps its
            // last value. For example, a=1&b=x+y&c gives a=1 and b=x y.
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
