/*
 * Checks CsarConnectionImpl against CompanyServerStandIn, started once for the class with its URI
 * also set as the prediction URL. Each test logs in through the helper and then covers one area:
 * user and machines, a wrong password, curve, first-crack and flick predictions, task and schedule
 * updates, and marking a reference roast that a DataLoader run then finds.
 */
package org.pelviria.roastingintelligence.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;
import jakarta.ws.rs.NotAuthorizedException;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;
import org.pelviria.roastingintelligence.tasks.DataLoader;

public class CsarConnectionImplTest {

	/**
	 * URI of the server started in startServer, shared by all tests.
	 */
	private static URI _uri;

	@BeforeAll
	public static void startServer() throws Exception {
		_uri = URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json"));
		System.setProperty("org.pelviria.roastingintelligence.predictionUrl", _uri.toString());
	}

	/**
	 * init only stores user and password and open connects; a wrong password is noticed on the
	 * first call that needs it, as in the next test.
	 */
	private CsarConnectionImpl login(String password) {
		CsarConnectionImpl connection = new CsarConnectionImpl(new Version("1.0.0"), _uri);
		connection.init("roaster", password);
		connection.open();
		return connection;
	}

	@Test
	public void loginWithRightPasswordLoadsUserAndMachines() {
		CsarConnectionImpl connection = login("roast-demo-7");
		assertEquals("Maria Keller", connection.getUser("roaster").getFullName());
		// Machine ids must come back as 1 then 2, in that order.
		assertArrayEquals(new Long[] { 1L, 2L }, connection.getMachines().stream().map(m -> m.getId()).toArray());
	}

	@Test
	public void loginWithWrongPasswordIsRefused() {
		CsarConnectionImpl connection = login("wrong");
		assertThrows(NotAuthorizedException.class, () -> connection.getGroups());
	}

	@Test
	public void curvePredictionExtendsThePostedCurve() {
		CsarConnectionImpl connection = login("roast-demo-7");
		// 90 samples one second apart rising 0.5 per second, from 100 to 144.5 at 89 s.
		SortedMap<Long, Double> beanCurve = new TreeMap<>();
		for (long second = 0; second < 90; second++) {
			beanCurve.put(second * 1000, 100 + 0.5 * second);
		}
		double[] prediction = connection.getCurvePrediction(connection.getMachine(1L), new Measure(12, Unit.KG), Unit.CELSIUS, beanCurve, new TreeMap<>());
		// Index 0 is 145.0, the value at 90 s on the same line, and index 10 is 150.0 at 100 s, so
		// each index is one more second.
		assertEquals(145.0, prediction[0], 0.001);
		assertEquals(150.0, prediction[10], 0.001);
	}

	@Test
	public void taskMarkedDoneAndScheduleDoneAreStoredOnTheServer() throws Exception {
		CsarConnectionImpl connection = login("roast-demo-7");
		SyncService syncService = new SyncService(connection, new AppModel(new Version("1.0.0")));
		try {
			// The first task is marked done and unsynced so that syncTasksAsync has a change to
			// send.
			WorkerTask task = connection.getTasks(1L).iterator().next();
			task.setStatus(WorkerTask.TaskStatus.DONE);
			task.setSynced(false);
			// The returned future is waited on for up to 30 s, so a hanging sync fails the test.
			Collection<WorkerTask> tasks = syncService.syncTasksAsync(1L, task).get(30, TimeUnit.SECONDS);
			assertEquals(WorkerTask.TaskStatus.DONE, tasks.stream().filter(t -> t.getId().equals(task.getId())).findFirst().orElseThrow().getStatus());
		} finally {
			syncService.shutdown();
		}
		Scheduled scheduled = connection.getSchedules(1L).iterator().next();
		scheduled.setDone(true);
		// After a schedule is updated as done, it no longer appears in the machine's schedule
		// list.
		assertTrue(connection.updateScheduled(scheduled));
		assertFalse(connection.getSchedules(1L).stream().anyMatch(s -> s.getId().equals(scheduled.getId())));
	}

	@Test
	public void firstCrackPredictionGivesThePercentilesInMilliseconds() {
		CsarConnectionImpl connection = login("roast-demo-7");
		SortedMap<Long, Double> beanCurve = new TreeMap<>();
		for (long second = 0; second < 90; second++) {
			beanCurve.put(second * 1000, 100 + 0.5 * second);
		}
		long[] prediction = connection.getFirstCrackPrediction(connection.getMachine(1L), new Measure(12, Unit.KG), Unit.CELSIUS, beanCurve);
		// 102,000 ms is the middle value, and 91,800 and 112,200 are 10 % below and above it.
		assertEquals(91800, prediction[0], 1);
		assertEquals(102000, prediction[1], 1);
		assertEquals(112200, prediction[2], 1);
	}

	@Test
	public void flickPredictionFollowsTheRiseOfTheRateOfRise() {
		CsarConnectionImpl connection = login("roast-demo-7");
		SortedMap<Long, Double> beanCurve = new TreeMap<>();
		// The curve is 100 + 0.001·s², so its rate of rise 0.002·s grows steadily.
		for (long second = 0; second < 90; second++) {
			beanCurve.put(second * 1000, 100 + 0.001 * second * second);
		}
		Double flick = connection.getFlickPrediction(connection.getMachine(1L), new Measure(12, Unit.KG), Unit.CELSIUS, beanCurve, new TreeMap<>());
		// The expected value is 1 / (1 + e^-3.6), about 0.973.
		assertEquals(1 / (1 + Math.exp(-3.6)), flick, 0.001);
	}

	@Test
	public void roastMarkedAsReferenceIsTheProfilesReferenceAtTheNextDataLoad() throws Exception {
		CsarConnectionImpl connection = login("roast-demo-7");
		Roast roast = new Roast();
		roast.setMachine(1L);
		roast.setProfile(1L);
		roast.setStartDate(new Date());
		// startRoast returns the lot the server gave the roast; its id is the one marked below.
		Long lotId = connection.startRoast(roast).getId();

		connection.markReference(1L, lotId);
		AppModel appModel = new AppModel(new Version("1.0"));
		// DataLoader is run on this thread, so the references are loaded when run returns.
		new DataLoader(connection, 1L, appModel).run();

		// References are keyed by profile, and the roast was started with profile 1.
		Roast reference = appModel.getData().getReferences().get(1L);
		assertEquals(lotId, reference.getLot().getId());
		assertNotNull(reference.getMarkedAsReferenceDate());
	}
}
