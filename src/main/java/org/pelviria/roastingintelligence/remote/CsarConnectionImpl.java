/*
 * Client for a remote REST API and a separate prediction service: it logs in with a form post,
 * keeps the session cookie in a request/response filter, and maps each interface call onto an HTTP
 * request whose JSON body is read or written by one shared Jackson mapper. The expected order is
 * init to set credentials and build the session-aware client, open to log in, log to announce the
 * session, then any data calls, and close to log off and drop the cookie. Many calls go through
 * the get, post, put and delete wrappers, which on a 401 log in again once and repeat the request.
 * handleResponse then turns a non-2xx status into an exception. Prediction calls post roast curves
 * to model endpoints under a configurable base URL and read numbers from the returned
 * "predictions" array.
 */
package org.pelviria.roastingintelligence.remote;

import com.pelviria.util.model.Unit;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;
import jakarta.ws.rs.client.ClientResponseContext;
import jakarta.ws.rs.client.ClientResponseFilter;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Cookie;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.Provider;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.ProcessingStep;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.User;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.message.GZipEncoder;

/**
 * Connection state lives in mutable fields (the client, credentials, session filter), so several
 * methods are synchronized on the instance while others are not; the unchecked warnings come from
 * generic reads of the anonymous GenericType tokens and JSON payload maps.
 */
@SuppressWarnings("unchecked")
public class CsarConnectionImpl implements CsarConnection {

	/**
	 * Anonymous GenericType subclasses keep the full Collection<...> element type at runtime, so
	 * the Jackson provider can build a collection of the right model class instead of a list of
	 * maps; one constant per collection-returning endpoint.
	 */
	private static final GenericType<Collection<Group>> TYPE_GROUPS = new GenericType<Collection<Group>>() {};
	private static final GenericType<Collection<Machine>> TYPE_MACHINES = new GenericType<Collection<Machine>>() {};
	private static final GenericType<Collection<Profile>> TYPE_PROFILES = new GenericType<Collection<Profile>>() {};
	private static final GenericType<Collection<Lot>> TYPE_LOTS = new GenericType<Collection<Lot>>() {};
	private static final GenericType<Collection<BetweenBatchLog>> TYPE_BETWEEN_BATCH_LOGS =
			new GenericType<Collection<BetweenBatchLog>>() {};
	private static final GenericType<Collection<Scheduled>> TYPE_SCHEDULES =
			new GenericType<Collection<Scheduled>>() {};
	private static final GenericType<Collection<WorkerTask>> TYPE_TASKS =
			new GenericType<Collection<WorkerTask>>() {};
	private static final GenericType<Collection<Goal>> TYPE_GOALS =
			new GenericType<Collection<Goal>>() {};
	private static final GenericType<Collection<LotConsistencyCheck>> TYPE_CHECKS =
			new GenericType<Collection<LotConsistencyCheck>>() {};

	/**
	 * Appended to the base URI through resolve, so it replaces any path the base URI already has.
	 */
	private static final String API_PATH = "/api/rest/v1";
	/**
	 * Base of the prediction service, overridable per JVM through a system property; all three
	 * model endpoints below are built from it once, at class load, so changing the property later
	 * has no effect.
	 */
	private static final String PREDICTION_URL = System.getProperty("org.pelviria.roastingintelligence.predictionUrl", "https://prediction.service.example");
	private static final String PREDICTION_ENDOINT_URL = PREDICTION_URL + "/v1/models/curve_prediction_v2:predict";
	private static final String FIRSTCRACK_PREDICTION_ENDOINT_URL =
			PREDICTION_URL + "/v1/models/first_crack_prediction_v2:predict";
	private static final String FLICK_PREDICTION_ENDOINT_URL =
			PREDICTION_URL + "/v1/models/flick_prediction_v1:predict";
	/**
	 * Name of the servlet session cookie that SessionCookieFilter captures from responses and
	 * sends back by hand.
	 */
	private static final String SESSION_COOKIE = "JSESSIONID";

	/**
	 * Processing-step codes: machines on cocoa roasting are matched against COCOA_ROASTING, and
	 * the other three select which lots a machine may roast in getLots.
	 */
	private static final String COFFEE_GREEN = "coffee.green";
	private static final String COFFEE_DECAFFEINATING = "coffee.decaffeinating";
	private static final String COCOA_ROASTING = "cocoa.roasting";
	private static final String COCOA_DRYING = "cocoa.drying";

	/**
	 * 180 × 24 × 3600 × 1000 = 15,552,000,000 ms; getLots subtracts it from the current time to
	 * build the lastModifiedSince filter.
	 */
	private static final long LAST_MODIFIED_THRESHOLD = 180l * 24l * 3600l * 1000l; // Half year

	/**
	 * Measure names that update(Roast) syncs one by one, each either posted, deleted or left
	 * untouched.
	 */
	private static final String[] MEASURES = new String[] { "roastValue", "roastValue2" };
	/**
	 * Immutable empty list returned by getRoastPersons when the server body deserializes to null.
	 */
	private static final List<String> NO_WORKERS = Collections.emptyList();

	private static final Log _log = LogFactory.getLog(CsarConnectionImpl.class);

	/**
	 * Version string passed into the User-Agent and Client-Version headers and into JsonWriter
	 * when serializing roasts and tasks.
	 */
	private final Version _clientVersion;
	private final URI _baseUri;
	private final URI _apiUri;

	/**
	 * Not final because init replaces it with a fresh client that also carries the session filter;
	 * the client built in the constructor has no session handling.
	 */
	private Client _restClient;
	/**
	 * Shared by direct serialization in this class and, through ObjectMapperProvider, by the
	 * JAX-RS entity readers and writers, so its filters and feature flags apply to both.
	 */
	private final ObjectMapper _objectMapper;

	/**
	 * Volatile so that open, which is not synchronized, reads the values set by the synchronized
	 * init from another thread.
	 */
	private volatile String _username;
	private volatile String _password;
	/**
	 * Set only in init; close calls clearSessionCookie on it, so close requires init to have run
	 * first.
	 */
	private SessionCookieFilter _sessionFilter;

	/**
	 * Kept so init can build a new client with exactly the same timeouts, features and providers
	 * as the constructor's client.
	 */
	private final ClientConfig _clientConfig;

	public CsarConnectionImpl(Version clientVersion, URI baseUri) {
		_clientVersion = clientVersion;
		_baseUri = baseUri;
		_apiUri = _baseUri.resolve(API_PATH);
		_log.info("Using API " + _apiUri);

		// Both are process-wide defaults of java.net; clearing them stops HttpURLConnection from
		// storing cookies or answering auth challenges on its own, leaving the session cookie to
		// SessionCookieFilter alone.
		CookieHandler.setDefault(null);
		Authenticator.setDefault(null);

		_objectMapper = new ObjectMapper();
		// Any bean tagged with the "unsavedBetweenBatchLog" filter id is written with only these
		// five properties; setFailOnUnknownId(false) lets beans with other, unregistered filter
		// ids serialize unfiltered instead of failing.
		final FilterProvider filters =
				new SimpleFilterProvider()
						.setFailOnUnknownId(false)
						.addFilter("unsavedBetweenBatchLog", SimpleBeanPropertyFilter.filterOutAllExcept(
								"previousBatch", "nextBatch", "startDate", "curves", "comments"));
		_objectMapper.setFilterProvider(filters);
		_objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
		// Null map values are dropped and unknown incoming properties are ignored, so server
		// fields without a model counterpart do not break deserialization.
		_objectMapper.disable(SerializationFeature.WRITE_NULL_MAP_VALUES);
		_objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

		_clientConfig = new ClientConfig();
		// Redirects are not followed so that open can see the login's 3xx answer and its cookie
		// directly; connect and read timeouts are 10 s and 20 s.
		_clientConfig.property(ClientProperties.FOLLOW_REDIRECTS, false);
		_clientConfig.property(ClientProperties.CONNECT_TIMEOUT, 10000);
		_clientConfig.property(ClientProperties.READ_TIMEOUT, 20000);
		_clientConfig.register(JacksonFeature.class);
		// Registered as an instance so JacksonFeature uses this mapper rather than a default one.
		_clientConfig.register(new ObjectMapperProvider(_objectMapper));
		_clientConfig.register(GZipEncoder.class);
		_clientConfig.register(MultiPartFeature.class);
		_clientConfig.register(new UserAgentFilter(clientVersion));
		_restClient = ClientBuilder.newClient(_clientConfig);
	}

	/**
	 * Returns silently for any 2xx status. A 400 becomes a WebApplicationException whose message
	 * is the response body, a 401 becomes NotAuthorizedException so callers can tell an expired
	 * session apart, and any other status becomes a WebApplicationException carrying the response.
	 */
	private void handleResponse(Response response) {
		String responseMessage;

		int statusCode = response.getStatus();
		if (!Status.Family.SUCCESSFUL.equals(Status.Family.familyOf(statusCode))) {
			final Status status = Status.fromStatusCode(statusCode);
			switch (status) {
				case BAD_REQUEST:
					responseMessage = response.readEntity(String.class);
					throw new WebApplicationException(responseMessage);
				case UNAUTHORIZED:
					throw new NotAuthorizedException(response);
				default:
					throw new WebApplicationException(response);
			}
		}
	}

	@Override
	public synchronized void init(String username, String password) {
		if (username == null || password == null) {
			throw new IllegalArgumentException("username, password must not be null");
		}
		_username = username;
		_password = password;
		_restClient = ClientBuilder.newClient(_clientConfig);
		_sessionFilter = new SessionCookieFilter();
		_restClient.register(_sessionFilter);
	}

	public URI getAppPath() {
		return _apiUri;
	}

	@Override
	public void open() {
		_log.info("Logging in with username " + _username);
		final Form form = new Form();
		form.param("j_username", _username);
		form.param("j_password", _password);

		final WebTarget webTarget = _restClient.target(_baseUri);
		final Invocation.Builder request = webTarget.path("j_spring_security_check").request();
		final Response response = request.post(Entity.entity(form, MediaType.APPLICATION_FORM_URLENCODED_TYPE));

		final Status.Family responseStatusFamily = Status.Family.familyOf(response.getStatus());
		if (!Status.Family.SUCCESSFUL.equals(responseStatusFamily)
				&& !Status.Family.REDIRECTION.equals(responseStatusFamily))
		{
			throw new WebApplicationException(response);
		}

		if (response.getCookies().containsKey(SESSION_COOKIE)) {
			_log.info("Session cookie received");
		} else {
			_log.warn("No session cookie received");
		}
	}

	@Override
	public void log() {
		_log.info("Logging on");
		final Invocation.Builder request = _restClient.target(_apiUri).path("log").path("on").request();
		final Response response = request.head();
		handleResponse(response);
	}

	/**
	 * Status.fromStatusCode yields null for codes it does not know, which is simply not
	 * UNAUTHORIZED here, so such responses are returned as they are.
	 */
	private boolean isUnauthorizedResponse(Response response) {
		int statusCode = response.getStatus();
		final Status status = Status.fromStatusCode(statusCode);
		return Status.UNAUTHORIZED.equals(status);
	}

	/**
	 * request.get(type) throws NotAuthorizedException on a 401. The handler logs in again with the
	 * stored credentials and repeats the same builder once; the session filter adds the cookie at
	 * send time, so the retry carries the new one. A second 401 propagates to the caller.
	 */
	private <T> T get(Invocation.Builder request, Class<T> type) {
		try {
			return request.get(type);
		} catch (NotAuthorizedException ex) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			return request.get(type);
		}
	}

	/**
	 * Same single-retry logic as above, for generic collection types.
	 */
	private <T> T get(Invocation.Builder request, GenericType<T> genericType) {
		try {
			return request.get(genericType);
		} catch (NotAuthorizedException ex) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			return request.get(genericType);
		}
	}

	/**
	 * Unlike the get wrappers, a 401 here comes back as a Response rather than an exception, so
	 * the status is checked explicitly. After one re-login and repost, whatever answer arrives is
	 * returned unchecked; callers decide with handleResponse or their own status test.
	 */
	private Response post(Invocation.Builder request, Entity<?> entity) {
		Response response = request.post(entity);
		if (isUnauthorizedResponse(response)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			response = request.post(entity);
		}
		return response;
	}

	/**
	 * PUT counterpart of post: re-login and resend once on 401, and return the final response.
	 */
	private Response put(Invocation.Builder request, Entity<?> entity) {
		Response response = request.put(entity);
		if (isUnauthorizedResponse(response)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			response = request.put(entity);
		}
		return response;
	}

	/**
	 * DELETE counterpart of post: re-login and resend once on 401, and return the final response.
	 */
	private Response delete(Invocation.Builder request) {
		Response response = request.delete();
		if (isUnauthorizedResponse(response)) {
			_log.warn("Not authorized! Retrying authentication ...");
			open();
			response = request.delete();
		}
		return response;
	}

	@Override
	public URL createSupportTicket(String subject, String description, File attachment) {
		final FormDataMultiPart multiPart = new FormDataMultiPart();
		multiPart.field("subject", subject)
				.field("description", description)
				.bodyPart(new FileDataBodyPart("attachments[]", attachment));

		Response response = _restClient
				.target(_apiUri)
				.register(GZipEncoder.class)
				.path("helpdesk")
				.path("ticket")
				.request(MediaType.APPLICATION_JSON_TYPE)
				.post(Entity.entity(multiPart, multiPart.getMediaType()));

		// The multipart body is closed only after the post has returned, since the request still
		// needs the attached file while it is sent.
		IOUtils.closeQuietly(multiPart);
		Response.StatusType statusInfo = response.getStatusInfo();
		if (Status.Family.SUCCESSFUL.equals(statusInfo.getFamily())) {
			try {
				return new URL(response.getHeaderString("Location"));
			} catch (MalformedURLException ex) {
				throw new RuntimeException("Error constructing URL", ex);
			}
		} else {
			_log.error(String.format("Error creating support ticket: %s - %s", statusInfo.getStatusCode(), statusInfo.getReasonPhrase()));
			return null;
		}
	}

	@Override
	public User getUser(String username) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("user")
						.path(username)
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, User.class);
	}

	@Override
	public Collection<Group> getGroups() {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("group")
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_GROUPS);
	}

	@Override
	public String getGroupAccountManager(String groupCode) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("group")
						.path(groupCode)
						.request(MediaType.APPLICATION_JSON_TYPE);
		JsonNode json = get(request, JsonNode.class);
		String accountManager = "support@service.example";
		if (json.has("accountManager") && json.get("accountManager").has("nameEmail")) {
			accountManager = json.get("accountManager").get("nameEmail").asText();
		}
		return accountManager;
	}

	@Override
	public boolean isGroupOnHold(String groupCode) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("group")
						.path(groupCode)
						.path("contract")
						.request(MediaType.APPLICATION_JSON_TYPE);
		JsonNode json = get(request, JsonNode.class);
		String status = json.get("status").asText();
		return "HOLD".equalsIgnoreCase(status);
	}

	@Override
	public synchronized Machine getMachine(Long machineId) {
		final Machine machine = _restClient.target(_apiUri)
				.register(GZipEncoder.class)
				.path("machine").path(String.valueOf(machineId))
				.request(MediaType.APPLICATION_JSON_TYPE)
				.get(Machine.class);
		return machine;
	}

	@Override
	public synchronized Collection<Machine> getMachines() {
		ProcessingStep coffeeRoasting = null;
		ProcessingStep cocoaRoasting = null;

		final Collection<Machine> machines =
				_restClient.target(_apiUri)
						.register(GZipEncoder.class)
						.path("machine").path("full")
						.request(MediaType.APPLICATION_JSON_TYPE)
						.get(TYPE_MACHINES);
		for (Machine machine : machines) {
			if (COCOA_ROASTING.equals(machine.getProcessingStep())) {
				if (cocoaRoasting == null) {
					Invocation.Builder request = _restClient
							.target(_apiUri)
							.register(GZipEncoder.class)
							.path("processing/step").path("cocoa/roasting")
							.request(MediaType.APPLICATION_JSON_TYPE);
					cocoaRoasting = get(request, ProcessingStep.class);
				}
				machine.setEvents(cocoaRoasting.getEvents());
			} else {
				if (coffeeRoasting == null) {
					Invocation.Builder request = _restClient
							.target(_apiUri)
							.register(GZipEncoder.class)
							.path("processing/step").path("coffee/roasting")
							.request(MediaType.APPLICATION_JSON_TYPE);
					coffeeRoasting = get(request, ProcessingStep.class);
				}
				machine.setEvents(coffeeRoasting.getEvents());
			}
		}
		return machines;
	}

	@Override
	public synchronized Collection<String> getRoastPersons(Machine machine) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("property")
						.path("processing.workers")
						.path("value")
						.queryParam("groupCode", machine.getGroup().getCode())
						.request(MediaType.APPLICATION_JSON_TYPE);
		String[] workers = get(request, String[].class);
		return (workers != null) ? Arrays.asList(workers) : NO_WORKERS;
	}

	@Override
	public synchronized Collection<Profile> getProfiles(Long machineId) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("profile")
						.queryParam("machineId", machineId)
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_PROFILES);
	}

	@Override
	public synchronized Collection<Lot> getLots(Machine machine, boolean samplesOnly) {
		WebTarget target =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("lot")
						.queryParam("perPage", 300)
						.queryParam("lastModifiedSince", System.currentTimeMillis() - LAST_MODIFIED_THRESHOLD)
						.queryParam("sort", "lastModifiedDate")
						.queryParam("sortOrder", "DESC");

		if (COCOA_ROASTING.equals(machine.getProcessingStep())) {
			target = target.queryParam("processingStep", COCOA_DRYING);
		} else {
			target = target.queryParam("processingStep", COFFEE_GREEN)
					.queryParam("processingStep", COFFEE_DECAFFEINATING);
		}

		if (machine.getLocation() != null) {
			target = target.queryParam("locationId", machine.getLocation().getId());
		} else {
			target = target.queryParam("groupCode", machine.getGroup().getCode());
		}

		if (samplesOnly) {
			target = target.queryParam("inventory", "false");
		}

		Invocation.Builder request = target.request(MediaType.APPLICATION_JSON_TYPE);
		// Copied into an ArrayList so the list can be sorted in place whatever collection type the
		// deserializer produced.
		final List<Lot> lots = new ArrayList<>(get(request, TYPE_LOTS));

		// Sort by location and project name, lots without them last
		if (machine.getLocation() != null) {
			Collections.sort(lots, NULL_LOCATION_COMPARATOR);
		}
		return lots;
	}

	@Override
	public synchronized void updateLot(Lot lot) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("lot")
						.path(lot.getId().toString())
						.request(MediaType.APPLICATION_JSON_TYPE);
		String json = get(request, String.class);
		try {
			ObjectReader reader = _objectMapper.readerForUpdating(lot);
			reader.readValue(json);
		} catch (Exception ex) {
			throw new RuntimeException("Error updating lot", ex);
		}
	}

	@Override
	public synchronized Roast getProcessingRecord(Long lotId, Unit temperatureUnit) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("processing")
						.path(lotId.toString())
						.queryParam("unit", temperatureUnit.name())
						.request(MediaType.APPLICATION_JSON_TYPE);
		final Roast roast = get(request, Roast.class);
		roast.getLot().setId(lotId);
		roast.setSynced(true);
		return roast;
	}

	@Override
	public Collection<BetweenBatchLog> getBetweenBatchLogs(Collection<Long> nextBatchIds) {
		WebTarget path = _restClient.target(_apiUri).register(GZipEncoder.class).path("betweenBatchLog");
		for (Long nextBatchId : nextBatchIds) {
			path = path.queryParam("nextBatches[]", nextBatchId);
		}
		Invocation.Builder request = path.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_BETWEEN_BATCH_LOGS);
	}

	/**
	 * Asks the lot's latestAnalysis endpoint for the newest analysis of the given result type; the
	 * two public wrappers below pass "cuppingType" and "physicalType".
	 */
	private Analysis getLatestAnalysis(Long lotId, String type) {
		Invocation.Builder request = _restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("lot")
						.path(lotId.toString())
						.path("latestAnalysis")
						.queryParam("resultType", type)
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, Analysis.class);
	}

	@Override
	public Analysis getLatestCuppingAnalysis(Long lotId) {
		return getLatestAnalysis(lotId, "cuppingType");
	}

	@Override
	public Analysis getLatestPhysicalAnalysis(Long lotId) {
		return getLatestAnalysis(lotId, "physicalType");
	}

	@Override
	public synchronized Collection<Goal> getGoals(String groupCode) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("processing")
						.path("goal")
						.queryParam("groupCode", groupCode)
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_GOALS);
	}

	@Override
	public synchronized Collection<LotConsistencyCheck> getLotConsistencyChecks(String groupCode, Collection<Long> lotIds) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("processing")
						.path("check")
						.queryParam("groupCode", groupCode)
						.queryParam("ids", (lotIds != null) ? lotIds.toArray() : null)
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_CHECKS);
	}

	@Override
	public synchronized Collection<Scheduled> getSchedules(Long machineId) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("schedule")
						.queryParam("machineId", machineId)
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_SCHEDULES);
	}

	@Override
	public void markReference(Long profileId, Long lotId) {
		final Map<String, Long> refernce = new HashMap<>();
		refernce.put("profile", profileId);
		refernce.put("lot", lotId);
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("profile")
						.path(String.valueOf(profileId))
						.path("reference")
						.request(MediaType.APPLICATION_JSON_TYPE);
		Response response = post(request, Entity.json(refernce));
		handleResponse(response);
	}

	@Override
	public synchronized boolean updateScheduled(Scheduled scheduled, Lot roastedLot) {
		final String status = scheduled.isDone() ? "DONE" : "SYNCED";
		final Map<String, Object> payload = new HashMap<>();
		payload.put("id", scheduled.getId());
		payload.put("status", status);
		if (roastedLot != null) {
			payload.put("roastedLot", roastedLot.getId());
		}
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("schedule")
						.path(scheduled.getId().toString())
						.request(MediaType.APPLICATION_JSON_TYPE);
		Response response = put(request, Entity.json(payload));
		final boolean success = Status.Family.SUCCESSFUL.equals(Status.Family.familyOf(response.getStatus()));
		final boolean serverError = Status.Family.SERVER_ERROR.equals(Status.Family.familyOf(response.getStatus()));
		if (success) {
			_log.info(String.format("Updated scheduled %s: status=%s", scheduled.getId(), status));
		} else if (serverError) {
			throw new RuntimeException(String.format("%s %s on updating scheduled %s: status=%s",
					response.getStatus(), response.getStatusInfo().getReasonPhrase(), scheduled.getId(), status));
		} else {
			_log.warn(String.format("Failed to update scheduled %s: status=%s", scheduled.getId(), status));
		}
		return success;
	}

	@Override
	public synchronized boolean updateScheduled(Scheduled scheduled) {
		return updateScheduled(scheduled, null);
	}

	@Override
	public synchronized Lot startRoast(Roast roast) {
		WebTarget target =
				_restClient
						.target(_apiUri)
						.path("processing")
						.queryParam("machine", roast.getMachine())
						.queryParam("startDate", roast.getStartDate().getTime());
		if (roast.getProfile() != null) {
			target = target.queryParam("profile", roast.getProfile());
		}
		if (roast.getWorker() != null) {
			target = target.queryParam("worker", roast.getWorker());
		}
		final Invocation.Builder request =
				target
						.request(MediaType.APPLICATION_JSON_TYPE)
						.header("Content-Encoding", "gzip");
		Response response = post(request, Entity.json(roast.getLot().getSources()));
		handleResponse(response);

		// Update lot
		try {
			ObjectReader reader = _objectMapper.readerForUpdating(roast.getLot());
			reader.readValue(response.readEntity(String.class));
			return roast.getLot();
		} catch (Exception ex) {
			throw new RuntimeException("Error updating lot", ex);
		}
	}

	@Override
	public void finishRoast(Roast roast) {
		if (roast == null) {
			throw new IllegalArgumentException("Parameter roast must not be null");
		}
		Invocation.Builder request;
		Response response;
		try {
			request = _restClient
					.target(_apiUri)
					.register(GZipEncoder.class)
					.path("processing")
					.path(roast.getLot().getId().toString())
					.request()
					.header("Content-Encoding", "gzip");

			final StringWriter roastBuffer = new StringWriter();
			// The filter provider given to writer replaces the mapper's own one for this write
			// only, so the roast's "roast" filter drops scheduledId and markedAsReferenceDate
			// while every other property is written.
			final FilterProvider filters =
					new SimpleFilterProvider()
							.addFilter("roast", SimpleBeanPropertyFilter.serializeAllExcept("scheduledId", "markedAsReferenceDate"));
			_objectMapper.writer(filters).writeValue(roastBuffer, roast);

			response = put(request, Entity.json(roastBuffer.toString()));
			handleResponse(response);
		} catch (Exception ex) {
			throw new RuntimeException("Error finishing roast", ex);
		}

		request = _restClient
				.target(_apiUri)
				.register(GZipEncoder.class)
				.path("processing")
				.path(roast.getLot().getId().toString())
				.path("endWeight")
				.request()
				.header("Content-Encoding", "gzip");

		response = post(request, Entity.json(roast.getEndWeight()));
		handleResponse(response);
	}

	@Override
	public void update(Roast roast) {
		if (roast == null) {
			throw new IllegalArgumentException("Parameter roast must not be null");
		}
		Measure endWeight = roast.getEndWeight();
		if (endWeight == null) {
			throw new IllegalArgumentException("roast.endWeight must not be null");
		}
		Invocation.Builder request;
		Response response;
		try {
			request = _restClient
					.target(_apiUri)
					.register(GZipEncoder.class)
					.path("processing")
					.path(roast.getLot().getId().toString())
					.request()
					.header("Content-Encoding", "gzip");

			final StringWriter roastBuffer = new StringWriter();
			final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
			jsonWriter.writeShort(roastBuffer, roast);

			response = put(request, Entity.json(roastBuffer.toString()));
			handleResponse(response);
		} catch (IOException ex) {
			throw new RuntimeException("Error serializing roast", ex);
		}

		// Three cases per measure name: a non-null value is POSTed as {name, value}; a key mapped
		// to null means the measure was cleared, so the server copy is DELETEd by name; a missing
		// key sends nothing. For example {roastValue: null} deletes roastValue and leaves
		// roastValue2 alone.
		for (String measureName : MEASURES) {
			Measure measureValue = roast.getMeasures().get(measureName);

			WebTarget target = _restClient
					.target(_apiUri)
					.register(GZipEncoder.class)
					.path("processing")
					.path(roast.getLot().getId().toString())
					.path("measures");

			if (measureValue != null) {
				request = target.request().header("Content-Encoding", "gzip");
				final Map<String, Object> measureMap = new HashMap<>();
				measureMap.put("name", measureName);
				measureMap.put("value", measureValue);
				response = post(request, Entity.json(measureMap));
				handleResponse(response);
			} else if (roast.getMeasures().containsKey(measureName)) {
				request = target.path(measureName).request();
				response = delete(request);
				handleResponse(response);
			}
		}

		request = _restClient
				.target(_apiUri)
				.register(GZipEncoder.class)
				.path("processing")
				.path(roast.getLot().getId().toString())
				.path("endWeight")
				.request()
				.header("Content-Encoding", "gzip");

		response = put(request, Entity.json(roast.getEndWeight()));
		handleResponse(response);
	}

	@Override
	public void update(WorkerTask task) {
		if (task == null) {
			throw new IllegalArgumentException("Parameter task must not be null");
		}
		Invocation.Builder request;
		try {
			request = _restClient
					.target(_apiUri)
					.path("taskInstance")
					.path(task.getId().toString())
					.request();

			final StringWriter buffer = new StringWriter();
			final JsonWriter jsonWriter = new JsonWriter(_clientVersion);
			jsonWriter.write(buffer, task);

			Response response = put(request, Entity.json(buffer.toString()));
			handleResponse(response);
		} catch (IOException ex) {
			throw new RuntimeException("Error serializing task", ex);
		}
	}

	@Override
	public void storeBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
		final Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("betweenBatchLog")
						.request()
						.header("Content-Encoding", "gzip");
		Response response = post(request, Entity.json(betweenBatchLog));
		String responseMessage = response.readEntity(String.class);
		if (response.getStatus() == Status.BAD_REQUEST.getStatusCode()
				&& responseMessage.contains("must not be null"))
		{
			_log.info(String.format("Skipping upload of between batch log: %s - %s",
					response.getStatusInfo().getReasonPhrase(), responseMessage));
		} else {
			handleResponse(response);
		}
	}

	@Override
	public Collection<WorkerTask> getTasks(Long machineId) {
		final Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.path("taskInstance")
						.queryParam("machineId", machineId)
						.request(MediaType.APPLICATION_JSON_TYPE);
		return get(request, TYPE_TASKS);
	}

	@Override
	public String loadPreferences(long machineId) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("preferences")
						.path("machine")
						.path(String.valueOf(machineId))
						.request(MediaType.APPLICATION_JSON_TYPE);
		Response response = request.get();
		if (response.getStatus() == 200) {
			return response.readEntity(String.class);
		}
		return null;
	}

	@Override
	public String loadAlarmsPreferences() {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("preferences")
						.path("alarms")
						.request(MediaType.APPLICATION_JSON_TYPE);
		Response response = request.get();
		if (response.getStatus() == 200) {
			return response.readEntity(String.class);
		}
		return null;
	}

	@Override
	public int getCurvePredictionInterval() {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("property")
						.path("curvePrediction.requestInterval")
						.request(MediaType.APPLICATION_JSON_TYPE);
		Response response = request.get();
		if (response.getStatus() == 200) {
			JsonNode rootNode = response.readEntity(JsonNode.class);
			return rootNode.findValue("value").asInt();
		}
		return -1;
	}

	/**
	 * Turns a time-keyed gas curve (keys in milliseconds) into one value per second of the bean
	 * curve. Per slot i it moves at most one entry ahead, when there is none yet or the current
	 * key is before i×1000 ms, and holds the last value. With {0:10, 2500:20} and length 4: i=0
	 * takes 10; i=1 sees 0<1000 and takes 20; i=2 keeps 20 because 2500 is not below 2000; i=3 has
	 * nothing left, giving [10,20,20,20]. A null or empty curve yields all zeros.
	 */
	private double[] expandGasCurve(SortedMap<Long, Double> gasCurve, int length) {
		double[] gasValues = new double[length];
		if (gasCurve != null && !gasCurve.isEmpty()) {
			Iterator<Map.Entry<Long, Double>> it = gasCurve.entrySet().iterator();
			Map.Entry<Long, Double> currentEntry = null;
			double currentValue = 0.0;
			for (int i = 0; i < gasValues.length; i++) {
				if (it.hasNext() && (currentEntry == null || currentEntry.getKey() < (i * 1000l))) {
					currentEntry = it.next();
					currentValue = currentEntry.getValue();
				}
				gasValues[i] = currentValue;
			}
		}
		return gasValues;
	}

	@Override
	public double[] getCurvePrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		if (beanCurve.isEmpty()) {
			return null;
		}
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);
		final double[] gasValues = expandGasCurve(gasCurve, beanTempValues.length);

		final Map<String, Object> inputs = new HashMap<>();
		inputs.put("curve_bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("machine_type", (machine.getType() != null) ? machine.getType() : "");
		inputs.put("curve_gas", gasValues);
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());

		final Map<String, Object> payload = new HashMap<>();
		payload.put("instances", new Object[] { inputs });

		if (_log.isTraceEnabled()) {
			try {
				_log.trace("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Invocation.Builder request =
				_restClient.target(PREDICTION_ENDOINT_URL)
						.register(GZipEncoder.class)
						.request(MediaType.APPLICATION_JSON_TYPE);

		Response response = post(request, Entity.json(payload));
		handleResponse(response);

		JsonNode rootNode = response.readEntity(JsonNode.class);
		JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode.size() == 1) {
			JsonNode predictionArrayNode = predictionNode.get(0);
			double[] predictions = new double[predictionArrayNode.size()];
			for (int j = 0; j < predictionArrayNode.size(); j++) {
				predictions[j] = predictionArrayNode.get(j).asDouble();
			}
			if (_log.isTraceEnabled()) {
				_log.trace("Response: " + rootNode);
			}
			return predictions;
		} else {
			return null;
		}
	}

	@Override
	public long[] getFirstCrackPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve) {
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);

		final Map<String, Object> inputs = new HashMap<>();
		inputs.put("curve_bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("machine_type", (machine != null && machine.getType() != null) ? machine.getType() : "nan");
		inputs.put("machine_id", (machine != null && machine.getId() != null) ? machine.getId() : "");
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		inputs.put("machine_capacity", (machine != null && machine.getCapacity() != null) ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount());

		final Map<String, Object> payload = new HashMap<>();
		payload.put("instances", new Object[] { inputs });

		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Invocation.Builder request =
				_restClient.target(FIRSTCRACK_PREDICTION_ENDOINT_URL)
						.register(GZipEncoder.class)
						.request(MediaType.APPLICATION_JSON_TYPE);

		Response response = post(request, Entity.json(payload));
		handleResponse(response);

		JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
			} catch (JsonProcessingException ex) {
				_log.error("Error logging JSON response", ex);
			}
		}

		JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode.size() != 1) {
			return null;
		}
		JsonNode predictionArrayNode = predictionNode.get(0);
		JsonNode percentile10 = predictionArrayNode.findValue("prediction_10_percentile");
		JsonNode percentile50 = predictionArrayNode.findValue("prediction_50_percentile");
		JsonNode percentile90 = predictionArrayNode.findValue("prediction_90_percentile");

		return new long[] {
				(long) (percentile10.asDouble() * 1000l),
				(long) (percentile50.asDouble() * 1000l),
				(long) (percentile90.asDouble() * 1000l)
		};
	}

	@Override
	public Double getFlickPrediction(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		final Double[] beanTempValues = beanCurve.values().toArray(new Double[0]);
		final double[] gasValues = expandGasCurve(gasCurve, beanTempValues.length);

		final Map<String, Object> inputs = new HashMap<>();
		inputs.put("bean_temp", beanTempValues);
		inputs.put("unit_bean_temp", temperatureUnit);
		inputs.put("gas", gasValues);
		inputs.put("start_weight", startWeight.toUnit(Unit.KG).getAmount());
		inputs.put("machine_capacity", (machine != null && machine.getCapacity() != null) ? machine.getCapacity().toUnit(Unit.KG).getAmount() : startWeight.toUnit(Unit.KG).getAmount());

		final Map<String, Object> payload = new HashMap<>();
		payload.put("instances", new Object[] { inputs });

		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Request: " + _objectMapper.writeValueAsString(payload));
			} catch (Exception ex) {
				_log.error("Error logging JSON payload", ex);
			}
		}

		final Invocation.Builder request =
				_restClient.target(FLICK_PREDICTION_ENDOINT_URL)
						.register(GZipEncoder.class)
						.request(MediaType.APPLICATION_JSON_TYPE);

		Response response = post(request, Entity.json(payload));
		handleResponse(response);

		JsonNode rootNode = response.readEntity(JsonNode.class);
		if (_log.isTraceEnabled()) {
			try {
				_log.debug("Response: " + _objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode));
			} catch (JsonProcessingException ex) {
				_log.error("Error logging JSON response", ex);
			}
		}

		JsonNode predictionNode = rootNode.findValue("predictions");
		if (predictionNode == null || predictionNode.size() != 1) {
			_log.error("Error parsing flick prediction response");
			return null;
		}

		predictionNode = predictionNode.get(0);
		if (predictionNode == null || predictionNode.size() != 1) {
			_log.error("Error parsing flick prediction response");
			return null;
		}
		return predictionNode.get(0).asDouble();
	}

	@Override
	public void storeUserPreferences(String json) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("preferences")
						.path("user")
						.request()
						.header("Content-Encoding", "gzip");
		Response response = post(request, Entity.json(json));
		handleResponse(response);
	}

	@Override
	public void storeMachinePreferences(long machineId, String json) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("preferences")
						.path("machine")
						.path(String.valueOf(machineId))
						.request()
						.header("Content-Encoding", "gzip");
		Response response = post(request, Entity.json(json));
		handleResponse(response);
	}

	@Override
	public void storeAlarmsPreferences(String json) {
		Invocation.Builder request =
				_restClient
						.target(_apiUri)
						.register(GZipEncoder.class)
						.path("preferences")
						.path("alarms")
						.request()
						.header("Content-Encoding", "gzip");
		Response response = post(request, Entity.json(json));
		handleResponse(response);
	}

	@Override
	public synchronized void close() {
		_log.info("Logging off");
		Invocation.Builder request = _restClient.target(_apiUri).path("log").path("off").request();
		Response response = request.head();
		handleResponse(response);

		request = _restClient.target(_baseUri).path("j_spring_security_logout").request();
		response = request.head();
		final Status.Family responseFamily = response.getStatusInfo().getFamily();
		if (Status.Family.CLIENT_ERROR.equals(responseFamily) || Status.Family.SERVER_ERROR.equals(responseFamily)) {
			_log.warn(String.format("Logout failed: %d - %s", response.getStatusInfo().getStatusCode(), response.getStatusInfo().getReasonPhrase()));
		} else {
			_log.info(String.format("Logout out: %d - %s", response.getStatusInfo().getStatusCode(), response.getStatusInfo().getReasonPhrase()));
		}
		_sessionFilter.clearSessionCookie();
	}

	@Provider
	public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {
		private final ObjectMapper objectMapper;

		public ObjectMapperProvider(ObjectMapper objectMapper) {
			this.objectMapper = objectMapper;
		}

		@Override
		public ObjectMapper getContext(Class<?> type) {
			return objectMapper;
		}
	}

	@Provider
	private static class UserAgentFilter implements ClientRequestFilter {
		private final Version _clientVersion;
		private String _userAgent;

		UserAgentFilter(Version clientVersion) {
			_clientVersion = clientVersion;
		}

		@Override
		public void filter(ClientRequestContext requestContext) throws IOException {
			// The User-Agent is built once on first use from the client version and JVM system
			// properties, and then reused; a property that is unset appears as the text "null".
			if (_userAgent == null) {
				_userAgent = String.format(
						"RI/%s (%s %s; %s) Jersey/%s (HttpUrlConnection %s)", _clientVersion,
						System.getProperty("os.name"),
						System.getProperty("os.version"),
						System.getProperty("os.arch"),
						System.getProperty("org.glassfish.jersey.version"),
						System.getProperty("java.version")
				);
				_log.info("User-Agent: " + _userAgent);
			}
			requestContext.getHeaders().add(HttpHeaders.USER_AGENT, _userAgent);
			requestContext.getHeaders().add("Client-Version", "pelviria-ri_" + _clientVersion);
		}
	}

	@Provider
	private static final class SessionCookieFilter implements ClientRequestFilter, ClientResponseFilter {
		private volatile Cookie _sessionCookie;

		public void clearSessionCookie() {
			_sessionCookie = null;
		}

		/**
		 * Runs before every request: it always asks for gzip responses and, once a session cookie
		 * has been seen, adds it as a Cookie header with only the cookie's name and value.
		 */
		@Override
		public void filter(ClientRequestContext requestContext) throws IOException {
			requestContext.getHeaders().add(HttpHeaders.ACCEPT_ENCODING, "gzip");

			if (_sessionCookie != null) {
				requestContext.getHeaders().add(HttpHeaders.COOKIE, String.format("%s=%s", SESSION_COOKIE, _sessionCookie.getValue()));
			}
		}

		@Override
		public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext) throws IOException {
			if (responseContext.getCookies().containsKey(SESSION_COOKIE)) {
				_sessionCookie = responseContext.getCookies().get(SESSION_COOKIE);
			}
		}

	}

	/**
	 * Orders lots by location name, then by project name, with a missing location or project
	 * sorting after a present one. For lots with locations "B", none and "A", the order is A, B,
	 * then the one without a location. When exactly one side lacks a location the answer is
	 * decided at once and projects are not compared.
	 */
	private static final Comparator<Lot> NULL_LOCATION_COMPARATOR = new Comparator<Lot>() {
		@Override
		public int compare(Lot o1, Lot o2) {
			int result = 0;
			if (o1.getLocation() != null && o2.getLocation() != null) {
				result = o1.getLocation().getName().compareTo(o2.getLocation().getName());
			} else if (o1.getLocation() == null && o2.getLocation() != null) {
				return 1;
			} else if (o1.getLocation() != null && o2.getLocation() == null) {
				return -1;
			}

			if (result == 0) {
				if (o1.getProject() != null && o2.getProject() != null) {
					result = o1.getProject().getName().compareTo(o2.getProject().getName());
				} else if (o1.getProject() == null && o2.getProject() != null) {
					return 1;
				} else if (o1.getProject() != null && o2.getProject() == null) {
					return -1;
				}
			}
			return result;
		}
	};
}
