package com.zoho.accounts.internal.fs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ActionContext;

import com.sun.net.httpserver.HttpServer;

/**
 * A browser for the job tests: runs server code on requests and responses made with
 * java.lang.reflect.Proxy, bound as the current request, keeping one cookie jar (as a browser
 * keeps for localhost) and a session per server; and serves servlets or code over
 * com.sun.net.httpserver for the server's outbound calls.
 */
public class Browser {

    public interface Job {
        void run(Call call) throws Exception;
    }

    public final Map<String, String> cookies = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();

    /** A call to server: url is a path with an optional query; form holds name, value pairs. */
    public Call call(String server, String method, String url, String... form) {
        Call c = new Call(method, url, new LinkedHashMap<>(cookies), sessions.computeIfAbsent(server, s -> new HashMap<>()));
        c.headers.put("user-agent", "Mozilla/5.0 (job test)");
        for (int i = 0; i + 1 < form.length; i += 2) {
            c.params.put(form[i], form[i + 1]);
        }
        return c;
    }

    /** Runs the job on the call as the current request and keeps the cookies it sets. */
    public Call run(Call c, Job job) throws Exception {
        ActionContext.of().withServletRequest(c.request).withServletResponse(c.response).bind();
        try {
            job.run(c);
        } finally {
            ActionContext.clear();
            c.writer.flush();
        }
        for (String set : c.setCookies) {
            String pair = set.split(";")[0];
            String name = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
            if (set.contains("Max-Age=0") || value.isEmpty()) {
                cookies.remove(name);
            } else {
                cookies.put(name, value);
            }
        }
        return c;
    }

    public Map<String, Object> session(String server) {
        return sessions.computeIfAbsent(server, s -> new HashMap<>());
    }

    /** Serves each path prefix with its job (servlets: see servlet()); the call's pathInfo is the rest of the path. */
    public static HttpServer serve(Map<String, Job> routes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        routes.forEach((prefix, job) -> server.createContext(prefix, ex -> {
            Map<String, String> in = new LinkedHashMap<>();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            for (String part : cookie == null ? new String[0] : cookie.split(";\\s*")) {
                if (part.indexOf('=') > 0) {
                    in.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
                }
            }
            Call c = new Call(ex.getRequestMethod(), ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()), in, new HashMap<>());
            c.port = server.getAddress().getPort();
            c.pathInfo = ex.getRequestURI().getPath().substring(prefix.length() - 1);
            ex.getRequestHeaders().forEach((k, v) -> c.headers.put(k.toLowerCase(), v.get(0)));
            try (InputStream body = ex.getRequestBody()) {
                c.body = new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
            try {
                new Browser().run(c, job);
            } catch (Exception e) {
                c.status = 500;
                e.printStackTrace();
            }
            c.setCookies.forEach(s -> ex.getResponseHeaders().add("Set-Cookie", s));
            ex.getResponseHeaders().add("Connection", "close");
            if (c.redirect != null) {
                ex.getResponseHeaders().add("Location", c.redirect);
            }
            if (c.contentType != null) {
                ex.getResponseHeaders().add("Content-Type", c.contentType);
            }
            byte[] out = c.out.toByteArray();
            ex.sendResponseHeaders(c.redirect != null ? 302 : c.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }));
        server.start();
        return server;
    }

    public static Job servlet(HttpServlet servlet) {
        return c -> servlet.service(c.request, c.response);
    }

    /** One request, its session and its reply. */
    public static class Call {
        public final String method, path;
        public String query, body = "", pathInfo;
        public int port = 8080;
        public final Map<String, String> params = new LinkedHashMap<>(), headers = new HashMap<>(), cookiesIn;
        public final Map<String, Object> attributes = new HashMap<>(), session;
        public int status = 200;
        public String redirect, forward, contentType;
        public final List<String> setCookies = new ArrayList<>();
        public final ByteArrayOutputStream out = new ByteArrayOutputStream();
        public final PrintWriter writer = new PrintWriter(out, false, StandardCharsets.UTF_8);
        public final HttpServletRequest request;
        public final HttpServletResponse response;

        Call(String method, String url, Map<String, String> cookies, Map<String, Object> session) {
            this.method = method;
            this.path = url.contains("?") ? url.substring(0, url.indexOf('?')) : url;
            this.query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : null;
            this.cookiesIn = cookies;
            this.session = session;
            params.putAll(parse(query));
            request = proxy(HttpServletRequest.class, this::onRequest);
            response = proxy(HttpServletResponse.class, this::onResponse);
        }

        public String text() {
            writer.flush();
            return out.toString(StandardCharsets.UTF_8);
        }

        /** The parameters of the redirect's query. */
        public Map<String, String> redirectParams() {
            return parse(redirect == null || !redirect.contains("?") ? null : redirect.substring(redirect.indexOf('?') + 1));
        }

        private Map<String, String> form() {
            Map<String, String> all = new LinkedHashMap<>(params);
            if (!body.isEmpty() && body.contains("=")) {
                all.putAll(parse(body));
            }
            return all;
        }

        private Object onRequest(String name, Object[] a) {
            switch (name) {
            case "getParameter": return form().get(a[0]);
            case "getParameterValues": return form().containsKey(a[0]) ? new String[] {form().get(a[0])} : null;
            case "getParameterNames": return Collections.enumeration(form().keySet());
            case "getParameterMap": {
                Map<String, String[]> m = new LinkedHashMap<>();
                form().forEach((k, v) -> m.put(k, new String[] {v}));
                return m;
            }
            case "getMethod": return method;
            case "getRequestURI": case "getServletPath": return path;
            case "getRequestURL": return new StringBuffer("http://localhost:" + port + path);
            case "getPathInfo": return pathInfo;
            case "getContextPath": return "";
            case "getQueryString": return query;
            case "getHeader": return headers.get(((String) a[0]).toLowerCase());
            case "getHeaders": return Collections.enumeration(headers.containsKey(((String) a[0]).toLowerCase()) ? List.of(headers.get(((String) a[0]).toLowerCase())) : List.of());
            case "getHeaderNames": return Collections.enumeration(headers.keySet());
            case "getContentType": return headers.get("content-type");
            case "getCookies": return cookiesIn.isEmpty() ? null : cookiesIn.entrySet().stream().map(e -> new Cookie(e.getKey(), e.getValue())).toArray(Cookie[]::new);
            case "getSession": return proxy(HttpSession.class, this::onSession);
            case "getAttribute": return attributes.get(a[0]);
            case "setAttribute": attributes.put((String) a[0], a[1]); return null;
            case "removeAttribute": attributes.remove(a[0]); return null;
            case "getAttributeNames": return Collections.enumeration(new ArrayList<>(attributes.keySet()));
            case "getRemoteAddr": case "getRemoteHost": return "127.0.0.1";
            case "getLocale": return Locale.ENGLISH;
            case "getLocales": return Collections.enumeration(List.of(Locale.ENGLISH));
            case "getScheme": return "http";
            case "getServerName": return "localhost";
            case "getServerPort": return port;
            case "isSecure": return false;
            case "getCharacterEncoding": return "UTF-8";
            case "getRequestDispatcher": return dispatcher((String) a[0]);
            case "getServletContext": return proxy(ServletContext.class, (n, b) -> "getRequestDispatcher".equals(n) ? dispatcher((String) b[0]) : "getContextPath".equals(n) ? "" : null);
            case "getInputStream": return input();
            default: return null;
            }
        }

        private Object onSession(String name, Object[] a) {
            switch (name) {
            case "getAttribute": return session.get(a[0]);
            case "setAttribute": session.put((String) a[0], a[1]); return null;
            case "removeAttribute": session.remove(a[0]); return null;
            case "getAttributeNames": return Collections.enumeration(new ArrayList<>(session.keySet()));
            case "invalidate": session.clear(); return null;
            case "getId": return Integer.toHexString(System.identityHashCode(session));
            default: return null;
            }
        }

        private Object onResponse(String name, Object[] a) {
            switch (name) {
            case "setStatus": case "sendError": status = (Integer) a[0]; return null;
            case "getStatus": return status;
            case "sendRedirect": redirect = (String) a[0]; status = 302; return null;
            case "addHeader": case "setHeader":
                if ("Set-Cookie".equalsIgnoreCase((String) a[0])) {
                    setCookies.add((String) a[1]);
                } else if ("Location".equalsIgnoreCase((String) a[0])) {
                    redirect = (String) a[1];
                } else if ("Content-Type".equalsIgnoreCase((String) a[0])) {
                    contentType = (String) a[1];
                }
                return null;
            case "addCookie": {
                Cookie k = (Cookie) a[0];
                setCookies.add(k.getName() + "=" + k.getValue() + "; Path=/" + (k.getMaxAge() >= 0 ? "; Max-Age=" + k.getMaxAge() : ""));
                return null;
            }
            case "setContentType": contentType = (String) a[0]; return null;
            case "getContentType": return contentType;
            case "getCharacterEncoding": return "UTF-8";
            case "getWriter": return writer;
            case "getOutputStream": return output();
            case "isCommitted": return redirect != null || forward != null;
            case "encodeURL": case "encodeRedirectURL": return a[0];
            default: return null;
            }
        }

        private RequestDispatcher dispatcher(String target) {
            return proxy(RequestDispatcher.class, (n, b) -> {
                forward = target;
                return null;
            });
        }

        private ServletInputStream input() {
            InputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            return new ServletInputStream() {
                public int read() throws IOException { return in.read(); }
                public boolean isFinished() { return false; }
                public boolean isReady() { return true; }
                public void setReadListener(ReadListener l) { }
            };
        }

        private ServletOutputStream output() {
            return new ServletOutputStream() {
                public void write(int b) { writer.flush(); out.write(b); }
                public boolean isReady() { return true; }
                public void setWriteListener(WriteListener l) { }
            };
        }
    }

    interface Handler {
        Object on(String name, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Handler h) {
        return (T) Proxy.newProxyInstance(Browser.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
            case "hashCode": return System.identityHashCode(p);
            case "equals": return p == a[0];
            case "toString": return type.getSimpleName();
            default:
                Object r = h.on(m.getName(), a == null ? new Object[0] : a);
                Class<?> t = m.getReturnType();
                return r != null || !t.isPrimitive() || t == void.class ? r : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : (Object) 0;
            }
        });
    }

    public static Map<String, String> parse(String query) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
