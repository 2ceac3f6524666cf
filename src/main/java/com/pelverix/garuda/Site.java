/*
 * Holds an https origin and base path parsed once from a fixed address, and decides whether other
 * addresses lie under them. `resolve` is the single test. `isOurs`, and through it MainActivity's
 * navigation and alert handling, rely on it, and `home` builds the start page from the same parts.
 */
package com.pelverix.garuda;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The site the app lives on: one https origin and a base path under it. Every address a
 * page hands us is checked against it before it is treated as ours.
 */
final class Site {

    /**
     * Appended to the base path to form the start page.
     */
    private static final String MAIN_PATH = "/me";

    private final String scheme;
    private final String host;
    private final int port;          // -1 for the default
    private final String base;       // "" or the path without trailing slashes

    /**
     * Scheme, lowercased host and any non-default port, with no path.
     */
    private final String origin;

    Site(String address) {
        URI uri = parse(address);
        // Anything but https with a host and no user info is rejected, so a `Site` always holds a
        // usable origin.
        if (uri == null || uri.getHost() == null || !"https".equals(uri.getScheme())
                || uri.getUserInfo() != null) {
            throw new IllegalArgumentException("The site address must be an https address: "
                    + address);
        }
        scheme = "https";
        host = uri.getHost().toLowerCase(Locale.ROOT);   // hosts are not case-sensitive
        // Port 443 folds to -1, so ":443" and no port compare equal in `resolve`.
        port = uri.getPort() == 443 ? -1 : uri.getPort();
        String path = uri.getPath() == null ? "" : uri.getPath();
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        base = path;

        origin = scheme + "://" + host + (port == -1 ? "" : ":" + port);
    }

    /** The page we open cold. */
    String home() { return origin + base + MAIN_PATH; }

    boolean isOurs(String address) { return resolve(address) != null; }

    /**
     * Returns the normalized address when it lies on our origin and under our base path,
     * otherwise null. Paths starting with "/" are resolved against our origin.
     */
    String resolve(String address) {
        if (address == null) return null;
        String raw = address.trim();
        // Blank or over-long input is refused before parsing.
        if (raw.isEmpty() || raw.length() > 2048) return null;
        if (raw.startsWith("//")) return null;   // protocol-relative addresses are refused

        // An absolute path such as "/garuda/me?x=1" is prefixed with the origin.
        URI uri = parse(raw.startsWith("/") ? origin + raw : raw);
        if (uri == null) return null;
        uri = uri.normalize();                                 // kills /me/../settings
        if (!scheme.equals(uri.getScheme()) || uri.getUserInfo() != null) return null;
        if (uri.getHost() == null || !host.equals(uri.getHost().toLowerCase(Locale.ROOT))) {
            return null;
        }
        // Folded the same way as in the constructor, so ":443" matches the default.
        int seenPort = uri.getPort() == 443 ? -1 : uri.getPort();
        if (seenPort != port) return null;

        String path = uri.getPath() == null ? "" : uri.getPath();
        // With base "/garuda", "/garuda" and "/garuda/me" pass but "/garudax" fails. An empty base
        // accepts every path.
        boolean underBase = base.isEmpty()
                || path.equals(base) || path.startsWith(base + "/");
        return underBase ? uri.toString() : null;   // our path, carried with its query and fragment
    }

    /**
     * Unparsable input returns null, so callers treat it as not ours.
     */
    private static URI parse(String address) {
        if (address == null) return null;
        try {
            return new URI(address.trim());
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
