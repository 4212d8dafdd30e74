// Stands in for the company's roasting server (form login, REST API under /api/rest/v1) and for the prediction service that CsarConnectionImpl calls.
package org.pelviria.roastingintelligence.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public class CompanyServerStandIn implements HttpHandler {

	private static final String API = "/api/rest/v1/";
	private static final String SESSION_COOKIE = "JSESSIONID";

	private final ObjectMapper _mapper = new ObjectMapper();
	/**
	 * In this stub all server data is one in-memory tree read from the JSON file. Changes made
	 * through the API are never written back, so each start reloads the file as it was.
	 */
	private final ObjectNode _data;
	/**
	 * Sessions in this stub are random UUIDs held only in memory, with no expiry. Only logout or a
	 * restart ends one.
	 */
	private final Set<String> _sessions = new HashSet<>();
	private long _nextLotId;

	private static class Status extends RuntimeException {
		private final int _code;

		Status(int code, String message) {
			super(message);
			_code = code;
		}
	}

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "stubs/server-data.json");
		System.out.println("Serving on http://localhost:" + port);
	}

	public static int start(int port, String dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new CompanyServerStandIn((ObjectNode) new ObjectMapper().readTree(new File(dataFile))));
		server.start();
		return server.getAddress().getPort();
	}

	CompanyServerStandIn(ObjectNode data) {
		_data = data;
		for (JsonNode lot : _data.path("lots")) {
			_nextLotId = Math.max(_nextLotId, lot.path("id").asLong() + 1);
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		JsonNode answer;
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			InputStream in = exchange.getRequestBody();
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			byte[] body = in.readAllBytes();
			Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
			if (path.equals("/j_spring_security_check") && method.equals("POST")) {
				answer = login(exchange, query(new String(body, StandardCharsets.UTF_8)));
				code = 302;
			} else if (path.equals("/j_spring_security_logout")) {
				_sessions.remove(session(exchange));
				answer = null;
			} else if (path.startsWith("/v1/models/") && method.equals("POST")) {
				answer = predict(path.substring("/v1/models/".length()), _mapper.readTree(body).path("instances").path(0));
			} else if (path.startsWith(API)) {
				if (!_sessions.contains(session(exchange))) {
					throw new Status(401, "Not logged in");
				}
				String[] p = path.substring(API.length()).split("/");
				answer = api(method, p, query, body, exchange);
				code = (p[0].equals("helpdesk")) ? 201 : 200;
			} else {
				throw new Status(404, "No such path");
			}
		} catch (Status ex) {
			code = ex._code;
			answer = _mapper.createObjectNode().put("message", ex.getMessage());
		} catch (Exception ex) {
			code = 500;
			answer = _mapper.createObjectNode().put("message", String.valueOf(ex));
		}
		if (answer == null || exchange.getRequestMethod().equals("HEAD")) {
			exchange.sendResponseHeaders((answer == null && code == 200) ? 204 : code, -1);
		} else {
			byte[] bytes = (code == 400) ? answer.path("message").asText().getBytes(StandardCharsets.UTF_8) : _mapper.writeValueAsBytes(answer);
			exchange.getResponseHeaders().set("Content-Type", (code == 400) ? "text/plain" : "application/json");
			exchange.sendResponseHeaders(code, bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	private JsonNode login(HttpExchange exchange, Map<String, List<String>> form) {
		JsonNode user = _data.path("user");
		if (user.path("username").asText().equals(first(form, "j_username")) && user.path("password").asText().equals(first(form, "j_password"))) {
			String session = UUID.randomUUID().toString();
			_sessions.add(session);
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
			exchange.getResponseHeaders().add("Location", "/");
		} else {
			exchange.getResponseHeaders().add("Location", "/login?error");
		}
		return null;
	}

	private JsonNode api(String method, String[] p, Map<String, List<String>> query, byte[] body, HttpExchange exchange) throws IOException {
		String route = method + " " + p[0] + "/" + p.length;
		switch (route) {
			case "HEAD log/2":
				return null;
			case "POST helpdesk/2":
				ObjectNode ticket = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
				_data.withArrayProperty("tickets").add(ticket.put("id", _data.withArrayProperty("tickets").size() + 1));
				exchange.getResponseHeaders().add("Location", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/helpdesk/ticket/" + ticket.get("id"));
				return ticket;
			case "GET user/2":
				if (!_data.path("user").path("username").asText().equals(p[1])) {
					throw new Status(404, "Unknown user " + p[1]);
				}
				ObjectNode user = _data.get("user").deepCopy();
				user.remove("password");
				return user;
			case "GET group/1":
				return _data.get("groups");
			case "GET group/2":
				return find("groups", g -> g.path("code").asText().equals(p[1]));
			case "GET group/3":
				return find("groups", g -> g.path("code").asText().equals(p[1])).path("contract");
			case "GET machine/2":
				return p[1].equals("full") ? _data.get("machines") : find("machines", m -> id(m).equals(p[1]));
			case "GET property/2":
			case "GET property/3":
				JsonNode value = known(p[1].equals("processing.workers")
						? find("groups", g -> g.path("code").asText().equals(first(query, "groupCode"))).path("workers")
						: _data.path("properties").path(p[1]));
				return (p.length == 3) ? value : _mapper.createObjectNode().put("name", p[1]).set("value", value);
			case "GET profile/1":
				return all("profiles", r -> id(r.path("machine")).equals(first(query, "machineId")));
			case "POST profile/3":
				ObjectNode profile = find("profiles", r -> id(r).equals(p[1]));
				JsonNode lot = _mapper.readTree(body).path("lot");
				record(lot.asText()).put("markedAsReferenceDate", System.currentTimeMillis());
				profile.set("reference", lot);
				return null;
			case "GET lot/1":
				return all("lots", l -> query.getOrDefault("processingStep", List.of()).contains(l.path("processingStep").asText())
						&& (!query.containsKey("locationId") || id(l.path("location")).equals(first(query, "locationId"))));
			case "GET lot/2":
				return find("lots", l -> id(l).equals(p[1]));
			case "GET lot/3":
				find("lots", l -> id(l).equals(p[1]));
				ArrayNode analyses = all("analyses", a -> id(a.path("lot")).equals(p[1]) && a.path("resultType").asText().equals(first(query, "resultType")));
				return analyses.isEmpty() ? null : analyses.get(analyses.size() - 1);
			case "GET processing/2":
				if (p[1].equals("goal")) {
					find("groups", g -> g.path("code").asText().equals(first(query, "groupCode")));
					return _data.get("goals");
				} else if (p[1].equals("check")) {
					return all("checks", c -> query.getOrDefault("ids", List.of()).contains(id(c.path("lot"))));
				}
				return toUnit(record(p[1]).deepCopy(), first(query, "unit"));
			case "GET processing/4":
				return known(_data.path("processingSteps").path(p[2] + "/" + p[3]));
			case "POST processing/1":
				return startRoast(query, _mapper.readTree(body));
			case "PUT processing/2":
				record(p[1]).setAll((ObjectNode) _mapper.readTree(body)).withObjectProperty("lot").put("id", Long.parseLong(p[1]));
				return null;
			case "POST processing/3":
			case "PUT processing/3":
				if (p[2].equals("endWeight")) {
					record(p[1]).set("endWeight", _mapper.readTree(body));
					find("lots", l -> id(l).equals(p[1])).set("weight", _mapper.readTree(body));
				} else {
					JsonNode measure = _mapper.readTree(body);
					removeMeasure(record(p[1]), measure.path("name").asText()).add(measure);
				}
				return null;
			case "DELETE processing/4":
				removeMeasure(record(p[1]), p[3]);
				return null;
			case "GET betweenBatchLog/1":
				return all("betweenBatchLogs", b -> query.getOrDefault("nextBatches[]", List.of()).contains(id(b.path("nextBatch"))));
			case "POST betweenBatchLog/1":
				JsonNode log = _mapper.readTree(body);
				for (String field : new String[] { "previousBatch", "nextBatch", "startDate" }) {
					if (log.path(field).isNull() || log.path(field).isMissingNode()) {
						throw new Status(400, field + " must not be null");
					}
				}
				_data.withArrayProperty("betweenBatchLogs").add(log);
				return null;
			case "GET schedule/1":
				return all("schedules", s -> id(s.path("machine")).equals(first(query, "machineId")) && !s.path("status").asText().equals("DONE"));
			case "PUT schedule/2":
				JsonNode update = _mapper.readTree(body);
				ObjectNode scheduled = find("schedules", s -> id(s).equals(p[1]));
				scheduled.set("status", update.path("status"));
				if (update.has("roastedLot")) {
					scheduled.set("roastedLot", update.get("roastedLot"));
				}
				return null;
			case "GET taskInstance/1":
				return all("tasks", t -> id(t.path("roastMachine")).equals(first(query, "machineId")));
			case "PUT taskInstance/2":
				ObjectNode task = find("tasks", t -> id(t).equals(p[1]));
				task.setAll((ObjectNode) _mapper.readTree(body));
				task.put("id", Long.parseLong(p[1]));
				return null;
			case "GET preferences/2":
			case "GET preferences/3":
				return known(preferences(p).path(p[p.length - 1]));
			case "POST preferences/2":
			case "POST preferences/3":
				preferences(p).set(p[p.length - 1], _mapper.readTree(body));
				return null;
			default:
				throw new Status(p[0].isEmpty() ? 404 : 405, "No such endpoint: " + route);
		}
	}

	private ObjectNode preferences(String[] p) {
		if (p.length == 3) {
			find("machines", m -> id(m).equals(p[2]));
			return _data.withObjectProperty("preferences").withObjectProperty(p[1]);
		}
		return _data.withObjectProperty("preferences");
	}

	private JsonNode startRoast(Map<String, List<String>> query, JsonNode sources) {
		String machine = first(query, "machine");
		find("machines", m -> id(m).equals(machine));
		String profileId = first(query, "profile");
		String name = (profileId != null) ? find("profiles", r -> id(r).equals(profileId)).path("name").asText() : "Roast";
		long id = _nextLotId++;
		long startDate = Long.parseLong(first(query, "startDate"));
		ObjectNode lot = _mapper.createObjectNode().put("id", id).put("idTag", "R-" + id).put("creationDate", startDate).put("name", name);
		ObjectNode record = _mapper.createObjectNode().put("machine", Long.parseLong(machine)).put("startDate", startDate).put("worker", first(query, "worker"));
		record.set("profile", (profileId != null) ? _mapper.getNodeFactory().numberNode(Long.parseLong(profileId)) : null);
		record.set("lot", lot.deepCopy().set("sources", sources));
		_data.withArrayProperty("processing").add(record);
		_data.withArrayProperty("lots").add(lot.deepCopy().put("processingStep", "coffee.roasting"));
		return lot;
	}

	private JsonNode toUnit(ObjectNode roast, String unit) {
		for (JsonNode curve : roast.path("curves")) {
			String from = curve.path("unit").asText();
			if (unit != null && !unit.equals(from) && Set.of("CELSIUS", "FAHRENHEIT").containsAll(List.of(unit, from))) {
				ObjectNode values = (ObjectNode) curve.path("values");
				values.properties().forEach(e -> e.setValue(values.numberNode(convert(e.getValue().asDouble(), unit))));
				((ObjectNode) curve).put("unit", unit);
			}
		}
		return roast;
	}

	private static double convert(double value, String toUnit) {
		return toUnit.equals("FAHRENHEIT") ? value * 9 / 5 + 32 : (value - 32) * 5 / 9;
	}

	/**
	 * Predictions in this stub come from a least-squares line through at most the last 60 bean
	 * temperatures, not from a trained model. A curve prediction is that line extended over the
	 * next 180 samples.
	 */
	private JsonNode predict(String model, JsonNode input) {
		JsonNode bean = input.has("curve_bean_temp") ? input.get("curve_bean_temp") : input.path("bean_temp");
		int n = bean.size();
		ArrayNode predictions = _mapper.createArrayNode();
		if (model.startsWith("curve_prediction") && n >= 2) {
			double[] line = fit(bean, Math.max(0, n - 60), n);
			ArrayNode curve = predictions.addArray();
			for (int i = 0; i < 180; i++) {
				curve.add(line[0] + line[1] * (n + i));
			}
		} else if (model.startsWith("first_crack_prediction") && n >= 2) {
			JsonNode profile = all("profiles", r -> id(r.path("machine")).equals(input.path("machine_id").asText())).path(0);
			double target = (profile.isMissingNode() ? _data.path("profiles").path(0) : profile).path("firstCrackTemperature").asDouble();
			target = input.path("unit_bean_temp").asText().equals("FAHRENHEIT") ? convert(target, "FAHRENHEIT") : target;
			double[] line = fit(bean, Math.max(0, n - 60), n);
			if (line[1] > 0) {
				double crack = (target - line[0]) / line[1];
				double spread = 0.1 * Math.max(0, crack - n);
				// The integer division rounds n down to a multiple of ten, for example 47 to 40.
				// The first-crack percentiles are then returned relative to that sample.
				double reference = (n / 10) * 10;
				predictions.addObject().put("prediction_10_percentile", crack - spread - reference)
						.put("prediction_50_percentile", crack - reference)
						.put("prediction_90_percentile", crack + spread - reference);
			}
		} else if (model.startsWith("flick_prediction") && n >= 60) {
			double change = 60 * (fit(bean, n - 30, n)[1] - fit(bean, n - 60, n - 30)[1]);
			predictions.addArray().add(1 / (1 + Math.exp(-change)));
		} else if (!model.matches("(curve|first_crack|flick)_prediction.*")) {
			throw new Status(404, "Unknown model " + model);
		}
		return _mapper.createObjectNode().set("predictions", predictions);
	}

	private static double[] fit(JsonNode values, int from, int to) {
		double n = to - from, sx = 0, sy = 0, sxx = 0, sxy = 0;
		for (int x = from; x < to; x++) {
			double y = values.get(x).asDouble();
			sx += x;
			sy += y;
			sxx += (double) x * x;
			sxy += x * y;
		}
		double slope = (n * sxy - sx * sy) / (n * sxx - sx * sx);
		return new double[] { (sy - slope * sx) / n, slope };
	}

	private ObjectNode multipart(String contentType, byte[] body) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		ObjectNode ticket = _mapper.createObjectNode();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
			String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
			if (headers.contains("filename=")) {
				// This stub keeps only an attachment's file name and its length in characters. The
				// attachment's content is dropped.
				ticket.withArrayProperty("attachments").addObject()
						.put("name", headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")).put("size", content.length());
			} else {
				ticket.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return ticket;
	}

	private static ArrayNode removeMeasure(ObjectNode roast, String name) {
		ArrayNode measures = roast.withArrayProperty("measures");
		for (int i = measures.size() - 1; i >= 0; i--) {
			if (measures.get(i).path("name").asText().equals(name)) {
				measures.remove(i);
			}
		}
		return measures;
	}

	private static JsonNode known(JsonNode node) {
		if (node.isMissingNode() || node.isNull()) {
			throw new Status(404, "Not found");
		}
		return node;
	}

	private ObjectNode record(String lotId) {
		return find("processing", r -> id(r.path("lot")).equals(lotId));
	}

	private ObjectNode find(String array, Predicate<JsonNode> filter) {
		ArrayNode found = all(array, filter);
		if (found.isEmpty()) {
			throw new Status(404, "Not found in " + array);
		}
		return (ObjectNode) found.get(0);
	}

	private ArrayNode all(String array, Predicate<JsonNode> filter) {
		ArrayNode found = _mapper.createArrayNode();
		_data.path(array).forEach(item -> {
			if (filter.test(item)) {
				found.add(item);
			}
		});
		return found;
	}

	private static String id(JsonNode node) {
		return node.isObject() ? node.path("id").asText() : node.asText();
	}

	private static String first(Map<String, List<String>> values, String name) {
		return values.getOrDefault(name, List.of()).stream().findFirst().orElse(null);
	}

	private static String session(HttpExchange exchange) {
		for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : cookies.split(";")) {
				if (cookie.trim().startsWith(SESSION_COOKIE + "=")) {
					return cookie.trim().substring(SESSION_COOKIE.length() + 1);
				}
			}
		}
		return null;
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> values = new HashMap<>();
		for (String pair : (raw == null || raw.isEmpty()) ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
		}
		return values;
	}
}
