package org.pelviria.roastingintelligence.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviria.util.model.Unit;

import jakarta.ws.rs.NotAuthorizedException;

import java.net.URI;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.stubs.CompanyServerStandIn;

public class CsarConnectionImplTest {

	private static URI _uri;

	@BeforeAll
	public static void startServer() throws Exception {
		_uri = URI.create("http://localhost:" + CompanyServerStandIn.start(0, "stubs/server-data.json"));
		System.setProperty("org.pelviria.roastingintelligence.predictionUrl", _uri.toString());
	}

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
		SortedMap<Long, Double> beanCurve = new TreeMap<>();
		for (long second = 0; second < 90; second++) {
			beanCurve.put(second * 1000, 100 + 0.5 * second);
		}
		double[] prediction = connection.getCurvePrediction(connection.getMachine(1L), new Measure(12, Unit.KG), Unit.CELSIUS, beanCurve, new TreeMap<>());
		assertEquals(145.0, prediction[0], 0.001);
		assertEquals(150.0, prediction[10], 0.001);
	}
}
