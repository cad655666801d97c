/*
 * Stand-in for the vendor's licence shop and card-charging backend (not available here), for local
 * runs and tests of the licence page: it serves the licence catalogue that the UI reads from
 * bliss.licenceUrl, and answers every charge posted to a licence's stripeChargeUrl as not paid.
 * It also stands in for the address and geolocation services that the purchase asks: /ip answers
 * the caller's address as it sees it, /country the country given at its start (none given: 404).
 * Usage: java ... ChargeStandIn [port [country]]   then run bliss with
 * -Dbliss.licenceUrl=http://localhost:<port>/licences.xml -Dbliss.externalIpUrl=http://localhost:<port>/ip
 * -Dbliss.geoLocationCountryUrl=http://localhost:<port>/country
 */
package com.talvolor.bliss.charge.standin;

import com.talvolor.bliss.charge.api.ChargeResult;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ChargeStandIn {

    private final HttpServer server;

    public ChargeStandIn(int port, String country) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/licences.xml", this::catalogue);
        server.createContext("/charge", this::charge);
        server.createContext("/ip", exchange -> reply(exchange, 200, "text/plain",
                exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"));
        if (country != null) {
            server.createContext("/country", exchange -> reply(exchange, 200, "text/plain", country + "\n"));
        }
    }

    public ChargeStandIn start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getLicenceUrl() {
        return "http://localhost:" + getPort() + "/licences.xml";
    }

    private void catalogue(HttpExchange exchange) throws IOException {
        String chargeUrl = "http://localhost:" + getPort() + "/charge";
        String xml = "<licences>"
                + "<licence id=\"500extrafixes\" title=\"500 extra fixes\" cost=\"$10\" stripeChargeUrl=\"" + chargeUrl + "?licence=500extrafixes\">"
                + "<link>Pay by card below</link></licence>"
                + "<licence id=\"unlimitedfixes\" title=\"Unlimited fixes\" cost=\"$30\" stripeChargeUrl=\"" + chargeUrl + "?licence=unlimitedfixes\">"
                + "<link>Pay by card below</link></licence>"
                + "</licences>";
        reply(exchange, 200, "application/xml", xml);
    }

    private void charge(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "POST a charge");
            return;
        }
        Map<String, String> form = parseForm(exchange.getRequestBody());
        ChargeResult result;
        if (isEmpty(form.get("stripeToken")) || isEmpty(form.get("email"))) {
            result = new ChargeResult().error(new ChargeResult.ChargeError("A card token and an e-mail address are required", null, "stripeToken", "missing"));
        } else {
            result = new ChargeResult().error(new ChargeResult.ChargeError("Your card was not charged: payment was not received", null, null, "card_declined"));
        }
        reply(exchange, 200, "application/json", new Gson().toJson(result));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static Map<String, String> parseForm(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ChargeStandIn standIn = new ChargeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 3230, args.length > 1 ? args[1] : null).start();
        System.out.println("Licence shop stand-in at " + standIn.getLicenceUrl());
    }
}
